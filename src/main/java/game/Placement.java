package game;

/**
 * A star phrase of the chart: its start and length in ticks, and whether it is set.
 */
public final class Placement
{
    int start;
    int length;
    boolean active;

    public Placement()
    {
    }
}

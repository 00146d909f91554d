package game;

/**
 * Screen offset and visibility that sprites add when drawing.
 */
public final class Placement
{
    int offsetX;
    int offsetY;
    boolean visible;

    public Placement()
    {
    }
}

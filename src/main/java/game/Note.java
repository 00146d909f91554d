package game;

/**
 * A held note's span on one lane: the first row and the number of rows. start is -1 while no hold
 * is under way.
 */
public final class Note
{
    int start;
    int length;
}

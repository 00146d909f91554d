package game;

/**
 * Holds plain fields with no logic of its own.
 */
public final class MenuItem
{
    int startIndex;
    int endIndex;
    int length;
    String label;
    String[] names;
    int[] values;
}

package game;

/**
 * Holds plain fields with no logic of its own.
 */
public final class MenuItem
{
    int id;
    int level;
    int points;
    String icon;
    String[] topNames;
    int[] topScores;
}

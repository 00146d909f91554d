package game;

/**
 * A leaderboard as the server sends it: its id and title, the top names and scores, and the
 * local player's rank and points.
 */
public final class MenuItem
{
    int id;
    int rank;
    int points;
    String title;
    String[] topNames;
    int[] topScores;
}

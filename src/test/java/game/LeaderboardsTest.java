package game;

import static unnamed.Emulator.*;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The leaderboards (19 → 20), which only the full version's menu opens: a song played to its results is
 * stored with the song list when the list is next loaded ("Play demo"); on the next start, before any song list,
 * "Leaderboards" (entered in-process as the menu enters it with no player id: name entry 48, login 60, then 19)
 * loads the stored list, sends its score, and shows the ranking the server stand-in sends back, with that score.
 */
public class LeaderboardsTest {

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void aFreshStartShowsTheStoredScoreRanked() throws Exception {
        X.online();
        X.toMenu();
        int points = X.playToMenu();
        // Opening the song list is what stores the played song with the list. The test exits
        // before choosing a song.
        X.select(570360322);
        X.awaitScreen(31);
        key(FIRE);
        X.awaitScreen(47);
        X.exit();

        restart();
        X.toMenu();
        // After name entry and login, the flow continues to screen 19.
        X.enterNameEntry(19);
        key(FIRE);
        X.awaitScreen(30);
        X.select(570360383);
        X.awaitScreen(20);
        X.assertRanked(points);
    }
}

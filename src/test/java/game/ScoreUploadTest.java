package game;

import static unnamed.Emulator.*;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The score upload as far as the demo offers it ("Leaderboards" there is the upsell box 34): a song is played to
 * its results, "Upload scores" sends the score to the server stand-in, and the ranking that comes back lists it.
 * With the server gone, "Upload scores" ends on the box shown when the network fails (59), whose OK goes back to
 * the main menu.
 */
public class ScoreUploadTest {

    /**
     * The menu entry id chosen as "Upload scores".
     */
    static final int UPLOAD = 0x21FF01CD;

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void uploadedScoreComesBackInTheRanking() throws Exception {
        int port = X.online();
        X.toMenu();
        // The server is stopped so the first upload fails (59). It is restarted on the same port
        // for the second upload.
        stubs.GameServer.stop();
        X.select(UPLOAD);
        X.awaitScreen(59);
        key(FIRE);
        X.awaitScreen(18);
        stubs.GameServer.start(port);
        int points = X.playToMenu();
        X.select(UPLOAD);
        // Screen 49 is the ranking that follows a successful upload.
        X.awaitScreen(49);
        X.assertRanked(points);
    }
}

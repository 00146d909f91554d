package game;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job 4 as far as the demo offers it ("Leaderboards" there is the upsell box 34): a song is played to its results,
 * "Upload scores" sends the score to the server stand-in, and the ranking that comes back lists it.
 */
public class ScoreUploadTest {

    static final int NO = 0x21FF0232, UPLOAD = 0x21FF01CD;

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void uploadedScoreComesBackInTheRanking() throws Exception {
        X.online();
        X.toMenu();
        X.startSong();
        X.play(new boolean[] {true, true, true, true}, false);
        Object song = ((Object[]) X.get("entries2"))[0];
        int points = (Integer) type("game.Song").getMethod("getPoints").invoke(song);
        assertTrue("points " + points, points > 0);
        // Results, with the awards it earned first; a song it unlocked may be offered ("No"),
        // then back to the menu.
        await("results", () -> X.screen() == 106 || X.screen() == 103);
        while (X.screen() == 106) {
            X.awaitScreen(106);
            key(FIRE);
        }
        X.awaitScreen(103);
        key(FIRE);
        await("song list or offer", () -> X.screen() == 47 || X.screen() == 63 || X.screen() == 30);
        if (X.screen() != 47) {
            X.awaitScreen(X.screen());
            X.select(NO);
        }
        X.awaitScreen(47);
        await("main menu", () -> {
            key(RIGHT_SOFT);
            return X.screen() == 18;
        });

        X.select(UPLOAD);
        X.awaitScreen(49);
        Object[] ranking = (Object[]) X.get("entries");
        assertNotNull(ranking);
        Object mine = null;
        for (Object table : ranking) {
            if (field(table, "id").equals(1)) {
                mine = table;
            }
        }
        assertNotNull("song 1's table", mine);
        assertArrayEquals(new String[] {"PLAYER"}, (String[]) field(mine, "topNames"));
        assertArrayEquals(new int[] {points}, (int[]) field(mine, "topScores"));
        assertEquals(1, field(mine, "level"));
        assertEquals(points, field(mine, "points"));
    }
}

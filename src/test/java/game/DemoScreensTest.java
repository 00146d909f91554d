package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The demo's other screens: "Leaderboards" answers with the full game's offer (34); "Buy full game" (32)
 * asks first; "Get more songs" (35) opens the upsell URL and ends the MIDlet. On the next start the song list
 * (55 → 47) lets the first Glu-Demo-Song-Limit (3) songs be chosen and answers the others with 34.
 */
public class DemoScreensTest {

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void songLimitAndUpsell() throws Exception {
        X.online();
        X.toMenu();
        X.select(570360203);
        X.awaitScreen(34);
        key(RIGHT_SOFT);
        X.awaitScreen(18);
        X.select(570360400);
        X.awaitScreen(30);
        // This answer returns to the main menu (18) without a request.
        X.select(570360370);
        X.awaitScreen(18);
        X.select(570360307);
        X.awaitScreen(35);
        key(FIRE);
        await("ended", unnamed.Emulator::ended);
        Object url = type("unnamed.Launcher").getMethod("getAppProperty", String.class).invoke(null, "Glu-Upsell-URL");
        // Only the upsell URL was requested. The buy prompt answered earlier made none.
        assertEquals(Collections.singletonList(url), requests);

        restart();
        X.toMenu();
        X.select(570360322);
        X.awaitScreen(31);
        key(FIRE);
        X.awaitScreen(47);
        Object[] songs = (Object[]) X.get("songs");
        assertTrue(songs.length > 3);
        // Three DOWN presses land on index 3, the first song past the limit of 3.
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        X.awaitScreen(34);
        // The offer's title is the footerText3 text.
        assertEquals(X.get("footerText3"), X.get("boxTitle"));
        key(RIGHT_SOFT);
        X.awaitScreen(47);
        for (int i = 0; i < 3; i++) {
            key(UP);
        }
        key(FIRE);
        // The song is compared by identity with the first list entry.
        await("song chosen", () -> X.get("currentSong") == songs[0] && X.screen() != 47);
        assertNotEquals(34, X.screen());
    }
}

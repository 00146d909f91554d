package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Collections;

import org.junit.Test;

/**
 * The demo's plays (Glu-Demo-Play-Limit 4, from the built-in table) count one per start; the demo screen
 * (31) shows those left. On the fifth start "Play demo" shows the demo's end (33), then the buy prompt (32 → 30),
 * whose "Yes" opens the demo URL and ends the MIDlet (37 → 39).
 */
public class DemoLimitTest {

    @Test
    public void theFifthStartEndsTheDemo() throws Exception {
        for (int start = 1; start <= 4; ++start) {
            if (start > 1) {
                restart();
            }
            toMenu();
            X.select(570360322);
            X.awaitScreen(31);
            // Start 1 shows " 4/4 " and start 4 shows " 1/4 ". The spaces keep the match from
            // landing inside another number.
            assertTrue((String) X.get("boxTitle"), ((String) X.get("boxTitle")).contains(" " + (5 - start) + "/4 "));
            X.exit();
        }
        restart();
        toMenu();
        X.select(570360322);
        X.awaitScreen(33);
        // The demo's end screen names the buy prompt as its target.
        assertEquals(X.string(570360197), X.get("targetScreen"));
        key(FIRE);
        X.awaitScreen(30);
        X.select(570360383);
        await("ended", unnamed.Emulator::ended);
        Object url = type("unnamed.Launcher").getMethod("getAppProperty", String.class).invoke(null, "Glu-Demo-URL");
        // Exactly one request is made, to the descriptor's demo URL.
        assertEquals(Collections.singletonList(url), requests);
    }

    /** X.toMenu with the title (9), the press-a-key screen (13) and the logos (14) skipped by FIRE, as a user may. */
    private static void toMenu() {
        unnamed.Emulator.toMenu(RIGHT_SOFT);
        key(FIRE);
        await("chooser", () -> state() == 103 && !(Boolean) get("unnamed.SceneManager", "transitioning"));
        key(FIRE);
        X.awaitScreen(4);
        key(FIRE);
        X.awaitScreen(30);
        key(FIRE);
        // Each screen is awaited and given a short pause before FIRE.
        for (int s : new int[] {9, 13, 14}) {
            await("screen " + s, () -> X.screen() == s);
            sleep(100);
            key(FIRE);
        }
        X.awaitScreen(18);
    }
}

/*
 * Starts game x through the launcher while a background thread samples the 240x320 screen every 10
 * ms, keeping the last frame seen for each screen state; the test then checks that all start-up
 * states were passed, that the splash and logo frames differ from the prompt's frame (30), and
 * that the main menu shows its entries and is drawn.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The launcher hands over to game x; language list, loading, sound prompt, splash and logos, then the main menu (18). */
public class StartTest {

    @Test
    public void loadsAndShowsTheMainMenu() throws Exception {
        // Insertion order keeps the states in the order first seen for the failure message; a
        // later frame of a state replaces its earlier one.
        Map<Integer, int[]> seen = new LinkedHashMap<Integer, int[]>();
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    int[] frame = screen(240, 320);
                    seen.put(X.screen(), frame);
                } catch (Exception e) {
                    // game x not started yet
                }
                sleep(10);
            }
        });
        // As a daemon the watcher cannot hold the JVM open after the test.
        watch.setDaemon(true);
        watch.start();
        X.toMenu();
        watch.interrupt();
        assertTrue("start-up screens " + seen.keySet(), seen.keySet().containsAll(Arrays.asList(4, 5, 30, 9, 10, 11, 12, 13, 14, 18)));
        assertTrue("splash and logos drawn", !Arrays.equals(seen.get(30), seen.get(9)) && !Arrays.equals(seen.get(30), seen.get(13)) && !Arrays.equals(seen.get(30), seen.get(14)));
        assertEquals("x", unnamed.Emulator.get("unnamed.Launcher", "PACKAGE"));
        assertEquals("Play demo", X.string(570360322));
        assertArrayEquals((String[]) X.get("menuMain"), X.list());
        assertNotNull(X.get("fontRenderer"));
        int[] px = screen(240, 320);
        int lit = 0;
        for (int p : px) {
            // The mask drops the alpha byte, so only non-black RGB counts; 76800 pixels need more
            // than 3840 lit.
            lit += (p & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue("menu drawn", lit > px.length / 20);
    }
}

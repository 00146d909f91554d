/*
 * Opens the showcase from main-menu entry 1 and steps right to a chosen entry. Fire there requests
 * that entry's URL and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static java.util.Collections.singletonList;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The showcase's three entries; confirm requests that entry's URL and ends. */
public class ShowcaseTest {

    /**
     * Shared with the test that starts the MIDlet without the URL.
     */
    static void toShowcaseEntry(int entry) {
        toMenu(RIGHT_SOFT);
        key(RIGHT);
        key(FIRE);
        // Keys are sent only after the scene transition into state 104 has settled.
        await("showcase", () -> state() == 104 && !(Boolean) get("unnamed.SceneManager", "transitioning"));
        // Each RIGHT from index 0 moves one entry, so the loop presses it entry times.
        for (int i = 1; i <= entry; i++) {
            final int next = i;
            key(RIGHT);
            await("entry " + next, () -> getInt("unnamed.SplashScreen", "menuIndex") == next && !(Boolean) get("unnamed.SplashScreen", "transitioning"));
        }
        key(FIRE);
        await("ended", Emulator::ended);
    }

    @Test
    public void confirmRequestsTheEntrysUrl() {
        toShowcaseEntry(2);
        assertEquals(singletonList("http://localhost:8080/showcase/2"), requests);
    }
}

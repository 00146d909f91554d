/*
 * Selects the launcher menu's exit entry and opens its overlay. No returns to the menu without
 * ending the MIDlet; yes ends it without any platformRequest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** No on the exit overlay returns to the menu; yes ends the MIDlet. */
public class ExitTest {

    private static void openExit() {
        key(FIRE);
        // The overlay is MainMenu state 2; the test waits for the full fade before pressing keys.
        await("overlay", () -> getInt("unnamed.MainMenu", "state") == 2 && getInt("unnamed.MainMenu", "fadeLevel") == 255);
    }

    @Test
    public void noReturnsAndYesEnds() {
        toMenu(RIGHT_SOFT);
        key(UP);
        key(LEFT);
        await("exit entry", () -> getInt("unnamed.MainMenu", "selection") == 5);
        openExit();
        // RIGHT moves the choice to no; on the second opening, FIRE on the overlay's initial
        // choice ends the MIDlet.
        key(RIGHT);
        key(FIRE);
        await("menu again", () -> getInt("unnamed.MainMenu", "state") == 0);
        assertEquals(102, state());
        assertFalse(ended());
        openExit();
        key(FIRE);
        await("ended", Emulator::ended);
        // Ending through the exit overlay requests no URL.
        assertTrue(requests.isEmpty());
    }
}

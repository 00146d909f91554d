/*
 * Walks the main menu's six-entry grid with the arrow keys and checks the wrap-around in both
 * directions, then toggles sound on entry 3 and back. Both the sound flag and the pixel colour of
 * the sound icon are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Moving over the main menu's six entries; the sound toggle. */
public class MainMenuTest {

    /**
     * Reads the menu's current entry index from the running MIDlet.
     */
    private static int selection() {
        return getInt("unnamed.MainMenu", "selection");
    }

    /** The colour in the middle of entry 3 (second row, first of three 40x40 icons). */
    private static int soundIcon() throws Exception {
        // Reads the pixel at x 74, y 198 of the row-major 240-wide frame, index 198 * 240 + 74 =
        // 47594, and masks off the alpha byte.
        return screen(240, 320)[198 * 240 + 74] & 0xFFFFFF;
    }

    @Test
    public void movesOverSixEntriesAndTogglesSound() throws Exception {
        toMenu(RIGHT_SOFT);
        assertFalse((Boolean) get("unnamed.SoundPlayer", "enabled"));
        int off = soundIcon();
        // Starting from entry 0, LEFT from 3 gives 5 and DOWN from 5 gives 2, so moves wrap within
        // a row and between the two rows.
        int[] keys = {RIGHT, RIGHT, DOWN, LEFT, LEFT, LEFT, DOWN, UP, LEFT, LEFT};
        int[] entries = {1, 2, 5, 4, 3, 5, 2, 5, 4, 3};
        for (int i = 0; i < keys.length; i++) {
            final int entry = entries[i];
            // Each key waits for its entry before the next is sent.
            key(keys[i]);
            await("entry " + entry, () -> selection() == entry);
        }
        key(FIRE);
        await("sound on", () -> (Boolean) get("unnamed.SoundPlayer", "enabled"));
        // The toggle is also checked on screen, against the colour read while sound was off.
        await("icon on", () -> soundIcon() != off);
        key(FIRE);
        await("sound off", () -> !(Boolean) get("unnamed.SoundPlayer", "enabled"));
        await("icon off", () -> soundIcon() == off);
    }
}

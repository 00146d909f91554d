/*
 * On a fresh start, fire picks the default language, and the left soft key on the sound prompt
 * turns sound on. The MIDlet then passes through the intro to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The sound on/off prompt, then the intro and the main menu. */
public class SoundPromptTest {

    @Test
    public void leftSoftKeyTurnsSoundOn() {
        start();
        await("language list", () -> state() == 5);
        key(FIRE);
        await("sound prompt", () -> state() == 8);
        assertFalse((Boolean) get("unnamed.SoundPlayer", "enabled"));
        key(LEFT_SOFT);
        await("intro", () -> state() == 101);
        // The intro, state 101, must be reached before the main menu, state 102.
        await("main menu", () -> state() == 102);
        assertTrue((Boolean) get("unnamed.SoundPlayer", "enabled"));
    }
}

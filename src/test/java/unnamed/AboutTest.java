/*
 * From the launcher's main menu, goes to entry 4 and opens the about text. It checks that the
 * version is filled in and no % placeholder remains, scrolls one line down and back, and closes it
 * again.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The about text, scrollable, with the version filled in. */
public class AboutTest {

    @Test
    public void showsVersionAndScrolls() {
        toMenu(RIGHT_SOFT);
        key(DOWN);
        key(RIGHT);
        await("about entry", () -> getInt("unnamed.MainMenu", "selection") == 4);
        key(FIRE);
        // The about screen is state 1; a fadeLevel of 255 marks the fade-in as finished before the
        // text is read.
        await("about open", () -> getInt("unnamed.MainMenu", "state") == 1 && getInt("unnamed.MainMenu", "fadeLevel") == 255);
        String text = (String) ((Object[]) get("unnamed.TextMenu", "items"))[0];
        assertTrue(text, text.contains("1.0.0"));
        // Any % left in the text would mean a placeholder was not replaced.
        assertFalse(text, text.contains("%"));
        key(DOWN); // one line per press
        await("scrolled down", () -> getInt("unnamed.TextMenu", "scrollOffset") == 1);
        key(UP);
        await("scrolled up", () -> getInt("unnamed.TextMenu", "scrollOffset") == 0);
        key(RIGHT_SOFT);
        await("closed", () -> getInt("unnamed.MainMenu", "state") == 0);
    }
}

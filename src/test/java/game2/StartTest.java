/*
 * After the launcher opens game y and its menu appears, checks what loading left in place. This
 * covers the launcher's package, the chosen locale, every string, both fonts, a GameData lookup,
 * and the Engine canvas as the current displayable.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The launcher hands over to game y; job 0 loads locale, strings, GameData and fonts; the menu appears. */
public class StartTest {

    @Test
    public void loadsAndShowsTheMenu() throws Exception {
        Y.toMenu();
        assertEquals("y", unnamed.Emulator.get("unnamed.Launcher", "PACKAGE"));
        // Locale 0, because Y.toMenu confirms the language list's first entry.
        assertEquals(0, getInt("game2.Engine", "locale"));
        for (String text : (String[]) Y.get("strings")) {
            assertNotNull(text);
        }
        assertNotNull(Y.get("font"));
        assertNotNull(Y.get("titleFont"));
        assertNotNull(type("game2.GameData").getMethod("getName", int.class, int.class).invoke(null, 17, 1));
        assertEquals(Y.get("canvas"), ((javax.microedition.lcdui.Display) type("game2.Engine").getField("display").get(null)).getCurrent());
    }
}

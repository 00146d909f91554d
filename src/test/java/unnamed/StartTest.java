/*
 * Checks that picking a language on the boot list selects its resource bank, including the
 * soft-key labels. It also checks that reading a resource as a string leaves its bytes unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Boot screens, the language list, load. */
public class StartTest {

    @Test
    public void languageListPicksTheLocale() {
        start();
        await("language list", () -> state() == 5);
        // At least two names are needed, because the test moves to index 1.
        assertTrue(((String[]) get("unnamed.ResourceCache", "names")).length >= 2);
        key(DOWN);
        await("second entry", () -> getInt("unnamed.TextMenu", "selectedIndex") == 1);
        key(UP);
        await("first entry", () -> getInt("unnamed.TextMenu", "selectedIndex") == 0);
        key(DOWN);
        await("second entry", () -> getInt("unnamed.TextMenu", "selectedIndex") == 1);
        key(FIRE);
        await("sound prompt", () -> state() == 8);
        // The chosen list index becomes the resource cache's current index.
        assertEquals(1, getInt("unnamed.ResourceCache", "currentIndex"));
        // the soft-key labels were loaded from the chosen locale's bank
        assertEquals("Zurück", new String((char[]) get("unnamed.SoftKeys", "rightLabel")));
    }

    @Test
    public void anIdReadAsAStringStillLoadsAsBytes() throws Exception {
        start();
        // The check uses at least state 5 so that the reflective calls below run once the resource
        // cache has loaded.
        await("language list", () -> state() >= 5);
        Method loadBytes = type("unnamed.ResourceCache").getMethod("loadBytes", int.class);
        int softKeyStrip = 0x0200013F;
        byte[] bytes = (byte[]) loadBytes.invoke(null, softKeyStrip);
        // Reads the same id as a string between two byte loads. The assert then requires that the
        // string read leaves what loadBytes returns unchanged.
        type("unnamed.ResourceCache").getMethod("getString", int.class).invoke(null, softKeyStrip);
        assertArrayEquals(bytes, (byte[]) loadBytes.invoke(null, softKeyStrip));
    }
}

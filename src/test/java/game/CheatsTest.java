package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/**
 * With Glu-Cheats-Enable (a copy of app.jad with that line added; the demo limits stay as they are) the
 * main menu offers the cheat list (56) and the sync list (57); their entries toggle or step the settings they name.
 */
public class CheatsTest {

    @Test
    public void cheatAndSyncListsChangeSettings() throws Exception {
        X.startWith("Glu-Cheats-Enable: true");
        X.toMenu();
        // flags[2] set shows the demo limits still apply with cheats on.
        assertTrue("the demo", ((boolean[]) X.get("flags"))[2]);

        X.select(570360285);
        X.awaitScreen(56);
        assertEquals(9, X.list().length);
        // The entry label is a string resource followed by "Off" or "On".
        moveTo(X.string(570360406) + "Off");
        key(FIRE);
        await("bonus on", () -> (X.string(570360406) + "On").equals(X.current()));
        assertTrue((Boolean) X.get("hasBonus"));
        X.awaitScreen(56);
        key(RIGHT_SOFT);
        X.awaitScreen(18);

        X.select(570360308);
        X.awaitScreen(57);
        key(FIRE);
        await("state sync on", () -> "State Sync: On".equals(X.current()));
        assertTrue((Boolean) X.get("stateSync"));
        X.awaitScreen(57);
        int offset = X.getInt("midiOffset");
        moveTo("MIDI Offset: " + offset);
        key(FIRE);
        // Each FIRE steps the offset by 100.
        await("offset stepped", () -> ("MIDI Offset: " + (offset + 100)).equals(X.current()));
        assertEquals(offset + 100, X.getInt("midiOffset"));
    }

    private static void moveTo(String entry) {
        // Bounded by the list length, so an absent entry fails the assert instead of looping.
        for (int i = 0; i < X.list().length && !entry.equals(X.current()); i++) {
            key(DOWN);
        }
        assertEquals(entry, X.current());
    }
}

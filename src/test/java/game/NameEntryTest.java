package game;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Name entry (48), which only the full version's menu opens (here entered in-process as "Career" enters it,
 * online with no player id): left/right move between the six letters, up/down step through them, FIRE and "Yes"
 * log in (60) with the name typed, which the server stand-in registers; then the difficulty list (46).
 */
public class NameEntryTest {

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void theTypedNameIsTheOneRegistered() throws Exception {
        X.online();
        X.toMenu();
        X.enterNameEntry(46);
        key(DOWN);   // PLAYER: P to Q
        // LEFT from the first letter wraps to the sixth.
        key(LEFT);   // back round to the last letter
        key(UP);     // R to Q
        key(FIRE);
        X.awaitScreen(30);
        X.select(570360383);
        X.awaitScreen(46);
        assertEquals("QLAYEQ", X.get("playerName"));
        // The stub's private name map, keyed by player id, is read by reflection.
        java.lang.reflect.Field names = stubs.GameServer.class.getDeclaredField("names");
        names.setAccessible(true);
        assertEquals("QLAYEQ", ((Map<?, ?>) names.get(null)).get(X.getInt("localPlayerId")));
    }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Options (22) toggle sound and vibration and ask before the HQ audio cache (24); help and about (61 → 25,
 * 27); exit asks first (30): "No" stays in the game, "Yes" ends it (the demo's way out, 32 → 39, opens no URL).
 */
public class OptionsTest {

    @Test
    public void togglesHelpAndExit() throws Exception {
        X.toMenu();
        X.select(570360363);
        X.awaitScreen(22);
        // Both settings start off. Only the first three entries are compared.
        assertEquals(Arrays.asList("Sound Off", "Vibration Off", X.string(570360297)), Arrays.asList(X.list()).subList(0, 3));
        key(FIRE);
        await("sound on", () -> "Sound On".equals(X.list()[0]));
        assertTrue((Boolean) X.get("soundOn"));
        X.awaitScreen(22);
        key(DOWN);
        key(FIRE);
        await("vibration on", () -> "Vibration On".equals(X.list()[1]));
        assertTrue((Boolean) X.get("vibrationOn"));
        // as the code has it: vibration on turns the sound off
        assertEquals("Sound Off", X.list()[0]);
        X.awaitScreen(22);
        // The third entry is the cache item, which asks first (30).
        key(DOWN);
        key(FIRE);
        X.awaitScreen(30);
        boolean cache = (Boolean) get("game.Options", "enabled");
        // The message shown depends on whether the cache is on.
        assertEquals(X.string(cache ? 570360324 : 570360218), ((String[]) X.get("menuMessages"))[0]);
        X.select(570360383);
        X.awaitScreen(22);
        key(RIGHT_SOFT);
        X.awaitScreen(18);

        X.select(570360351);
        X.awaitScreen(61);
        X.select(570360183);
        X.awaitScreen(27);
        assertEquals("1.0.0", X.get("boxTitle"));
        key(RIGHT_SOFT);
        X.awaitScreen(61);
        X.select(570360223);
        X.awaitScreen(25);
        X.select(570360273);
        X.awaitScreen(26);
        assertEquals(X.string(570360273), X.get("boxMessage"));
        // Each RIGHT_SOFT steps back one screen: 26 to 25 to 61 to 18.
        for (int s : new int[] {25, 61, 18}) {
            key(RIGHT_SOFT);
            X.awaitScreen(s);
        }

        X.select(570360379);
        X.awaitScreen(30);
        assertEquals(X.string(570360371), ((String[]) X.get("menuMessages"))[0]);
        // This answer keeps the game running. The one chosen below ends it.
        X.select(570360370);
        X.awaitScreen(18);
        X.select(570360379);
        X.awaitScreen(30);
        X.select(570360383);
        await("ended", unnamed.Emulator::ended);
        // This way out opens no URL.
        assertTrue(requests.isEmpty());
    }
}

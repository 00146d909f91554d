package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Glu-Screen-Mode 2 (a portrait game) on the portrait 240x320 screen: the shape matches, so the start
 * goes on to the main menu (18) without the notice to turn the phone.
 */
public class OrientationTest {

    @Test
    public void aPortraitGameStartsOnAPortraitScreen() throws Exception {
        X.startWith("Glu-Screen-Mode: 2");
        X.toMenu();
        assertArrayEquals((String[]) X.get("menuMain"), X.list());
        // A null here means the turn-the-phone notice was never built.
        assertNull("the notice's lines", X.get("messageLines"));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The list and soft-key touch zones act as their keys. */
public class TouchTest {

    @Test
    public void touchZonesActAsKeys() {
        start();
        await("language list", () -> state() == 5);
        // The frame is 240 x 320; y 220 lies in the list's lower half.
        tap(120, 220); // lower half: down
        await("second entry", () -> getInt("unnamed.TextMenu", "selectedIndex") == 1);
        tap(120, 80); // upper half: up
        await("first entry", () -> getInt("unnamed.TextMenu", "selectedIndex") == 0);
        tap(20, 310); // left soft key
        await("sound prompt", () -> state() == 8);
        tap(200, 310); // right soft key: sound off
        await("main menu", () -> state() == 102 && !(Boolean) get("unnamed.SceneManager", "transitioning"));
        assertEquals(false, get("unnamed.SoundPlayer", "enabled"));
        // On the menu, the sound icon acts on the first tap, unlike other icons, which a tap first
        // selects.
        tap(64, 188); // the sound icon toggles at once
        await("sound on", () -> (Boolean) get("unnamed.SoundPlayer", "enabled"));
        tap(120, 132); // second icon of the first row
        await("entry 1", () -> getInt("unnamed.MainMenu", "selection") == 1);
        tap(120, 132); // the selected icon confirms
        await("showcase", () -> state() == 104 && !(Boolean) get("unnamed.SceneManager", "transitioning"));
        // No await: nothing should change, so the state is checked at once.
        tap(120, 132); // where the menu's icon was: that button is gone, so nothing happens
        assertEquals(104, state());
        assertEquals(0, requests.size());
        // The showcase's right arrow moves its entry like RIGHT.
        tap(220, 128); // right arrow
        await("entry 1", () -> getInt("unnamed.SplashScreen", "menuIndex") == 1);
        tap(200, 310); // right soft key: back
        await("main menu", () -> state() == 102);
    }
}

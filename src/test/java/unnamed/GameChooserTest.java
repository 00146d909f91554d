/*
 * Steps through the chooser's two games and launches game 1. It checks that
 * StateController.launcher is set and that Launcher's PACKAGE is "y".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The game chooser: left/right over the two games, confirm hands over to Launcher. */
public class GameChooserTest {

    private static void move(int key, int game) {
        key(key);
        await("game " + game, () -> getInt("unnamed.SplashScreen", "menuIndex") == game && !(Boolean) get("unnamed.SplashScreen", "transitioning"));
    }

    @Test
    public void confirmLaunchesTheChosenGame() {
        toMenu(RIGHT_SOFT);
        key(FIRE);
        await("chooser", () -> state() == 103 && !(Boolean) get("unnamed.SceneManager", "transitioning"));
        // With two games the index wraps both ways: RIGHT goes 0 to 1 to 0, and LEFT from 0 goes
        // back to 1.
        move(RIGHT, 1);
        move(RIGHT, 0);
        move(LEFT, 1);
        key(FIRE);
        await("launched", () -> get("unnamed.StateController", "launcher") != null);
        assertEquals("y", get("unnamed.Launcher", "PACKAGE"));
    }
}

/*
 * Checks that both ways of stopping the game, the MIDlet's pauseApp/startApp and hiding the canvas
 * behind another screen, freeze the frame loop and that the table resumes unchanged.
 * Engine.scrollTime serves as the loop's clock. The test reaches the player's turn, pauses and
 * resumes, then calls. It then swaps a Form in and back, and finally plays the round to its
 * results.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** pauseApp/startApp and the canvas hidden and shown again stop the frame loop and carry on where it was. */
public class PauseTest {

    private static int time() {
        return getInt("game2.Engine", "scrollTime");
    }

    /**
     * Waits for Engine's paused flag and allows 100 ms for a frame already running to finish. The
     * clock must then stay unchanged for a further 400 ms.
     */
    private static void assertStopped() {
        await("loop stopped", () -> (Boolean) Y.get("paused"));
        sleep(100);
        int t = time();
        sleep(400);
        assertEquals(t, time());
    }

    @Test
    public void theTableCarriesOn() throws Exception {
        Y.toMenu();
        Y.select(1);
        await("the player's turn", Y::asked);
        String[] choices = Y.items();
        pause();
        assertStopped();
        resume();
        int t = time();
        await("loop runs", () -> time() > t);
        // assertSame requires the very same array, so the pause did not rebuild the player's
        // choices.
        assertSame(choices, Y.items());
        key(FIRE);
        // Both the list changing and seat 0's acted reaching 1 are required, so FIRE is shown to
        // have been taken as the player's call after the resume.
        await("the player called", () -> Y.items() != choices && Y.intField(Y.units().get(0), "acted") == 1);

        Display display = Display.getDisplay((MIDlet) unnamed.Emulator.get("unnamed.Launcher", "midlet"));
        Displayable canvas = display.getCurrent();
        // Making a Form current takes the canvas off screen, as an incoming call would; the saved
        // canvas is shown again afterwards.
        display.setCurrent(new Form("call"));
        assertStopped();
        display.setCurrent(canvas);
        int t2 = time();
        await("loop runs again", () -> time() > t2);
        Y.playToResults();
    }
}

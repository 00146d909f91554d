package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The launcher's pauseApp/startApp and the canvas hidden and shown again (hideNotify/showNotify) stop the
 * game's loop mid-song and start it again on the pause menu (29); back from it counts down (111) and the song goes
 * on from where it stopped, to its results.
 */
public class PauseTest {

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    private static int row() {
        return X.getInt("displayStart");
    }

    /** The loop has stopped: the song stands still. Then the loop runs again on the pause menu; back goes on. */
    private static void assertPausedAndResumed(Runnable resume) {
        // The loop thread field is cleared while paused.
        await("loop stopped", () -> X.get("gameThread") == null);
        int row = row();
        // An unchanged row after 400 ms means song time stood still.
        sleep(400);
        assertEquals(row, row());
        resume.run();
        X.awaitScreen(29);
        assertEquals(X.string(570360200), X.list()[0]);
        assertEquals(row, row());
        key(RIGHT_SOFT);
        await("countdown", () -> X.screen() == 111);
        assertEquals(row, row());
        // The row only advances after the countdown hands back to play (101).
        await("play again", () -> X.screen() == 101 && row() > row);
    }

    @Test
    public void theSongCarriesOn() throws Exception {
        X.online();
        X.toMenu();
        X.startSong();
        // Past row 60, so the pause falls mid-song.
        await("the song has begun", () -> row() > 60);
        pause();
        assertPausedAndResumed(() -> {
            try {
                resume();
            } catch (Exception e) {
                // Runnable cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        });

        await("further on", () -> row() > 200);
        Display display = Display.getDisplay((MIDlet) unnamed.Emulator.get("unnamed.Launcher", "midlet"));
        Displayable canvas = display.getCurrent();
        // Another Displayable hides the canvas. Setting the canvas back shows it again.
        display.setCurrent(new Form("call"));
        assertPausedAndResumed(() -> display.setCurrent(canvas));

        X.play(new boolean[] {true, true, true, true}, false);
        await("results", () -> X.screen() == 110);
        assertTrue(X.getInt("score") > 0);
    }
}

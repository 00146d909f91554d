/*
 * Pausing the MIDlet freezes the frame counter, and resuming keeps the same screen and selection.
 * Keys still work after the resume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** pauseApp stops the frame loop; startApp carries on where it was. */
public class PauseTest {

    /**
     * Reads the loop's running total, which only grows while frames run.
     */
    private static long frames() {
        return ((Number) get("unnamed.GameLoop", "totalElapsed")).longValue();
    }

    @Test
    public void resumeCarriesOn() throws Exception {
        toMenu(RIGHT_SOFT);
        key(RIGHT);
        await("entry 1", () -> getInt("unnamed.MainMenu", "selection") == 1);
        pause();
        long paused = frames();
        sleep(500);
        // The count taken just after the pause must stay the same over half a second.
        assertEquals(paused, frames());
        resume();
        await("loop runs", () -> frames() > paused);
        // After the resume the MIDlet is still in state 102, the main menu, with entry 1 kept.
        assertEquals(102, state());
        assertEquals(1, getInt("unnamed.MainMenu", "selection"));
        key(RIGHT);
        await("entry 2", () -> getInt("unnamed.MainMenu", "selection") == 2);
        assertTrue(!ended());
    }
}

/*
 * Moving left from the first entry wraps to entry 2, which opens the more-games overlay. Fire on
 * that overlay makes one request for the configured URL, and then the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static java.util.Collections.singletonList;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Yes on the more-games overlay requests Glu-GMG-URL and ends. */
public class MoreGamesTest {

    @Test
    public void yesRequestsTheUrlAndEnds() {
        toMenu(RIGHT_SOFT);
        key(LEFT);
        await("more games entry", () -> getInt("unnamed.MainMenu", "selection") == 2);
        key(FIRE);
        // The second fire is sent only once the overlay is in state 3 and fully faded in, at level
        // 255.
        await("overlay", () -> getInt("unnamed.MainMenu", "state") == 3 && getInt("unnamed.MainMenu", "fadeLevel") == 255);
        key(FIRE);
        await("ended", Emulator::ended);
        assertEquals(singletonList("http://localhost:8080/more-games"), requests);
    }
}

package game2;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** "More games" requests the descriptor's upsell URL and ends (job 2); on the next start "Exit" ends (job 3). */
public class ExitTest {

    @Test
    public void moreGamesRequestsTheUrlAndExitEnds() throws Exception {
        Y.toMenu();
        // Read before the selection so it can be compared with the one request made.
        Object url = type("unnamed.Launcher").getMethod("getAppProperty", String.class).invoke(null, "Glu-Upsell-URL");
        Y.select(5);
        await("ended", unnamed.Emulator::ended);
        assertEquals(1, requests.size());
        assertEquals(url, requests.get(0));
        restart();
        Y.toMenu();
        // Item 6 is Exit; the request count must still be 1 afterwards.
        Y.select(6);
        await("ended", unnamed.Emulator::ended);
        assertEquals(1, requests.size());
    }
}

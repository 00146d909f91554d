package game2;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Each start uses one of the demo's plays (Glu-Demo-Play-Limit 4); past them the table shows the demo's end and requests the demo URL. */
public class DemoLimitTest {

    @Test
    public void theFifthStartEndsTheDemo() throws Exception {
        // Four starts, each ended through Exit (item 6), use up the four demo plays.
        for (int start = 1; start <= 4; ++start) {
            if (start > 1) {
                restart();
            }
            Y.toMenu();
            Y.select(6);
            await("ended", unnamed.Emulator::ended);
        }
        restart();
        Y.toMenu();
        // Read from the launcher before the selection so it can be compared with the request.
        Object url = type("unnamed.Launcher").getMethod("getAppProperty", String.class).invoke(null, "Glu-Demo-URL");
        Y.select(1);
        // The demo's end shows as job 5 with no title and string 23 as its lines; no seats are
        // filled.
        await("demo over", () -> Y.job() == 5 && Y.get("title") == null
                && String.join("", (String[]) Y.get("lines")).replaceAll("\\s+", "").equals(Y.string(23).replaceAll("\\s+", "")));
        assertEquals(0, Y.units().size());
        key(FIRE);
        await("ended", unnamed.Emulator::ended);
        // Exactly one request is expected, and it must be the demo URL.
        assertEquals(1, requests.size());
        assertEquals(url, requests.get(0));
    }
}

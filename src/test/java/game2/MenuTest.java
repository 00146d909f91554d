package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The menu (job 4) lists the table, options, credits, save slots, more games and exit; keys move and select. */
public class MenuTest {

    @Test
    public void keysMoveAndSelect() {
        Y.toMenu();
        assertEquals(Y.string(0), Y.get("title"));
        assertArrayEquals(new String[] {Y.string(1), Y.string(2), Y.string(3), Y.string(4), Y.string(5), Y.string(6)}, Y.items());
        assertEquals(0, Y.cursor());
        // From cursor 0, UP is expected to land on 5, then DOWN on 0: the menu wraps both ways.
        Y.move(UP, 5);
        Y.move(DOWN, 0);
        Y.move(DOWN, 1);
        key(FIRE);
        await("options screen", () -> Y.job() == 6 && Y.string(2).equals(Y.get("title")));
        // RIGHT_SOFT backs out of the options to the menu.
        key(RIGHT_SOFT);
        Y.awaitMenu();
        Y.move(DOWN, 1);
        Y.move(DOWN, 2);
        key(FIRE);
        await("credits screen", () -> Y.job() == 7 && Y.string(3).equals(Y.get("title")));
    }
}

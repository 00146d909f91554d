/*
 * Changes an option, plays a round, saves it to slot 1, ends and restarts the MIDlet. It then
 * checks that the option, the slot's label and the saved seats come back. Before ending, the
 * table's name, the surviving seats' names and the player's chips are captured to compare after
 * loading.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options (job 6) and save slots (job 8) are kept in "y" record stores and read back on the next start. */
public class StoresTest {

    @Test
    public void optionsAndSlotsSurviveARestart() throws Exception {
        Y.toMenu();
        Y.select(2);
        // Each FIRE steps the option's value: 2, then 3, then wrapping to 1, so the value read
        // after the restart differs from the first one shown.
        Y.awaitList(6, Y.string(7) + " 2");
        key(FIRE);
        Y.awaitList(6, Y.string(7) + " 3");
        key(FIRE);
        Y.awaitList(6, Y.string(7) + " 1");
        key(RIGHT_SOFT);
        Y.awaitMenu();
        Y.select(1);
        Y.playToResults();
        key(RIGHT_SOFT);
        Y.awaitMenu();
        // The slot list labels a saved table with GameData.getName(Engine.level, 1).
        String table = (String) type("game2.GameData").getMethod("getName", int.class, int.class).invoke(null, getInt("game2.Engine", "level"), 1);
        List<String> names = new ArrayList<String>();
        for (Object u : Y.units()) {
            // Seats with negative chips, which are bust, are left out of the names expected back.
            if (Y.intField(u, "chips") >= 0) {
                names.add((String) field(u, "name"));
            }
        }
        int chips = Y.intField(Y.units().get(0), "chips");
        Y.select(4);
        // An empty slot shows string 9; LEFT_SOFT saves into it and the label turns into the
        // table's name.
        Y.awaitList(8, "1: " + Y.string(9));
        key(LEFT_SOFT);
        Y.awaitList(8, "1: " + table);
        // Both record store names carry the game's "y" prefix.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList("yoptions", "yslot0")));
        key(RIGHT_SOFT);
        Y.awaitMenu();
        Y.select(6);
        await("ended", unnamed.Emulator::ended);

        restart();
        Y.toMenu();
        Y.select(2);
        Y.awaitList(6, Y.string(7) + " 1");
        key(RIGHT_SOFT);
        Y.awaitMenu();
        Y.select(4);
        Y.awaitList(8, "1: " + table);
        key(FIRE);
        // Waits until the loaded table has exactly as many seats as were saved.
        await("the saved table, the player's turn", () -> Y.asked() && Y.units().size() == names.size());
        List<Object> units = Y.units();
        for (int i = 0; i < units.size(); ++i) {
            assertEquals(names.get(i), field(units.get(i), "name"));
            // the others come back with PlayerList's 1500 chips
            assertEquals(i == 0 ? chips : 1500, Y.intField(units.get(i), "chips") + Y.intField(units.get(i), "inPot"));
        }
        assertEquals(0, getInt("game2.Engine", "currentPlayer"));
    }
}

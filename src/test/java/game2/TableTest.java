/*
 * Plays one round from the menu and checks the seating, the player's call, chip conservation, the
 * results line and where the next round goes. A second test calls GameData.pickPlayers directly,
 * with a planted player table and a fixed Random, to check how seats are filled when too few
 * players are free.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The table (job 5) seats GameData's line-up with its chips, the other seats act by Unit's rules, the
 * player's seat by keys, until the round is decided; the results (job 9) lead on to the next round.
 */
public class TableTest {

    private static int field(Object o, String name) throws Exception {
        return Y.intField(o, name);
    }

    private static String name(Object unit) throws Exception {
        return (String) unnamed.Emulator.field(unit, "name");
    }

    @Test
    public void aRoundIsPlayedAndDecided() throws Exception {
        Y.toMenu();
        Y.select(1);
        await("the player's turn", Y::asked);
        Class<?> data = type("game2.GameData");
        // GameData.getValue(0, 1) is the stack each seat starts with. It is compared against chips
        // plus inPot because the blinds have already moved chips into the pot.
        int chips = (Integer) data.getMethod("getValue", int.class, int.class).invoke(null, 0, 1);
        List<Object> units = Y.units();
        assertEquals(6, units.size());
        // Seat 0 is the player, named by string 11; each other seat's name comes from
        // GameData.getPlayerName of its avatar.
        assertEquals(Y.string(11), name(units.get(0)));
        String[] lines = (String[]) Y.get("lines");
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < 6; ++i) {
            Object u = units.get(i);
            if (i > 0) {
                assertEquals(data.getMethod("getPlayerName", int.class).invoke(null, field(u, "avatar")), name(u));
            }
            // HashSet.add returns false on a duplicate, so the six names must be distinct.
            assertTrue(names.add(name(u)));
            assertEquals(chips, field(u, "chips") + field(u, "inPot"));
            // The seat's table line is passed as the failure message, so a mismatch shows what was
            // drawn.
            assertTrue(lines[i], lines[i].contains(name(u) + " " + field(u, "chips")));
            // seats 2 to 5 act before the player, the dealer (seat 1) after
            assertEquals(i > 1 ? 1 : 0, field(u, "acted"));
        }
        Object me = units.get(0);
        String[] choices = Y.items();
        key(FIRE);
        await("called", () -> Y.items() != choices);
        // After FIRE's call the seat's state is 4 and its stake equals the table's current bet.
        assertEquals(4, field(me, "state"));
        assertEquals(getInt("game2.Engine", "currentBet"), field(me, "staked"));
        Y.playToResults();
        Object winner = Y.get("lastWinner");
        assertNotNull(winner);
        int total = 0;
        for (Object u : Y.units()) {
            // Negative (bust) stacks count as zero. The total must equal six starting stacks, so
            // the round neither created nor lost chips.
            total += Math.max(field(u, "chips"), 0);
        }
        assertEquals(6 * chips, total);
        // The results' first line starts with the winner's name followed by string 17.
        assertTrue(((String[]) Y.get("lines"))[0].startsWith(name(winner) + " " + Y.string(17)));
        key(FIRE);
        await("next round", () -> Y.job() == 5 || Y.job() == 4);
        boolean busted = field(me, "chips") < 0;
        // A bust player goes back to the menu (job 4); otherwise the next round opens at the table
        // (job 5).
        assertEquals(busted ? 4 : 5, Y.job());
        assertEquals(1, getInt("game2.Engine", "rounds"));
    }

    /**
     * The 10 s timeout fails the test rather than letting it hang.
     */
    @Test(timeout = 10000)
    public void withNoFreePlayerLeftASeatStaysEmpty() throws Exception {
        // on a plain JVM: 4 of the 30 players free for five seats, the random start at player 0
        ConfigEntry[] players = new ConfigEntry[30];
        for (int i = 0; i < 30; ++i) {
            players[i] = new ConfigEntry();
            // i % 7 == 3 leaves exactly players 3, 10, 17 and 24 unlocked.
            players[i].locked = i % 7 != 3;
        }
        Field f = GameData.class.getDeclaredField("players");
        f.setAccessible(true);
        f.set(null, players);
        f = Engine.class.getDeclaredField("random");
        f.setAccessible(true);
        // Only nextInt() is overridden, so the random start is fixed at player 0.
        f.set(null, new Random() {
            public int nextInt() {
                return 0;
            }
        });
        int[] picked = GameData.pickPlayers();
        // Expects the four free players in index order, with -1 marking the fifth seat, which
        // stays empty.
        assertEquals("3 10 17 24 -1", picked[0] + " " + picked[1] + " " + picked[2] + " " + picked[3] + " " + picked[4]);
    }
}

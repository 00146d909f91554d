package game2;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Unit's rules for the other seats, and how a chosen action moves the chips (Engine.act), on a plain JVM. */
public class UnitRulesTest {

    private static void set(String name, int value) throws Exception {
        Field f = Engine.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    private static Unit seat(int chips, int rank1, int rank2) {
        // addUnit appends to Engine's static seats, so the new seat is the last one; seats stay
        // for later tests in the same JVM.
        Engine.addUnit("seat", (byte) 5, (byte) -1, (short) 0, false);
        Unit u = Engine.unitAt(Engine.unitCount() - 1);
        u.chips = chips;
        u.setRanks((byte) rank1, (byte) rank2);
        return u;
    }

    private static void act(int turn, Unit u, int action) throws Exception {
        set("turn", turn);
        Method m = Engine.class.getDeclaredMethod("act", Unit.class, byte.class);
        m.setAccessible(true);
        m.invoke(null, u, (byte) action);
    }

    @Test
    public void seatsChooseAndPay() throws Exception {
        set("bet", 50);
        set("currentBet", 50);
        set("aggressor", -1);
        Unit a = seat(1000, 9, 10), b = seat(1000, 2, 7), c = seat(140, 13, 13);
        set("turn", 0);
        // others still to act: raise
        assertEquals(6, a.chooseAction());
        // The raise takes the bet from 50 to 150, and a pays 150 of its 1000, leaving 850.
        act(0, a, 6);
        assertEquals(150, Engine.getCurrentBet());
        assertEquals(850, a.chips);
        // facing another seat's raise: no own move; a weak hand folds, two high ranks or a pair call
        set("turn", 1);
        // -1 means no move of its own; 3 is the fold, and 4, the call, comes with the pair of 8s.
        assertEquals(-1, b.chooseAction());
        assertEquals(3, b.chooseAltAction());
        b.setRanks((byte) 8, (byte) 8);
        assertEquals(4, b.chooseAltAction());
        act(1, b, 4);
        assertEquals(150, b.staked);
        // a stack that cannot cover the bet goes all in and is spent, never below zero
        set("turn", 2);
        assertEquals(-1, c.chooseAction());
        // 140 cannot cover 150, so 7, all in: chips 0, inPot 140, and Engine.allIns goes up by
        // one.
        assertEquals(7, c.chooseAltAction());
        int allIns = Engine.allIns;
        act(2, c, 7);
        assertEquals(0, c.chips);
        assertEquals(140, c.inPot);
        assertEquals(7, c.state);
        assertEquals(allIns + 1, Engine.allIns);
        // all matched: nobody can act, so the round is decided
        assertEquals(false, Engine.canAct(a) || Engine.canAct(b) || Engine.canAct(c));
        // the raiser, last with nothing to match and nobody pending, bets; folding then is only a check
        set("currentBet", a.staked);
        set("aggressor", -1);
        set("turn", 0);
        // With b and c set to state 2, nobody is pending, so a's own choice is 5, a bet.
        c.state = 2;
        b.state = 2;
        assertEquals(5, a.chooseAction());
        // Folding (3) with nothing to match ends in state 4, as a call does.
        act(0, a, 3);
        assertEquals(4, a.state);
    }
}

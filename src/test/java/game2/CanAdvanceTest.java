package game2;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** GameData.canAdvance, which decides after a won table whether its next stage or the next table follows. */
public class CanAdvanceTest {

    @Test
    public void aStageFollowsWhileItHasACostOrATag() throws Exception {
        ChunkData table = new ChunkData();
        table.ids = new int[] {50, 100};
        table.bytes = new byte[] {-1, -1, 4};
        Field f = GameData.class.getDeclaredField("units");
        f.setAccessible(true);
        ((ChunkData[]) f.get(null))[0] = table;
        assertEquals(true, GameData.canAdvance(0, 1, 1, false));
        assertEquals(true, GameData.canAdvance(0, 2, 1, false));
        assertEquals(false, GameData.canAdvance(0, 3, 1, false));
        // by the rate instead: the score over the divisor
        Engine.score = 9;
        // 9 over a divisor of 9 is 1 and advances; 9 over 10 is below 1 and does not.
        assertEquals(true, GameData.canAdvance(0, 0, 9, true));
        assertEquals(false, GameData.canAdvance(0, 0, 10, true));
    }
}

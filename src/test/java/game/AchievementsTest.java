package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A song played through without a miss on the lead part earns achievements 0 (a song on lead) and 26 (every
 * note of it); after the results (110) the awards screen (106) shows them one by one, FIRE steps on to the result
 * menu (103), and the earned bits are saved with the progress.
 */
public class AchievementsTest {

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void aCleanSongEarnsItsAwards() throws Exception {
        X.online();
        X.toMenu();
        X.startSong();
        X.play(new boolean[] {true, true, true, true}, false);
        assertEquals(0, X.getInt("missedNotes"));
        for (int award : new int[] {0, 26}) {
            // Awards appear one at a time in the first cell, in order 0 then 26. Their label ids
            // are offset by the award number.
            await("award " + award, () -> X.screen() == 106 && X.string(570360081 + award).equals(((String[]) X.get("cellLabels"))[0]));
            assertEquals(X.string(570360080), X.get("gridTitle"));
            sleep(300);
            key(FIRE);
        }
        await("result menu", () -> X.screen() == 103);
        // One bit per achievement: 1 | 1 << 26 = 67108865.
        int earned = 1 | 1 << 26;
        assertEquals(earned, X.getInt("earnedAchievements"));

        RecordStore store = RecordStore.openRecordStore("xghero5_1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The fields must be read in saved order. Skipped fields are read only to reach the later
        // ones: a string, an int, a 3x3 board, plays, an int, then the earned bits.
        in.readUTF();
        in.readInt();
        int[][] board = new int[3][3];
        for (int[] row : board) {
            for (int i = 0; i < 3; i++) {
                row[i] = in.readInt();
            }
        }
        // The first row holds one entry from this play.
        assertArrayEquals(new int[] {1, 0, 0}, board[0]);
        assertEquals("plays", 1, in.readInt());
        in.readInt();
        assertEquals(earned, in.readInt());
    }
}

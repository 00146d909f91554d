package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * "Play demo" → demo screen (31) → song list (47) → the built-in chart (63 "No") → loading (100) → ready
 * (104, 105) → play (101). Lane keys hit the notes (score, streak, the meter up); ten in a row lift the
 * multiplier; star phrases fill the energy and '*' starts star power; notes let go by are misses (streak and
 * multiplier back, the meter down). The results (110) count the play, keep the score in the song, open the next
 * song and save the progress in the "x" record stores, read back on the next start.
 */
public class PlayTest {

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void playsASongAndKeepsTheResult() throws Exception {
        X.online();
        X.toMenu();
        X.startSong();
        int[] most = new int[3];   // multiplier, meter, star power seen
        // The peaks are sampled every 5 ms while play (101) lasts, because misses pull the values
        // back down.
        Thread watch = new Thread(() -> {
            while (X.screen() == 101) {
                most[0] = Math.max(most[0], X.getInt("multiplier"));
                most[1] = Math.max(most[1], X.getInt("meter"));
                most[2] |= (Boolean) X.get("starPowerActive") ? 1 : 0;
                sleep(5);
            }
        });
        watch.start();
        int notes = X.getInt("maxCount");
        X.play(new boolean[] {true, true, true, true}, () -> most[0] < 2, true);
        watch.join();
        assertEquals("ten hits in a row", 2, most[0]);
        assertTrue("hits fill the meter", most[1] > 50);
        assertEquals("star power", 1, most[2]);
        int missed = X.getInt("missedNotes");
        // A multiplier of 2 took ten hits in a row, so misses are at most notes - 10.
        assertTrue("misses", missed > 0 && missed < notes - 9);
        assertEquals(0, X.getInt("comboCount"));
        assertEquals(1, X.getInt("multiplier"));
        // Example: peak meter 80 with 5 misses leaves 60. This holds only if the meter never rose
        // after the first miss.
        assertEquals("each miss takes 4 from the meter", most[1] - 4 * missed, X.getInt("meter"));

        await("results", () -> X.screen() == 110);
        int score = X.getInt("score");
        // At least 50 points per hit note. Example: 100 notes with 20 missed gives at least 4000.
        assertTrue(score >= 50 * notes - 50 * missed);
        Object song = X.get("currentSong");
        assertEquals(score, ((int[][]) field(song, "scores"))[0][0]);
        // The next song must be unlocked, unless the song played is songs[1] itself.
        assertTrue(((Object[]) X.get("songs"))[1] == X.get("currentSong") || (Boolean) field(((Object[]) X.get("songs"))[1], "unlocked"));
        assertEquals(1, X.getInt("coins"));
        int[][] board = (int[][]) X.get("board");
        assertEquals(1, board[0][0]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("xghero5_1"));

        // the phone closes the game; the next start reads the saved progress back
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        org.microemu.MIDletBridge.notifyDestroyed();
        await("ended", unnamed.Emulator::ended);
        restart();
        X.toMenu();
        assertEquals(1, X.getInt("coins"));
        assertArrayEquals(board, (int[][]) X.get("board"));
    }
}

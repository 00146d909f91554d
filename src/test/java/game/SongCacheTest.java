package game;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A song only the server has is downloaded, stored in the song cache on the phone's file system (JSR-75),
 * listed as cached and played from there with the server gone; the options' cache item (24) empties the cache.
 * A stored song whose file is gone is dropped from the cache when it fails to load, and downloaded again.
 */
public class SongCacheTest {

    /**
     * Menu entry ids passed to select.
     */
    static final int PLAY_DEMO = 0x21FF0202, YES = 0x21FF023F, QUIT_SONG = 0x21FF017B, OPTIONS = 0x21FF022B,
            CACHE_ITEM = 0x21FF01E9;

    @AfterClass
    public static void stopServer() {
        stubs.GameServer.stop();
    }

    @Test
    public void downloadedSongIsStoredListedAndPlayedFromTheCache() throws Exception {
        X.online(); // app.jad turns the cache on (Glu-Disable-Cache: false)
        X.toMenu();
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/"
                + ((String) unnamed.Emulator.get("game.Options", "cacheRoot")).substring("file:///".length()) + "GH_DATA");
        assertTrue("cache folder " + dir, dir.isDirectory());

        // Song 3 is download-only: choosing it asks to go online, then downloads and stores it.
        int row = toSongList(3);
        key(FIRE);
        X.awaitScreen(30);
        X.select(YES);
        X.awaitScreen(100);
        // Loading counts as done only when thread slot 5 is cleared and the percent has reached
        // 100.
        await("song loaded", () -> ((Object[]) X.get("threads"))[5] == null && X.getInt("loadingPercent") >= 100);
        // The stored .GHD is byte-for-byte the resource.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/x/512")), Files.readAllBytes(new File(dir, "3.GHD").toPath()));
        byte[] audio = Files.readAllBytes(Paths.get("src/main/resources/x/502"));
        byte[] stored = Files.readAllBytes(new File(dir, "3.GHA").toPath());
        // The cached audio is each byte negated. Example: 5 is stored as -5, and -128 stays -128.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) -audio[i];
        }
        assertArrayEquals(audio, stored);
        playThenQuit();

        // Its .GHA gone from the card: loading fails, the entry is removed (the file system's count of open
        // connections back to 0) and the song downloads again.
        assertTrue(new File(dir, "3.GHA").delete());
        toSongList(3);
        key(FIRE);
        X.awaitScreen(59);
        // The test waits for the load thread to end before checking that the entry was removed.
        await("load ended", () -> ((Object[]) X.get("threads"))[5] == null);
        assertFalse(new File(dir, "3.GHD").exists());
        // Zero open connections means every connection the failed load opened was closed.
        assertEquals(0, ((java.util.List<?>) field(org.microemu.microedition.ImplFactory.getCGFImplementation("file:///"), "openConnection")).size());
        key(FIRE);
        X.awaitScreen(18);
        toSongList(3);
        key(FIRE);
        X.awaitScreen(30);
        X.select(YES);
        X.awaitScreen(100);
        await("song loaded", () -> ((Object[]) X.get("threads"))[5] == null && X.getInt("loadingPercent") >= 100);
        playThenQuit();

        // Listed as cached; with the server gone it loads from the cache, without the network prompt.
        assertEquals(row, toSongList(3));
        // rowSpecial 2 marks the row as cached.
        assertEquals(2, ((int[]) X.get("rowSpecial"))[row]);
        // With the server gone, FIRE goes straight to loading (100) without the network prompt
        // (30).
        stubs.GameServer.stop();
        key(FIRE);
        X.awaitScreen(100);
        await("song loaded", () -> ((Object[]) X.get("threads"))[5] == null && X.getInt("loadingPercent") >= 100);
        assertTrue((Boolean) X.get("hasHqTrack"));
        playThenQuit();

        // Options -> HQ audio cache -> Yes (24) empties it.
        X.select(OPTIONS);
        X.awaitScreen(22);
        X.select(CACHE_ITEM);
        X.awaitScreen(30);
        X.select(YES);
        X.awaitScreen(22);
        // Both the cache folder and the slot list end empty.
        assertEquals(0, dir.list().length);
        assertEquals(0, ((int[]) unnamed.Emulator.get("game.Options", "slotIds")).length);
    }

    /** Main menu -> Play demo -> demo box -> the song list (47) with the cursor on song id; returns its row. */
    static int toSongList(int id) throws Exception {
        X.select(PLAY_DEMO);
        X.awaitScreen(31);
        key(FIRE);
        X.awaitScreen(47);
        Object[] songs = (Object[]) X.get("songs");
        java.lang.reflect.Field songId = type("game.Song").getDeclaredField("id");
        songId.setAccessible(true);
        int row = 0;
        // An id missing from the list fails with an index error.
        while (songId.getInt(songs[row]) != id) {
            row++;
        }
        // levelCount is read as the cursor row. DOWN is pressed until it reaches the song's row.
        while (X.getInt("levelCount") < row) {
            key(DOWN);
        }
        return row;
    }

    /** Starts the loaded song, sees it play (101), and quits it from the pause menu to the main menu. */
    static void playThenQuit() {
        key(FIRE);
        await("playing", () -> X.screen() == 101);
        // RIGHT_SOFT during play opens the pause menu (29).
        key(RIGHT_SOFT);
        X.awaitScreen(29);
        X.select(QUIT_SONG);
        X.awaitScreen(30);
        X.select(YES);
        X.awaitScreen(18);
    }
}

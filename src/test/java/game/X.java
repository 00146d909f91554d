package game;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Game x inside the emulator: reached through the launcher, its screens read from GameEngine's statics. */
final class X {

    private X() {
    }

    static Object get(String field) {
        return unnamed.Emulator.get("game.GameEngine", field);
    }

    static int getInt(String field) {
        return unnamed.Emulator.getInt("game.GameEngine", field);
    }

    /** GameEngine.screenState. */
    static int screen() {
        return getInt("screenState");
    }

    /**
     * Waits for screen s, ready for keys: sound effects on (Glu-No-SFX) and, for the menus and lists below 100, their layout not
     * sliding in or out (keys then are dropped); the play screens from 100 on keep the last list's cursorStyle.
     */
    static void awaitScreen(int s) {
        // Screens from 100 on skip the cursorStyle check, since they keep the last list's value;
        // 15 s before failing.
        if (!waitFor(() -> screen() == s && !(Boolean) get("noSfx") && (s >= 100 || getInt("cursorStyle") != 0 && getInt("cursorStyle") != 2), 15000)) {
            throw new AssertionError("not reached: screen " + s + " (on " + screen() + ", cursorStyle " + getInt("cursorStyle") + ")");
        }
    }

    /** The string with id n in the locale's bank (GameEngine.getString). */
    static String string(int n) {
        try {
            // Called by reflection on the class type() returns, like every GameEngine access here.
            return (String) type("game.GameEngine").getMethod("getString", int.class).invoke(null, n);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entries of the list shown now. */
    static String[] list() {
        return (String[]) get("listEntries");
    }

    /** The list entry under the cursor. */
    static String current() {
        return list()[getInt("listCursor")];
    }

    /** Moves the list's cursor to the entry labelled string n (fails if absent) and selects it. */
    static void select(int n) {
        String label = string(n);
        // The label must be listed before moving; the list can fill after the screen appears.
        await("entry " + label, () -> java.util.Arrays.asList(list()).contains(label));
        // At most one DOWN per entry, so a cursor that never lands on the label ends the loop.
        for (int i = 0; i < list().length && !label.equals(current()); i++) {
            key(DOWN);
        }
        if (!label.equals(current())) {
            throw new AssertionError("cursor not on " + label);
        }
        key(FIRE);
        // FIRE counts as taken once cursorStyle leaves 1.
        await("left " + label, () -> getInt("cursorStyle") != 1);
    }

    /**
     * Starts the server stand-in on a free port and the MIDlet with a copy of app.jad that points at it, so
     * tests run at once don't meet each other's servers. Call before toMenu; stop the server in @AfterClass.
     */
    static int online() throws Exception {
        // Port 0 asks for a free port; the bound one is returned and written into the copy.
        int port = stubs.GameServer.start(0);
        File jad = File.createTempFile("game-x", ".jad");
        // The copy is removed when the JVM ends, not when the MIDlet stops.
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("app.jad")), StandardCharsets.UTF_8);
        // Only the literal "localhost:8080" is replaced; any other server address in app.jad stays
        // as it is.
        Files.write(jad.toPath(), text.replace("localhost:8080", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
        start(jad.getPath());
        return port;
    }

    /** Starts the MIDlet with a copy of app.jad that has the attribute line {@code line} added. */
    static void startWith(String line) throws Exception {
        File jad = File.createTempFile("game-x", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("app.jad")), StandardCharsets.UTF_8);
        // Trimming drops the trailing newline so the added attribute starts on a line of its own.
        Files.write(jad.toPath(), (text.trim() + "\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
        start(jad.getPath());
    }

    /**
     * From the main menu: "Play demo", the demo screen (31), the first song of the list (47) with its built-in
     * chart (63: "No" to the download), the loading screen (100) until it offers to go on, FIRE; waits for play.
     */
    static void startSong() {
        select(570360322);
        awaitScreen(31);
        key(FIRE);
        awaitScreen(47);
        key(FIRE);
        awaitScreen(63);
        select(570360370);
        // The footer turning to string 570360314 is the loading screen offering to go on; FIRE
        // before that is not waited for.
        await("loaded", () -> screen() == 100 && string(570360314).equals(get("footer")));
        key(FIRE);
        await("play", () -> screen() == 101);
    }

    /**
     * X.startSong, then plays the song with every lane hit; from its results (the awards it earned first, a song it
     * unlocked offered and declined) back to the song list (47) and the main menu (18). Returns the song's points.
     */
    static int playToMenu() throws Exception {
        startSong();
        // All four lanes hit, star power never used.
        play(new boolean[] {true, true, true, true}, false);
        // songs[0] is the first song of the list, the one startSong started.
        Object song = ((Object[]) get("songs"))[0];
        int points = (Integer) type("game.Song").getMethod("getPoints").invoke(song);
        assertTrue("points " + points, points > 0);
        await("results", () -> screen() == 106 || screen() == 103);
        // Award screens (106) may come one after another, each answered with one FIRE once it is
        // ready for keys.
        while (screen() == 106) {
            awaitScreen(106);
            key(FIRE);
        }
        awaitScreen(103);
        key(FIRE);
        // A song unlocked by the play is offered on 63 or 30 and declined with string 570360370.
        await("song list or offer", () -> screen() == 47 || screen() == 63 || screen() == 30);
        if (screen() != 47) {
            awaitScreen(screen());
            select(570360370);
        }
        awaitScreen(47);
        // RIGHT_SOFT is pressed again on every check until 18 shows, since presses during a slide
        // are dropped.
        await("main menu", () -> {
            key(RIGHT_SOFT);
            return screen() == 18;
        });
        awaitScreen(18);
        return points;
    }

    /** From a screen whose back key goes to the main menu (18): back, then back again (the exit prompt) and "Yes"; waits for the end. */
    static void exit() {
        key(RIGHT_SOFT);
        awaitScreen(18);
        key(RIGHT_SOFT);
        awaitScreen(30);
        // String 570360383 is "Yes" on the exit prompt.
        select(570360383);
        await("ended", unnamed.Emulator::ended);
    }

    /** The ranking the server sent back (GameEngine.rankings) lists points as song 1's only score, by PLAYER. */
    static void assertRanked(int points) throws Exception {
        Object mine = null;
        // If several tables have id 1, the last one is checked.
        for (Object table : (Object[]) get("rankings")) {
            if (field(table, "id").equals(1)) {
                mine = table;
            }
        }
        assertNotNull("song 1's table", mine);
        assertArrayEquals(new String[] {"PLAYER"}, (String[]) field(mine, "topNames"));
        assertArrayEquals(new int[] {points}, (int[]) field(mine, "topScores"));
        assertEquals(1, field(mine, "rank"));
        assertEquals(points, field(mine, "points"));
    }

    /**
     * Enters name entry (48) in-process as the full version's main menu does, connected with no player id yet
     * ("Career" and "Quickplay" go on to 46, "Leaderboards" to 19), under the lock the game's frames take.
     */
    static void enterNameEntry(int next) throws Exception {
        Class<?> engine = type("game.GameEngine");
        Field pending = engine.getDeclaredField("pendingScreen");
        Method process = engine.getDeclaredMethod("processState", int.class);
        pending.setAccessible(true);
        process.setAccessible(true);
        // Setting pendingScreen and processing 48 under the frames' lock keeps a frame from
        // running between the two.
        synchronized (get("input")) {
            pending.setInt(null, next);
            process.invoke(null, 48);
        }
        // Waits for sound effects on, as awaitScreen does, without the cursorStyle check.
        await("name entry", () -> screen() == 48 && !(Boolean) get("noSfx"));
    }

    /**
     * Plays the song on screen 101 as a player does, until play ends: presses a lane's key ('1', '2', '3', '0'
     * for lanes 0 to 3) as each note of the lanes in {@code lanes} reaches the buttons (the other lanes' notes go
     * by as misses), and the star power key '*' once the energy reaches 50 when {@code starPower}.
     */
    static void play(boolean[] lanes, boolean starPower) throws Exception {
        play(lanes, () -> true, starPower);
    }

    /** As play(lanes, starPower), hitting notes only while {@code hitting} holds. */
    static void play(boolean[] lanes, Condition hitting, boolean starPower) throws Exception {
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        int[] keys = {'1', '2', '3', '0'};
        long[] down = new long[4];
        // Play goes on while the screen is 101 or 111.
        while (screen() == 101 || screen() == 111) {
            int[][] table = (int[][]) get("laneTable");
            int row = getInt("displayStart");
            // Read once per pass, so every lane in a pass follows the same answer.
            boolean hit = hitting.holds();
            for (int lane = 0; lane < 4; lane++) {
                // A key is held 130 ms; a lane is not pressed again until released, so one lane
                // hits at most one note about every 140 ms.
                if (down[lane] != 0 && System.currentTimeMillis() - down[lane] > 130) {
                    d.keyReleased(keys[lane]);
                    down[lane] = 0;
                } else if (down[lane] == 0 && hit && lanes[lane]) {
                    // Looks from 8 rows before displayStart to 6 after, clamped to the table, for
                    // a cell whose low two bits are 1 and whose 0x80 bit is clear.
                    for (int r = Math.max(0, row - 8); r <= row + 6 && r < table[lane].length; r++) {
                        if ((table[lane][r] & 0x3) == 1 && (table[lane][r] & 0x80) == 0) {
                            d.keyPressed(keys[lane]);
                            down[lane] = System.currentTimeMillis();
                            break;
                        }
                    }
                }
            }
            // Pressed on every pass while energy is at least 50, until starPowerActive turns true.
            if (starPower && getInt("energyPercent") >= 50 && !(Boolean) get("starPowerActive")) {
                key('*');
            }
            sleep(10);
        }
        // Keys still held when play ends are released, so none stays down into the next screen.
        for (int lane = 0; lane < 4; lane++) {
            if (down[lane] != 0) {
                d.keyReleased(keys[lane]);
            }
        }
    }

    /** Launcher → game chooser → game x; its language list and sound prompt answered with FIRE; waits for its main menu (18). */
    static void toMenu() {
        unnamed.Emulator.toMenu(RIGHT_SOFT);
        key(FIRE);
        // FIRE waits for chooser state 103 with the scene transition over.
        await("chooser", () -> state() == 103 && !(Boolean) unnamed.Emulator.get("unnamed.SceneManager", "transitioning"));
        key(FIRE);
        await("game x", () -> "x".equals(unnamed.Emulator.get("unnamed.Launcher", "PACKAGE")));
        // The language list (4) and then the sound prompt (30) are each answered with FIRE.
        awaitScreen(4);
        key(FIRE);
        awaitScreen(30);
        key(FIRE);
        awaitScreen(18);
    }
}

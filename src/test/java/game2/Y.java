package game2;

import static unnamed.Emulator.*;

import java.util.List;

/** Game y inside the emulator: reached through the launcher, its screens read from Engine's statics. */
final class Y {

    private Y() {
    }

    /**
     * Reads a static of game2.Engine through the MIDlet's class loader; a missing field ends in
     * IllegalStateException naming it.
     */
    static Object get(String field) {
        return unnamed.Emulator.get("game2.Engine", field);
    }

    static int job() {
        return getInt("game2.Engine", "state");
    }

    static String[] items() {
        return (String[]) get("items");
    }

    static String string(int n) {
        return ((String[]) get("strings"))[n];
    }

    /** Waits until job's screen shows a list whose first entry is first (null: any list). */
    static void awaitList(int job, String first) {
        // items() is read afresh on each call, so the list may change between checks. An empty
        // list throws on [0], which await counts as not yet and retries.
        await("job " + job + " list " + first, () -> job() == job && items() != null && (first == null || first.equals(items()[0])));
    }

    /** Launcher → game chooser → game y; its language list answered with the first entry; waits for its menu. */
    static void toMenu() {
        unnamed.Emulator.toMenu(RIGHT_SOFT);
        key(FIRE);
        await("chooser", () -> state() == 103 && !(Boolean) unnamed.Emulator.get("unnamed.SceneManager", "transitioning"));
        key(RIGHT);
        await("game y", () -> getInt("unnamed.SplashScreen", "menuIndex") == 1 && !(Boolean) unnamed.Emulator.get("unnamed.SplashScreen", "transitioning"));
        key(FIRE);
        // Compared by identity: the language list is the localeTitles array itself, not a copy.
        await("language list", () -> job() == 0 && items() != null && items() == get("localeTitles"));
        key(FIRE);
        awaitMenu();
    }

    static void awaitMenu() {
        // strings must be loaded before string(1) can be read. Menu entries start with string 1.
        await("menu", () -> job() == 4 && get("strings") != null && items() != null && string(1).equals(items()[0]));
    }

    static int cursor() {
        return getInt("game2.Engine", "cursor");
    }

    /** Presses k and waits until the list's cursor has moved to at. */
    static void move(int k, int at) {
        key(k);
        await("cursor at " + at, () -> cursor() == at);
    }

    /** Moves the menu's cursor to the entry labelled string n and selects it. */
    static void select(int n) {
        String label = string(n);
        // Steps down, wrapping to the top: with 3 entries, 2 goes to 0. If no entry carries the
        // label, this loop never ends.
        while (!label.equals(items()[cursor()])) {
            move(DOWN, (cursor() + 1) % items().length);
        }
        key(FIRE);
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    @SuppressWarnings("unchecked")
    static List<Object> units() {
        return (List<Object>) get("units");
    }

    /** True while the table asks the player (fold, call, raise, all in). */
    static boolean asked() {
        String[] items = items();
        return job() == 5 && items != null && string(12).equals(items[0]);
    }

    /** Fire (call) whenever the table asks, until the results show. */
    static void playToResults() {
        while (job() == 5) {
            if (asked()) {
                String[] now = items();
                key(FIRE);
                // A new items array, compared by identity, shows the table has taken the key.
                await("acted", () -> items() != now);
            }
            sleep(50);
        }
        // The results are job 9, with string 20 first.
        awaitList(9, string(20));
    }
}

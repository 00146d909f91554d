package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the launcher MIDlet inside MicroEmulator's headless host, in the test's JVM, and drives it
 * as a user does: keys, pointer, pause and resume. The program's statics live in the MIDlet's
 * class loader, so they are read through {@link #get}.
 */
public final class Emulator {

    /** Keys as the phone sends them. */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** What the MIDlet passed to platformRequest, in order. */
    public static final List<String> requests = new ArrayList<String>();

    /**
     * Identifies the running MIDlet for ended(), and gives type() its class loader.
     */
    private static Object midlet;

    private Emulator() {
    }

    /** Starts the MIDlet once per JVM, with the repo's descriptor. */
    public static void start() {
        start("app.jad");
    }

    /** Starts the MIDlet once per JVM, with the descriptor file jad. */
    public static synchronized void start(String jad) {
        if (midlet != null) {
            return;
        }
        // The host reports a platformRequest as a message with the URL after the marker. It is
        // added once per JVM, since a later start returns above.
        Message.addListener((level, title, text, t) -> {
            String marker = "following URL:";
            if (text != null && text.contains(marker)) {
                synchronized (requests) {
                    requests.add(text.substring(text.indexOf(marker) + marker.length()).trim());
                }
            }
        });
        // JSR-75's file system (game x's song cache): roots c/ and e/ under user.home/.microemulator/filesystem, here
        // a fresh folder per test JVM, so that no run meets the songs another one cached
        try {
            // Set before the host thread starts, so the host sees the new home.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("emulator-home").toString());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // "--rms memory" keeps record stores only in this JVM. They are kept across restart but
        // not across test JVMs. Daemon, so the host does not keep the JVM alive.
        Thread t = new Thread(() -> Headless.main(new String[] {"--propertiesjad", jad, "--rms", "memory", "--resizableDevice", "240", "320",
                "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.Game_TST_2P"}));
        t.setDaemon(true);
        t.start();
        // Keys need the display access as well as the MIDlet. The result is not checked: after 20
        // s, midlet may still be null.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && access() != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    private static MIDletAccess midletAccess() {
        return MIDletBridge.getMIDletAccess();
    }

    private static DisplayAccess access() {
        MIDletAccess a = midletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** True once the MIDlet has ended (the host has gone back to its own launcher). */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** After the MIDlet has ended: starts it again in a fresh class loader, as the next start (record stores kept). */
    public static synchronized void restart() throws Exception {
        Object old = midlet;
        // The host's Common instance is a private static, reached by reflection.
        Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        org.microemu.app.Common common = (org.microemu.app.Common) f.get(null);
        Thread t = new Thread(() -> common.initMIDlet(true));
        t.setDaemon(true);
        t.start();
        // The host may show its own launcher first, so only the game's class counts as restarted.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
                && "unnamed.Game_TST_2P".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()) && access() != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    public static void key(int code) {
        // A pause after press and after release gives the frame loop time to see each event before
        // the next.
        access().keyPressed(code);
        sleep(150);
        DisplayAccess a = access();
        if (a != null) { // null once the key has ended the MIDlet
            a.keyReleased(code);
        }
        sleep(150);
    }

    public static void tap(int x, int y) {
        access().pointerPressed(x, y);
        sleep(150);
        access().pointerReleased(x, y);
        sleep(150);
    }

    public static void pause() throws Exception {
        midletAccess().pauseApp();
        sleep(300);
    }

    public static void resume() throws Exception {
        midletAccess().startApp();
        sleep(300);
    }

    /** What the screen shows now (the host's last painted frame), as ARGB pixels of its top-left w x h. */
    public static int[] screen(int w, int h) throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field f = display.getClass().getDeclaredField("context");
        f.setAccessible(true);
        NoUiDisplayComponent c = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) f.get(display)).getDisplayComponent();
        // One int per pixel, w per row, so the pixel at (x, y) is rgb[y * w + x].
        int[] rgb = new int[w * h];
        ((J2SEMutableImage) c.getDisplayImage()).getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** The launcher's screen (StateController.state). */
    public static int state() {
        return getInt("unnamed.StateController", "state");
    }

    /** Waits until cond holds, else fails with what. */
    public static void await(String what, Condition cond) {
        if (!waitFor(cond, 15000)) {
            throw new AssertionError("not reached: " + what);
        }
    }

    /** Starts, confirms the first language, answers the sound prompt with soundKey and waits for the main menu. */
    public static void toMenu(int soundKey) {
        start();
        await("language list", () -> state() == 5);
        key(FIRE);
        await("sound prompt", () -> state() == 8);
        key(soundKey);
        // Also waits for the scene transition to finish before the next key is sent.
        await("main menu", () -> state() == 102 && !(Boolean) get("unnamed.SceneManager", "transitioning"));
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        // After restart the program's classes live in a new loader, so they are looked up each
        // time.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A static field of the program's class {@code cls}. */
    public static Object get(String cls, String field) {
        try {
            Field f = type(cls).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(cls + "." + field, e);
        }
    }

    /** A field of one of the program's objects. */
    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static int getInt(String cls, String field) {
        return ((Number) get(cls, field)).intValue();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until cond holds; false when ms pass first. */
    public static boolean waitFor(Condition cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // An exception from cond counts as not yet, so fields that are still null or missing are
        // retried.
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(50);
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}

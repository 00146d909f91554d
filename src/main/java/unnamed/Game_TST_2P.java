package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; once Storage.app is set, every lifecycle call is forwarded to it instead of
 * the built-in canvas.
 */
public class Game_TST_2P extends MIDlet implements Runnable {

    private static Displayable currentDisplay;
    private static boolean firstStart = true;
	private static GameCanvas gameCanvas;

    public Game_TST_2P() {
        GameContext.midlet = this;
        currentDisplay = gameCanvas = GameContext.createCanvas();
    }

    public void destroyApp(boolean unconditional) {
        if (Storage.app != null) {
			Storage.app.destroyApp(unconditional);
        }

    }

    public void pauseApp() {
        if (Storage.app != null) {
			Storage.app.pauseApp();
        } else {
            GameContext.pause(true);
        }

	}

    /**
     * Re-shows the stored display only if it is not already current, and runs GameContext.init
     * just once, on the first start while the canvas is shown.
     */
    public void startApp() {
        if (Storage.app != null) {
			Storage.app.startApp();
        } else {
            Displayable display;
            if ((display = currentDisplay) != null) {
                currentDisplay = display;
                if (GameContext.display.getCurrent() != display) {
                    GameContext.display.setCurrent(display);
                }
            }

            if (currentDisplay == gameCanvas && firstStart) {
                GameContext.init();
                firstStart = false;
            }

        }
    }

    /**
     * Loads storage in the background, holding GameContext.busy raised meanwhile; load failures
     * are swallowed, and the worker slot is cleared when done.
     */
    public void run() {
        ++GameContext.busy;

        try {
            Storage.load();
        } catch (Exception e) {
        }

        --GameContext.busy;
        GameContext.workers[0] = null;
    }

    public final String getPropertyOrDefault(String key, String defaultValue) {
        String value;
        // Attribute values found are trimmed; a missing attribute yields defaultValue untouched.
        return (value = ((MIDlet)this).getAppProperty(key)) == null ? defaultValue : value.trim();
    }
}

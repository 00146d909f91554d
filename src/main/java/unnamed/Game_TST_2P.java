package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; once StateController.launcher is set, every lifecycle call is forwarded to
 * it instead of the built-in canvas.
 */
public class Game_TST_2P extends MIDlet implements Runnable {

    private static Displayable currentDisplay;
    private static boolean firstStart = true;
	private static GameCanvas gameCanvas;

    public Game_TST_2P() {
        GameLoop.midlet = this;
        currentDisplay = gameCanvas = GameLoop.createCanvas();
    }

    public void destroyApp(boolean unconditional) {
        if (StateController.launcher != null) {
			StateController.launcher.destroyApp(unconditional);
        }

    }

    public void pauseApp() {
        if (StateController.launcher != null) {
			StateController.launcher.pauseApp();
        } else {
            GameLoop.pauseGame(true);
        }

	}

    /**
     * Re-shows the stored display only if it is not already current, and runs GameLoop.resumeGame
     * whenever the canvas is shown.
     */
    public void startApp() {
        if (StateController.launcher != null) {
			StateController.launcher.startApp();
        } else {
            if (currentDisplay != null) {
                if (GameLoop.display.getCurrent() != currentDisplay) {
                    GameLoop.display.setCurrent(currentDisplay);
                }
            }

            if (currentDisplay == gameCanvas) {
                GameLoop.resumeGame();
                firstStart = false;
            }

        }
    }

    /**
     * Loads resources in the background, holding GameLoop.frameLimitMode raised meanwhile; load
     * failures are swallowed, and the worker slot is cleared when done.
     */
    public void run() {
        ++GameLoop.frameLimitMode;

        try {
            StateController.loadResources();
        } catch (Exception e) {
        }

        --GameLoop.frameLimitMode;
        GameLoop.gameThreads[0] = null;
    }

    public final String getPropertyOrDefault(String key, String defaultValue) {
        String value;
        // Attribute values found are trimmed; a missing attribute yields defaultValue untouched.
        return (value = getAppProperty(key)) == null ? defaultValue : value.trim();
    }
}

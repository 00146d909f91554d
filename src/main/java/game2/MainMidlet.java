/*
 * Bridges the platform lifecycle to Engine: init registers this object and creates the canvas,
 * pause and start pass through to the engine, and run executes one background job chosen by
 * Engine.state. run counts active jobs in Engine.depth and clears that job's Engine.pending slot
 * on every exit path.
 */
package game2;

import javax.microedition.lcdui.Displayable;

import unnamed.Launcher;
import unnamed.MIDletInterface;
import unnamed.Utils;

public final class MainMidlet implements MIDletInterface, Runnable {
	private static GameCanvas canvas;
	private static Displayable currentDisplayable;

	public final void init() {
		// host is set before the canvas is created.
		Engine.host = this;
		currentDisplayable = canvas = Engine.createCanvas();
	}

	public final void destroyApp() {
	}

	public final void pauseApp() {
		Engine.setPaused(true);
	}

	public final void startApp() {
		if (currentDisplayable != null) {
			if (Engine.display.getCurrent() != currentDisplayable) {
				Engine.display.setCurrent(currentDisplayable);
			}
		}

		// The engine resumes only when the game canvas is the screen being shown.
		if (currentDisplayable == canvas) {
			Engine.resume();
		}

	}

	public final void run() {
		++Engine.depth;
		// The job number is read once, so the pending slot cleared at the end belongs to the job
		// that ran even if Engine.state changes meanwhile.
		final int job = Engine.state;

		try {
			switch (job) {
				case 0:
					Engine.initGame();
					break;
				case 1:
				default:
					break;
				case 2:
					Launcher.doPlatformRequest(Engine.url);
					Utils.sleep(100L);
					Launcher.doNotifyDestroyed();
					break;
				case 3:
					Launcher.doNotifyDestroyed();
					break;
				case 4:
					Engine.runMenu();
					break;
				case 5:
					Engine.runLevel();
					break;
				case 6:
					Engine.runOptions();
					break;
				case 7:
					Engine.runCredits();
					break;
				case 8:
					Engine.runSaveSlots();
					break;
				case 9:
					Engine.runResults();
			}
		} catch (Exception e) {
			// Exceptions are swallowed, while other Throwables are rethrown. In both cases the
			// pending slot of this job is cleared.
			--Engine.depth;
			Engine.pending[job] = null;
			return;
		} catch (Throwable t) {
			--Engine.depth;
			Engine.pending[job] = null;
			throw t;
		}

		--Engine.depth;
		Engine.pending[job] = null;
	}
}

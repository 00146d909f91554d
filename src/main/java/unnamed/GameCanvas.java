package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas; forwards keys, touch buttons, painting and size changes to the game.
 */
public final class GameCanvas extends PointerCanvas implements Runnable, CommandListener {
	/**
	 * The last-built canvas is kept in instance for static access.
	 */
	public static GameCanvas instance;
	public static int menuIndex;
	public static boolean menuPending = false;
	public static MenuButton leftSoftKey = null;
	public static MenuButton rightSoftKey = null;
	public static MenuButton numpadButton4 = null;
	public static MenuButton numpadButton6 = null;
	public static MenuButton numpadButton2 = null;
	public static MenuButton numpadButton8 = null;
	public static MenuButton[] menuButtons = null;
	public static MenuButton[] gameButtons = null;

	public GameCanvas() {
		instance = this;
		this.setFullScreenMode(true);
	}

	public final void keyPressed(int keyCode) {
		Input.set(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		Input.set(keyCode, false);
	}

	 /**
	  * The app is closed after the request whatever its outcome, even if it fails.
	  */
	 public static void requestUrl(MIDlet midlet, String url) {
	      try {
	         Level.release();
	         if(midlet.platformRequest(url)) {
	            midlet.notifyDestroyed();
	            return;
	         }

	         midlet.notifyDestroyed();
	         return;
	      } catch (Exception e) {
	         midlet.notifyDestroyed();
	      }
	   }

	public final void run() {
		GameContext.loop();
	}

	public final void paint(Graphics g) {
		GameContext.paint(g);
	}

	public final void commandAction(Command command, Displayable displayable) {
		Input.onCommand(command);
	}

	public final void sizeChanged(int width, int height) {
		GameContext.sizeChanged(width, height);
	}

	/**
	 * Turns touch buttons into key codes: soft keys -6/-7, digits 2,4,6,8 as 50,52,54,56.
	 */
	public final void onButtonPressed(MenuButton button) {
		if(button == leftSoftKey) {
			Input.set(-6, true);
		}


		if(button == rightSoftKey) {
			Input.set(-7, true);
		}


		if(button != null) {
			if(button == numpadButton8) {
				Input.set(56, true);
			}

			if(button == numpadButton2) {
				Input.set(50, true);
			}

			if(button == numpadButton4) {
				Input.set(52, true);
			}

			if(button == numpadButton6) {
				Input.set(54, true);
			}
		}

		int index;
		if(menuButtons != null) {
			for(index = 0; index < menuButtons.length; ++index) {
				if(menuButtons[index] != null && button == menuButtons[index]) {
					// The first 7 entries are main-menu items, used only while MainMenu.state is
					// 0. Tapping the selected item confirms it; entry 6 maps to menu index 3.
					if(index < 7) {
						if(MainMenu.state != 0) {
							continue;
						}

						if(index == MainMenu.selection) {
							Input.set(-6, true);
							continue;
						}

						if(index == 6) {
							menuIndex = 3;
						} else {
							menuIndex = index;
						}

						menuPending = true;
					} else {
						// Later entries are submenu items; tapping the selected one gives left
						// soft key for the first, right soft key otherwise.
						int subIndex;
						if((subIndex = index - 7) == MainMenu.subSelection) {
							if(index == 7) {
								Input.set(-6, true);
								continue;
							}

							Input.set(-7, true);
							continue;
						}

						MainMenu.startBounce();
						MainMenu.subSelection = subIndex;
					}
				}
			}
		}

		// On screen 5 the first two game buttons send keys 2 and 8.
		if(Storage.screen == 5 && gameButtons != null) {
			for(index = 0; index < 2; ++index) {
				if(gameButtons[index] != null && button == gameButtons[index]) {
					Input.set(index == 0?50:56, true);
				}
			}
		}

	}

	/**
	 * Releases digits 0 to 9, both soft keys, * and #.
	 */
	public final void releaseAllKeys() {
		Input.set(48, false);
		Input.set(49, false);
		Input.set(50, false);
		Input.set(51, false);
		Input.set(52, false);
		Input.set(53, false);
		Input.set(54, false);
		Input.set(55, false);
		Input.set(56, false);
		Input.set(57, false);
		Input.set(-6, false);
		Input.set(-7, false);
		Input.set(42, false);
		Input.set(35, false);
		Input.set(48, false);
	}
	
}

/*
 * Touch buttons are ResourceRef objects held in static fields. onButtonPressed matches the hit
 * button against them by identity and turns each match into a synthesized key press, so touch and
 * keypad input both reach the game through SoftKeys.handleKey. Main-menu taps either confirm the
 * current selection or record a new one in menuIndex and menuPending for other code to act on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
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
	 * Set by each constructor call, so it refers to the most recently created canvas.
	 */
	public static GameCanvas instance;
	/**
	 * Set by a main-menu tap on an entry that is not yet selected; tapping entry 6 stores 3.
	 */
	public static int menuIndex;
	public static boolean menuPending = false;
	/**
	 * All button fields start null and are matched with ==, so they must hold the same objects the
	 * canvas hit-tests.
	 */
	public static ResourceRef leftSoftKey = null;
	public static ResourceRef rightSoftKey = null;
	public static ResourceRef numpadButton4 = null;
	public static ResourceRef numpadButton6 = null;
	public static ResourceRef numpadButton2 = null;
	public static ResourceRef numpadButton8 = null;
	public static ResourceRef[] menuButtons = null;
	public static ResourceRef[] gameButtons = null;

	public GameCanvas() {
		instance = this;
		this.setFullScreenMode(true);
	}

	public final void keyPressed(int keyCode) {
		SoftKeys.handleKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		SoftKeys.handleKey(keyCode, false);
	}

	 /**
	  * Sound is stopped first, and the MIDlet is destroyed whether platformRequest returns true,
	  * returns false or throws.
	  */
	 public static void requestUrl(MIDlet midlet, String url) {
	      try {
	         SoundPlayer.stop();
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
		GameLoop.runGameLoop();
	}

	public final void paint(Graphics g) {
		GameLoop.paintFrame(g);
	}

	public final void commandAction(Command command, Displayable displayable) {
		SoftKeys.handleCommand(command);
	}

	public final void sizeChanged(int width, int height) {
		GameLoop.resizeBuffers(width, height);
	}

	public final void onButtonPressed(ResourceRef button) {
		if(button == leftSoftKey) {
			SoftKeys.handleKey(-6, true);
		}


		if(button == rightSoftKey) {
			SoftKeys.handleKey(-7, true);
		}


		if(button != null) {
			if(button == numpadButton8) {
				SoftKeys.handleKey(Canvas.KEY_NUM8, true);
			}

			if(button == numpadButton2) {
				SoftKeys.handleKey(Canvas.KEY_NUM2, true);
			}

			if(button == numpadButton4) {
				SoftKeys.handleKey(Canvas.KEY_NUM4, true);
			}

			if(button == numpadButton6) {
				SoftKeys.handleKey(Canvas.KEY_NUM6, true);
			}
		}

		int index;
		// Entries 0 to 6 are main-menu items; from 7 on, the index minus 7 is a sub-menu position.
		if(menuButtons != null) {
			for(index = 0; index < menuButtons.length; ++index) {
				if(menuButtons[index] != null && button == menuButtons[index]) {
					if(index < 7) {
						if(MainMenu.state != 0) {
							continue;
						}

						// Tapping the item that is already selected confirms it with key -6
						// instead of selecting it again.
						if(index == MainMenu.selection) {
							SoftKeys.handleKey(-6, true);
							continue;
						}

						if(index == 6) {
							menuIndex = 3;
						} else {
							menuIndex = index;
						}

						menuPending = true;
					} else {
						int subIndex;
						// Example: index 8 gives subIndex 1; if subSelection is already 1 this
						// sends -7 (index 7 would send -6), otherwise it bounces and selects 1.
						if((subIndex = index - 7) == MainMenu.subSelection) {
							if(index == 7) {
								SoftKeys.handleKey(-6, true);
								continue;
							}

							SoftKeys.handleKey(-7, true);
							continue;
						}

						MainMenu.startBounce();
						MainMenu.subSelection = subIndex;
					}
				}
			}
		}

		// Taps count only in state 5 and only for the first two entries, so gameButtons needs at
		// least two elements: entry 0 presses 2 and entry 1 presses 8.
		if(StateController.state == 5 && gameButtons != null) {
			for(index = 0; index < 2; ++index) {
				if(gameButtons[index] != null && button == gameButtons[index]) {
					SoftKeys.handleKey(index == 0?Canvas.KEY_NUM2:Canvas.KEY_NUM8, true);
				}
			}
		}

	}

	/**
	 * PointerCanvas calls this on every pointer release; it sends a release for every digit, both
	 * soft keys, star and pound.
	 */
	public final void releaseAllKeys() {
		SoftKeys.handleKey(Canvas.KEY_NUM0, false);
		SoftKeys.handleKey(Canvas.KEY_NUM1, false);
		SoftKeys.handleKey(Canvas.KEY_NUM2, false);
		SoftKeys.handleKey(Canvas.KEY_NUM3, false);
		SoftKeys.handleKey(Canvas.KEY_NUM4, false);
		SoftKeys.handleKey(Canvas.KEY_NUM5, false);
		SoftKeys.handleKey(Canvas.KEY_NUM6, false);
		SoftKeys.handleKey(Canvas.KEY_NUM7, false);
		SoftKeys.handleKey(Canvas.KEY_NUM8, false);
		SoftKeys.handleKey(Canvas.KEY_NUM9, false);
		SoftKeys.handleKey(-6, false);
		SoftKeys.handleKey(-7, false);
		SoftKeys.handleKey(Canvas.KEY_STAR, false);
		SoftKeys.handleKey(Canvas.KEY_POUND, false);
		SoftKeys.handleKey(Canvas.KEY_NUM0, false);
	}
	
}

/*
 * Runs one scene through setup, a per-frame update and render, each delegated to SplashScreen;
 * update also reads SoftKeys and maps held keys to the next game state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {

	public static int chosenGame;

	protected static void setup(){
		SplashScreen.initScene(621478160, 2, 621478170);

	}

	protected static void release(){
		SplashScreen.release();
	}

	/**
	 * Returns 0 to stay, 102 for the first input bit, or 11 after saving SplashScreen.menuIndex and
	 * hiding the dialog.
	 */
	protected static int update(final int delta){
		int nextGameState = 0;
		SplashScreen.updateScene(delta);

		// The first mask is tested first, so it wins when both keys are held.
		if(SoftKeys.isKeyHeld(8388608)){
			nextGameState = 102;
		}else if(SoftKeys.isKeyHeld(16777216)){
			SoftKeys.setSoftKeyMode(0);
			chosenGame = SplashScreen.menuIndex;
			TextMenu.ready = false;
			nextGameState = 11;
		}

		return nextGameState;
	}

	protected static void render(Graphics g,final int screenW, final int screenH){
		SplashScreen.paintScene(g, screenW, screenH);
	}

}

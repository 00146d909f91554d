package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {

	public static int result;

	protected static void setup(){
		Scene.init(621478160, 2, 621478170);

	}

	protected static void update(){
		Scene.update();
	}

	/**
	 * Returns 0 to stay, 102 for the first input bit, or 11 after saving Scene.result and hiding
	 * the dialog.
	 */
	protected static int step(final int delta){
		int nextGameState = 0;
		Scene.step(delta);

		if(Input.isPressed(8388608)){
			nextGameState = 102;
		}else if(Input.isPressed(16777216)){
			Input.clear(0);
			result = Scene.result;
			Dialog.visible = false;
			nextGameState = 11;
		}

		return nextGameState;
	}

	protected static void render(Graphics g,final int x, final int y){
		Scene.render(g, x, y);
	}

}

/*
 * PointerCanvas with empty hooks; PointerCanvas's static initializer creates one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class NullCanvas extends PointerCanvas {
	public final void paint(Graphics g) {
	}

	final void onButtonPressed(ResourceRef button) {
	}

	final void releaseAllKeys() {
	}
	
}

/*
 * Shows a child Timeline during keyframed spans of its owner's timeline. While the current key is
 * active, update enables the child, copies the owner's offset and sets the child's position;
 * otherwise it disables the child. render just draws the child.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SpriteLayer extends Track {
	private Timeline sprite;
	private int[] keyTimes;
	private byte[] spriteIds;
	private boolean[] activeFlags;

	public SpriteLayer(Timeline timeline, DataInputStream stream) throws IOException {
		super(timeline, stream);
		short count = stream.readShort();
		this.keyTimes = new int[count];
		this.spriteIds = new byte[count];
		this.activeFlags = new boolean[count];
		for (int i = 0; i < count; i++) {
			this.keyTimes[i] = stream.readInt();
			this.spriteIds[i] = stream.readByte();
			this.activeFlags[i] = stream.readByte() != 0;
			// Only the first key's sprite id builds the child Timeline, and later ids do not
			// replace it. With zero keys no child exists, and update and render do nothing.
			if (this.sprite == null) {
				this.sprite = new Timeline(this.spriteIds[i]);
				this.sprite.setEnabled(false);
			}
		}
	}

	public final void update(int time) {
		if (this.sprite == null) {
			return;
		}

		if (!this.owner.enabled) {
			this.sprite.setEnabled(false);
			return;
		}

		Track.findSegment(time, this.keyTimes);
		if (Track.segStart != -1 && this.activeFlags[Track.segStart]) {
			this.sprite.setEnabled(true);
			// Time elapsed since the active key wraps by the owner's length and then by the
			// child's length; e.g. 1300 after the key, with owner length 1000 and child length
			// 250, gives 300 and then position 50.
			time = (time - this.keyTimes[Track.segStart]) % this.owner.totalLength;
			this.sprite.offsetX = this.owner.offsetX;
			this.sprite.offsetY = this.owner.offsetY;
			this.sprite.setPosition(time % this.sprite.totalLength);
		} else {
			this.sprite.setEnabled(false);
		}
	}

	public final void render(Graphics graphics) {
		if (this.sprite != null) {
			this.sprite.draw(graphics);
		}
	}
}

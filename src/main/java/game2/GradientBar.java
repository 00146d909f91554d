/*
 * Animates a filled rectangle whose position, size, top colour and bottom colour are keyframed,
 * and draws it as a vertical colour gradient. The constructor reads one record per key into
 * parallel arrays indexed by key. update finds the key segment around the given time, blends the
 * two keys in 10-bit fixed point and caches the results in fields. render only draws those cached
 * values, shifted by the owner's offset, so it shows whatever the last accepted update computed.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GradientBar extends Track {
	private int originX;
	private int originY;
	private int width;
	private int height;

	/**
	 * Channel values stay in 0 to 255 because the keys are read as unsigned bytes and blended with
	 * weights that sum to 1024.
	 */
	private int topRed;
	private int topGreen;
	private int topBlue;
	private int bottomRed;
	private int bottomGreen;
	private int bottomBlue;

	/**
	 * Parallel arrays: index i in each holds one field of key i, so they must all keep the same
	 * length.
	 */
	private int[] keyTimes;
	private short[] xKeys;
	private short[] yKeys;
	private byte[] keyKinds;
	private short[] widthKeys;
	private short[] heightKeys;

	private boolean[] keyEnabled;
	private short[] topRedKeys;
	private short[] topGreenKeys;
	private short[] topBlueKeys;
	private short[] bottomRedKeys;
	private short[] bottomGreenKeys;
	private short[] bottomBlueKeys;

	public GradientBar(Timeline timeline, DataInputStream stream) throws IOException {
		super(timeline, stream);
		short count = stream.readShort();
		this.keyTimes = new int[count];
		this.xKeys = new short[count];
		this.yKeys = new short[count];
		this.keyKinds = new byte[count];
		this.widthKeys = new short[count];
		this.heightKeys = new short[count];
		this.keyEnabled = new boolean[count];
		this.topRedKeys = new short[count];
		this.topGreenKeys = new short[count];
		this.topBlueKeys = new short[count];
		this.bottomRedKeys = new short[count];
		this.bottomGreenKeys = new short[count];
		this.bottomBlueKeys = new short[count];

		for (int i = 0; i < count; i++) {
			this.keyTimes[i] = stream.readInt();
			this.xKeys[i] = stream.readShort();
			this.yKeys[i] = stream.readShort();
			this.keyKinds[i] = stream.readByte();
			this.widthKeys[i] = stream.readShort();
			this.heightKeys[i] = stream.readShort();
			// Any nonzero byte enables the key.
			this.keyEnabled[i] = stream.readByte() != 0;
			// readUnsignedByte keeps channels in 0 to 255, and stored as short they cannot turn
			// negative.
			this.topRedKeys[i] = (short)stream.readUnsignedByte();
			this.topGreenKeys[i] = (short)stream.readUnsignedByte();
			this.topBlueKeys[i] = (short)stream.readUnsignedByte();
			this.bottomRedKeys[i] = (short)stream.readUnsignedByte();
			this.bottomGreenKeys[i] = (short)stream.readUnsignedByte();
			this.bottomBlueKeys[i] = (short)stream.readUnsignedByte();
		}
	}

	public final void update(int time) {
		// A disabled owner leaves the cached values untouched.
		if (this.owner.enabled) {
			Track.findSegment(time, this.keyTimes);
			// findSegment reports through the shared Track.segStart and Track.segEnd fields; with
			// no segment, or a disabled start key, the previous values are kept.
			if (Track.segStart == -1 || !this.keyEnabled[Track.segStart]) {
				return;
			}

			// fraction is used as a 10-bit weight, where 0 gives the start key and 1024 the end
			// key.
			int fraction = Track.interpolate(time, this.keyTimes[Track.segStart], this.keyTimes[Track.segEnd]);
			// Sizes and positions are shifted up 10 bits before lerp so the blend keeps fractional
			// precision, then shifted back down.
			int startW = this.widthKeys[Track.segStart] << 10;
			int startH = this.heightKeys[Track.segStart] << 10;
			int endW = this.widthKeys[Track.segEnd] << 10;
			int endH = this.heightKeys[Track.segEnd] << 10;
			this.width = Engine.lerp(startW, endW, fraction) >> 10;
			this.height = Engine.lerp(startH, endH, fraction) >> 10;

			int startX = this.xKeys[Track.segStart] << 10;
			int startY = this.yKeys[Track.segStart] << 10;
			int endX = this.xKeys[Track.segEnd] << 10;
			int endY = this.yKeys[Track.segEnd] << 10;
			this.originX = Engine.lerp(startX, endX, fraction) >> 10;
			this.originY = Engine.lerp(startY, endY, fraction) >> 10;

			// Weighted blend of the two keys; e.g. fraction 512 from red 0 to 255 gives (512*0 +
			// 512*255) >> 10 = 127.
			this.topRed = (1024 - fraction) * this.topRedKeys[Track.segStart] + fraction * this.topRedKeys[Track.segEnd] >> 10;
			this.topGreen = (1024 - fraction) * this.topGreenKeys[Track.segStart] + fraction * this.topGreenKeys[Track.segEnd] >> 10;
			this.topBlue = (1024 - fraction) * this.topBlueKeys[Track.segStart] + fraction * this.topBlueKeys[Track.segEnd] >> 10;
			this.bottomRed = (1024 - fraction) * this.bottomRedKeys[Track.segStart] + fraction * this.bottomRedKeys[Track.segEnd] >> 10;
			this.bottomGreen = (1024 - fraction) * this.bottomGreenKeys[Track.segStart] + fraction * this.bottomGreenKeys[Track.segEnd] >> 10;
			this.bottomBlue = (1024 - fraction) * this.bottomBlueKeys[Track.segStart] + fraction * this.bottomBlueKeys[Track.segEnd] >> 10;
		}
	}

	public final void render(Graphics graphics) {
		// The bar is positioned relative to the owner's offsetX and offsetY.
		int x = this.originX + this.owner.offsetX;
		int y = this.originY + this.owner.offsetY;
		int width = this.width;
		int height = this.height;
		int topRed = this.topRed;
		int topGreen = this.topGreen;
		int topBlue = this.topBlue;
		int bottomRed = this.bottomRed;
		int bottomGreen = this.bottomGreen;
		int bottomBlue = this.bottomBlue;

		int redDelta = bottomRed - topRed;
		int greenDelta = bottomGreen - topGreen;
		int blueDelta = bottomBlue - topBlue;
		// A gradient is drawn only when there are at least two rows and the colours differ;
		// otherwise one fill with the top colour is enough.
		if (height > 1 && (redDelta != 0 || greenDelta != 0 || blueDelta != 0)) {
			// Dividing by height - 1 makes the last row hit the bottom colour exactly: height 5
			// with red 0 to 200 gives rows of 0, 50, 100, 150 and 200.
			int steps = height - 1;
			for (int row = 0; row < height; row++) {
				int red = topRed + row * redDelta / steps;
				int green = topGreen + row * greenDelta / steps;
				int blue = topBlue + row * blueDelta / steps;
				// Channels are packed as 0xRRGGBB for setColor.
				graphics.setColor(red << 16 | green << 8 | blue);
				graphics.fillRect(x, y + row, width, 1);
			}
		} else {
			graphics.setColor(topRed << 16 | topGreen << 8 | topBlue);
			graphics.fillRect(x, y, width, height);
		}
	}
}

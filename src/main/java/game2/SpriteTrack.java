/*
 * Animates one sprite along keyframes read from a stream. The constructor reads the per-key arrays
 * and loads each key's bank. update finds the keys around a time and interpolates position, size
 * and fractional offsets into the view. render tiles the current animation frame over the view's
 * rectangle. render draws only what the last update left in visible and view, so update must come
 * first. Both read the static segStart and segEnd straight after their own findSegment call.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SpriteTrack extends Track
{

	/**
	 * Reused for every frame to hold the last interpolated position, size, offsets and animation.
	 */
	private Controller view = new Controller();
	private boolean visible;

	// Per-keyframe data

	private int keyTimes[]; // Key timestamp
	private short xs[]; // X value
	private short ys[]; // Y value
	private byte easings[];
	private short widths[]; // Width
	private short heights[]; // Height
	private boolean keyVisible[];
	private byte banks[]; // Animation bank
	private byte frameY[];
	private byte sequences[]; // Sequence index
	private boolean loops[];
	private int offsetXs[];
	private int offsetYs[];

	public SpriteTrack(Timeline owner, DataInputStream d) throws IOException
	{
		super(owner, d);

		// Each key record is 30 bytes, in the order read below.
		short count = d.readShort();
		keyTimes = new int[count];
		xs = new short[count];
		ys = new short[count];
		easings = new byte[count];
		widths = new short[count];
		heights = new short[count];
		keyVisible = new boolean[count];
		banks = new byte[count];
		frameY = new byte[count];
		sequences = new byte[count];
		loops = new boolean[count];
		offsetXs = new int[count];
		offsetYs = new int[count];

		for (int i = 0; i < count; i++)
		{
			keyTimes[i] = d.readInt();
			xs[i] = d.readShort();
			ys[i] = d.readShort();
			easings[i] = d.readByte();
			widths[i] = d.readShort();
			heights[i] = d.readShort();
			keyVisible[i] = d.readByte() != 0;
			banks[i] = d.readByte();
			frameY[i] = d.readByte();
			sequences[i] = d.readByte();
			loops[i] = d.readByte() != 0;
			d.readInt(); // skipped
			offsetXs[i] = d.readInt();
			offsetYs[i] = d.readInt();
		}

		visible = false;

		// Loads each key's bank, once per key even when several keys share a bank.
		for (int i = 0; i < count; i++)
			Engine.loadBank(banks[i], 0);
	}

	public final void update(int time)
	{
		// A disabled owner hides the sprite without looking at any keys.
		if (!owner.enabled)
		{
			visible = false;
			return;
		}

		findSegment(time, keyTimes);

		// The keyVisible flag on the starting key controls visibility, and nothing is shown before the
		// first key.
		if (segStart != -1 && keyVisible[segStart])
		{
			visible = true;

			// interpolate clamps time to the segment and returns 0 when both keys have the same
			// curve value.
			int localTime = interpolate(time, keyTimes[segStart], keyTimes[segEnd]);

			int xStart = Engine.toFixed(xs[segStart]);
			int yStart = Engine.toFixed(ys[segStart]);
			int xEnd = Engine.toFixed(xs[segEnd]);
			int yEnd = Engine.toFixed(ys[segEnd]);

			int fixedX = Engine.lerp(xStart, xEnd, localTime);
			int fixedY = Engine.lerp(yStart, yEnd, localTime);

			int posX = Engine.roundFixed(fixedX + 512);
			int posY = Engine.roundFixed(fixedY + 512);

			view.width = Engine.roundFixed(Engine.lerp(Engine.toFixed(widths[segStart]), Engine.toFixed(widths[segEnd]), localTime) + 512);

			view.height = Engine.roundFixed(Engine.lerp(Engine.toFixed(heights[segStart]), Engine.toFixed(heights[segEnd]), localTime) + 512);

			view.fracX = Engine.lerp(offsetXs[segStart], offsetXs[segEnd], localTime);

			view.fracY = Engine.lerp(offsetYs[segStart], offsetYs[segEnd], localTime);

			view.x = owner.offsetX + posX;
			view.y = owner.offsetY + posY;
			// Bank and sequence are taken from the starting key, not interpolated.
			view.animator.bank = banks[segStart];
			view.animator.variant = 0;
			view.animator.setSequence(sequences[segStart], true, 0);
		}
		else
			visible = false;
	}

	public final void render(Graphics g)
	{
		if (visible)
		{
			// A zero width or height draws nothing and leaves the clip unchanged.
			if (view.width == 0 || view.height == 0)
				return;

			view.animator.computeBounds();

			// Read after computeBounds; entries 0 and 1 give the frame origin, and 4 and 5 the
			// tile size.
			int boundsX = Layout.bounds[0];
			int boundsY = Layout.bounds[1];
			int tileWidth = Layout.bounds[4];
			int tileHeight = Layout.bounds[5];
			int originX = boundsX - view.animator.offsetX;
			int originY = boundsY - view.animator.offsetY;
			// Offsets are 16.16 fractions of a tile, inverted here so the frame shifts the other
			// way.
			int fracX = 65536 - view.fracX;
			int fracY = 65536 - view.fracY;

			// Tile the frame over the sprite's area, shifted by the fractional offsets
			int cols = view.width / tileWidth + (view.width % tileWidth != 0 ? 1 : 0) + (fracX % 65536 != 0 ? 1 : 0);
			int rows = view.height / tileHeight + (view.height % tileHeight != 0 ? 1 : 0) + (fracY % 65536 != 0 ? 1 : 0);
			// For view.fracX 16384, fracX is 49152, and with 16-pixel tiles shiftX = 49152*-16>>16
			// = -12.
			int partX = fracX - (fracX >> 16 << 16);
			int partY = fracY - (fracY >> 16 << 16);
			int shiftX = partX * -tileWidth >> 16;
			int shiftY = partY * -tileHeight >> 16;
			int startX = shiftX + (view.x - originX);
			int startY = shiftY + (view.y - originY);

			// The clip stays set to the view after tiling unless view.resetClip restores the full
			// screen.
			g.setClip(view.x, view.y, view.width, view.height);

			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					view.animator.setOffset(col * tileWidth + startX, row * tileHeight + startY);
					view.animator.paint(g);
				}
			}

			if (view.resetClip)
				g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		}
	}


}

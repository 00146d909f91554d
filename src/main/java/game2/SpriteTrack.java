package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Track that moves, resizes and tiles an animated sprite between keyframes.
 */
final class SpriteTrack extends Track
{

	private Controller view = new Controller();
	private boolean visible;

	// Per-keyframe data

	private int keyTimes[]; // Key timestamp
	private short startValues[]; // X value
	private short endValues[]; // Y value
	private byte easings[];
	private short widths[]; // Width
	private short heights[]; // Height
	private boolean flips[];
	private byte frameX[]; // Origin X
	private byte frameY[];
	private byte frameIndex[]; // Sequence index
	private boolean loops[];
	private int offsetXs[];
	private int offsetYs[];

	public SpriteTrack(Timeline owner, DataInputStream d) throws IOException
	{
		super(owner, d);

		// Every per-keyframe array has exactly count entries, read in this field order.
		short count = d.readShort();
		keyTimes = new int[count];
		startValues = new short[count];
		endValues = new short[count];
		easings = new byte[count];
		widths = new short[count];
		heights = new short[count];
		flips = new boolean[count];
		frameX = new byte[count];
		frameY = new byte[count];
		frameIndex = new byte[count];
		loops = new boolean[count];
		offsetXs = new int[count];
		offsetYs = new int[count];

		for (int i = 0; i < count; i++)
		{
			keyTimes[i] = d.readInt();
			startValues[i] = d.readShort();
			endValues[i] = d.readShort();
			easings[i] = d.readByte();
			widths[i] = d.readShort();
			heights[i] = d.readShort();
			flips[i] = d.readByte() != 0;
			frameX[i] = d.readByte();
			frameY[i] = d.readByte();
			frameIndex[i] = d.readByte();
			loops[i] = d.readByte() != 0;
			d.readInt(); // skipped
			offsetXs[i] = d.readInt();
			offsetYs[i] = d.readInt();
		}

		visible = false;

		for (int i = 0; i < count; i++)
			Engine.setFrame(frameX[i], 0);
	}

	public final void update(int time)
	{
		if (!owner.enabled)
		{
			visible = false;
			return;
		}

		findSegment(time, keyTimes);

		// The flips flag on the starting key controls visibility, and nothing is shown before the
		// first key.
		if (segStart != -1 && flips[segStart])
		{
			visible = true;

			int localTime = interpolate(time, keyTimes[segStart], keyTimes[segEnd]);

			int xStart = Engine.toFixed(startValues[segStart]);
			int yStart = Engine.toFixed(endValues[segStart]);
			int xEnd = Engine.toFixed(startValues[segEnd]);
			int yEnd = Engine.toFixed(endValues[segEnd]);

			int fixedX = Engine.lerp(xStart, xEnd, localTime);
			int fixedY = Engine.lerp(yStart, yEnd, localTime);

			// Adding 512 before roundFixed rounds to the nearest pixel instead of truncating.
			int posX = Engine.roundFixed(fixedX + 512);
			int posY = Engine.roundFixed(fixedY + 512);

			view.width = Engine.roundFixed(Engine.lerp(Engine.toFixed(widths[segStart]), Engine.toFixed(widths[segEnd]), localTime) + 512);

			view.height = Engine.roundFixed(Engine.lerp(Engine.toFixed(heights[segStart]), Engine.toFixed(heights[segEnd]), localTime) + 512);

			// Offsets are interpolated in 16.16 units and are used later as tile shifts.
			view.fracX = Engine.lerp(offsetXs[segStart], offsetXs[segEnd], localTime);

			view.fracY = Engine.lerp(offsetYs[segStart], offsetYs[segEnd], localTime);

			view.x = owner.widthUnits + posX;
			view.y = owner.heightUnits + posY;
			view.animator.bank = frameX[segStart];
			view.animator.variant = 0;
			view.animator.setSequence(frameIndex[segStart], true, 0);
		}
		else
			visible = false;
	}

	public final void render(Graphics g)
	{
		if (visible)
		{
			Controller sprite = view;

			// A zero size returns before any clip is set, leaving the clip as it was.
			if (sprite.width == 0 || sprite.height == 0)
				return;

			sprite.animator.computeBounds();

			int boundsX = Layout.bounds[0];
			int boundsY = Layout.bounds[1];
			int tileWidth = Layout.bounds[4];
			int tileHeight = Layout.bounds[5];
			int originX = boundsX - sprite.animator.offsetX;
			int originY = boundsY - sprite.animator.offsetY;
			// Offsets are inverted, so 0 means no shift and 16384 shifts tiles by three quarters
			// of a tile.
			int fracX = 65536 - sprite.fracX;
			int fracY = 65536 - sprite.fracY;

			// Tile the frame over the sprite's area, shifted by the fractional offsets
			int cols = sprite.width / tileWidth + (sprite.width % tileWidth != 0 ? 1 : 0) + (fracX % 65536 != 0 ? 1 : 0);
			int rows = sprite.height / tileHeight + (sprite.height % tileHeight != 0 ? 1 : 0) + (fracY % 65536 != 0 ? 1 : 0);
			int partX = fracX - (fracX >> 16 << 16);
			int partY = fracY - (fracY >> 16 << 16);
			// Tiles start up to one tile to the left or above, so the shifted grid still covers
			// the area.
			int shiftX = partX * -tileWidth >> 16;
			int shiftY = partY * -tileHeight >> 16;
			int startX = shiftX + (sprite.x - originX);
			int startY = shiftY + (sprite.y - originY);

			// The clip to the sprite rectangle trims the overhanging edge tiles.
			g.setClip(sprite.x, sprite.y, sprite.width, sprite.height);

			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					sprite.animator.setOffset(col * tileWidth + startX, row * tileHeight + startY);
					sprite.animator.paint(g);
				}
			}

			if (sprite.resetClip)
				g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		}
	}


}

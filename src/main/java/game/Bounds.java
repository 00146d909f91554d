/*
 * Computes a rectangle that moves and resizes along the layout's timeline, for callers that need
 * its current place on screen; nothing is drawn. The constructor reads the keyframe table. update
 * finds the keyframes around the time and blends size and position in 10-bit fixed point, as the
 * tiled layer does. It records in valid whether the result applies, and the getScreen methods add
 * the layout origin and report zeros while valid is false.
 */
package game;

import java.io.DataInputStream;

public final class Bounds
    extends SpriteBase
{
    /**
     * Layout-relative rectangle from the last successful update; it keeps its old values when
     * valid turns false.
     */
    private int posX;
    private int posY;
    private int width;
    int height;
    /**
     * True only after an update that found an enabled keyframe while the layout was playing.
     */
    boolean valid;
    private int[] times;
    private short[] originXs;
    private short[] originYs;
    private byte[] flags;
    private short[] widths;
    private short[] heights;
    private boolean[] enabled;

    public Bounds(Layout layout, DataInputStream stream)
    {
        super(layout, stream);
        try {
            short count = stream.readShort();
            this.times = new int[count];
            this.originXs = new short[count];
            this.originYs = new short[count];
            this.flags = new byte[count];
            this.widths = new short[count];
            this.heights = new short[count];
            this.enabled = new boolean[count];
            int i = 0;
            while(i < count)
            {
                // Each record is 16 bytes: int time, shorts x and y, a flag byte, one skipped
                // byte, shorts width and height, the enabled byte and one more skipped byte.
                this.times[i] = stream.readInt();
                this.originXs[i] = stream.readShort();
                this.originYs[i] = stream.readShort();
                this.flags[i] = stream.readByte();
                stream.readByte();
                this.widths[i] = stream.readShort();
                this.heights[i] = stream.readShort();
                this.enabled[i] = stream.readByte() != 0;
                stream.readByte();
                ++i;
            }
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final int getScreenX()
    {
        // Hidden bounds report 0 for position and size, giving callers an empty rectangle at 0, 0.
        if(this.valid)
        {
            return this.posX + super.layout.originX;
        }

        return 0;
    }

    public final int getScreenY()
    {
        if(this.valid)
        {
            return this.posY + super.layout.originY;
        }

        return 0;
    }

    public final int getWidthOnScreen()
    {
        if(this.valid)
        {
            return this.width;
        }

        return 0;
    }

    public final int getHeightOnScreen()
    {
        if(this.valid)
        {
            return this.height;
        }

        return 0;
    }

    protected final int getX()
    {
        // Unlike getScreenX, these ignore valid and the layout origin and return the last computed
        // layout-relative values.
        return this.posX;
    }

    protected final int getY()
    {
        return this.posY;
    }

    protected final int getWidth()
    {
        return this.width;
    }

    protected final int getHeight()
    {
        return this.height;
    }

    public final void update(int time)
    {
        super.update(time);
        if(!super.layout.playing)
        {
            this.valid = false;
        }
        else
        {
            // keyIndex and nextIndex are static and shared with every layer, so they are used
            // within this call.
            SpriteBase.locateKeyframe(time, this.times);
            if(SpriteBase.keyIndex == -1 || !this.enabled[SpriteBase.keyIndex])
            {
                this.valid = false;
            }
            else
            {
                int blend = SpriteBase.blendFactor(time, this.times[SpriteBase.keyIndex], this.times[SpriteBase.nextIndex]);
                int widthFrom = this.scaledX(this.flags[SpriteBase.keyIndex], this.widths[SpriteBase.keyIndex]) << 10;
                int heightFrom = this.scaledY(this.flags[SpriteBase.keyIndex], this.heights[SpriteBase.keyIndex]) << 10;
                int widthTo = this.scaledX(this.flags[SpriteBase.nextIndex], this.widths[SpriteBase.nextIndex]) << 10;
                int heightTo = this.scaledY(this.flags[SpriteBase.nextIndex], this.heights[SpriteBase.nextIndex]) << 10;
                // Example: if scaledX gives 20 and 40, they become 20480 and 40960 before
                // blending, and the blend is shifted back by 10, truncating its fraction.
                this.width = GameEngine.lerpInt(widthFrom, widthTo, blend) >> 10;
                this.height = GameEngine.lerpInt(heightFrom, heightTo, blend) >> 10;
                // The originXs and originYs arrays supply the positions passed to alignX and alignY,
                // while widths and heights supply the sizes.
                int xFrom = this.alignX(this.flags[SpriteBase.keyIndex], this.originXs[SpriteBase.keyIndex], widthFrom >> 10) << 10;
                int yFrom = this.alignY(this.flags[SpriteBase.keyIndex], this.originYs[SpriteBase.keyIndex], heightFrom >> 10) << 10;
                int xTo = this.alignX(this.flags[SpriteBase.nextIndex], this.originXs[SpriteBase.nextIndex], widthTo >> 10) << 10;
                int yTo = this.alignY(this.flags[SpriteBase.nextIndex], this.originYs[SpriteBase.nextIndex], heightTo >> 10) << 10;
                this.posX = GameEngine.lerpInt(xFrom, xTo, blend) >> 10;
                this.posY = GameEngine.lerpInt(yFrom, yTo, blend) >> 10;
                this.valid = true;
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

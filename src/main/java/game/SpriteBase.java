package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the layers a Layout reads. It keeps the owning layout and reads the one header byte
 * each layer starts with. The keyframe helpers leave their result in keyIndex and nextIndex.
 */
class SpriteBase
{
    static int keyIndex;
    static int nextIndex;
    protected Layout layout;
    boolean updated;

    /**
     * Every layer starts with one header byte, read and dropped here so subclasses start at their
     * own data.
     */
    public SpriteBase(Layout layout, DataInputStream stream)
    {
        this.layout = layout;
        try {
            stream.readByte();
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public void update(int time)
    {
        this.updated = true;
    }

    public void draw(Graphics g)
    {
    }

    /**
     * Finds the keyframes around time. keyIndex stays -1 before the first keyframe, and both are
     * the last keyframe past the end.
     */
    static void locateKeyframe(int time, int[] times)
    {
        // times must be ascending. With {0, 100, 200}, time -5 gives -1 and 0. Time 100 gives 1
        // and 2, because a keyframe counts from its own time. Time 250 gives 2 and 2. An empty
        // array leaves both -1.
        keyIndex = -1;
        nextIndex = -1;
        for(int i = 0; i < times.length; ++i)
        {
            if(times[i] > time)
            {
                if(i > 0)
                {
                    keyIndex = i - 1;
                }
                nextIndex = i;
                return;
            }
        }
        keyIndex = nextIndex = times.length - 1;
    }

    /**
     * The position of time between two keyframe times as a 10-bit fraction, 0 to 1024. Equal
     * times give 0.
     */
    static int blendFactor(int time, int start, int end)
    {
        // Clamping keeps the result within 0 to 1024. Past the end, keyIndex equals nextIndex, and
        // the equal times give 0.
        if(time < start)
        {
            time = start;
        }
        else if(time > end)
        {
            time = end;
        }
        int range = GameEngine.msToFixed(end) - GameEngine.msToFixed(start);
        if(range == 0)
        {
            return 0;
        }
        return GameEngine.divideFixed10(GameEngine.msToFixed(time) - GameEngine.msToFixed(start), range);
    }

    /**
     * Flag 32 scales the value from layout width to screen width. Flag 4 centres it and flag 8
     * right-aligns it, and 4 wins if both are set. For example, with screen 240, layout 176, value
     * 88 and size 40, the value scales to 120 and centring gives 100.
     */
    int alignX(byte mode, int value, int size)
    {
        if((mode & 32) != 0)
        {
            // Multiplying before dividing keeps the fraction that dividing first would drop.
            value = GameEngine.screenWidth * value / this.layout.width;
        }

        if((mode & 4) != 0)
        {
            // Half the size rounds down, so an odd size sits half a pixel left of centre.
            value -= size >> 1;
        }
        else if((mode & 8) != 0)
        {
            value -= size;
        }

        return value;
    }

    /**
     * Flag 16 scales to screen height. Flag 1 centres and flag 2 bottom-aligns, and 1 wins if both
     * are set.
     */
    int alignY(byte mode, int value, int size)
    {
        if((mode & 16) != 0)
        {
            value = GameEngine.screenHeight * value / this.layout.height;
        }

        if((mode & 1) != 0)
        {
            value -= size >> 1;
        }
        else if((mode & 2) != 0)
        {
            value -= size;
        }

        return value;
    }

    /**
     * Flags 128 and 64 scale sizes. A layout width or height of zero divides by zero here.
     */
    int scaledX(byte mode, int value)
    {
        if((mode & 128) != 0)
        {
            value = GameEngine.screenWidth * value / this.layout.width;
        }

        return value;
    }

    int scaledY(byte mode, int value)
    {
        if((mode & 64) != 0)
        {
            value = GameEngine.screenHeight * value / this.layout.height;
        }

        return value;
    }

    /**
     * The unchecked cast lets a checked exception such as IOException leave a constructor that
     * declares none, without wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

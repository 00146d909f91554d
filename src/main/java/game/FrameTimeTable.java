/*
 * Holds a list of times read from the stream that Layout uses as the boundaries between sequences.
 */
package game;

import java.io.DataInputStream;

public final class FrameTimeTable
    extends SpriteBase
{
    int[] times;

    public FrameTimeTable(Layout layout, DataInputStream stream)
    {
        super(layout, stream);
        try {
            short count = stream.readShort();
            this.times = new int[count];
            for (int i = 0; i < this.times.length; i++) {
                this.times[i] = stream.readInt();
            }
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final int getTime(int index)
    {
        // An index out of range yields the layout duration, so with times {100, 250} and duration
        // 400 the three sequences span 0 to 100, 100 to 250 and 250 to 400.
        if(index >= 0 && index < this.times.length)
        {
            return this.times[index];
        }

        return super.layout.duration;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

/*
 * Embeds another layout, loaded from the first keyframe's layout id, and plays it in step with
 * this layer's timeline. On each update the child is paused when the parent is paused or the
 * current keyframe is disabled. Otherwise its frame is set from the time since that keyframe began
 * and its layers are updated directly. draw hands off to the child whenever one was loaded.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class SequenceLayer
    extends SpriteBase
{
    private Layout child;
    private int[] times;
    private byte[] layoutIds;
    private boolean[] enabled;

    public SequenceLayer(Layout layout, DataInputStream stream)
    {
        super(layout, stream);
        try {
            short count = stream.readShort();
            this.times = new int[count];
            this.layoutIds = new byte[count];
            this.enabled = new boolean[count];
            int i = 0;
            while(i < count)
            {
                // Each record is 6 bytes: an int time, a layout id byte and an enabled byte.
                this.times[i] = stream.readInt();
                this.layoutIds[i] = stream.readByte();
                this.enabled[i] = stream.readByte() != 0;
                // Only the first keyframe's layout id is loaded as the child, and
                // later ones are stored but never loaded. The child starts paused.
                if(this.child == null)
                {
                    this.child = new Layout(this.layoutIds[i]);
                    this.child.setPlaying(false);
                }
                ++i;
            }
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void update(int time)
    {
        super.update(time);
        // The child is null only when the table had no keyframes.
        if(this.child == null)
        {
            return;
        }
        if(!super.layout.playing)
        {
            this.child.setPlaying(false);
        }
        else
        {
            SpriteBase.locateKeyframe(time, this.times);
            if(SpriteBase.keyIndex == -1 || !this.enabled[SpriteBase.keyIndex])
            {
                this.child.setPlaying(false);
            }
            else
            {
                // setPlaying refreshes the child only when its state changes; the frame set below
                // is then pushed with updateLayers.
                this.child.setPlaying(true);
                int elapsed = (time - this.times[SpriteBase.keyIndex]) % super.layout.duration;
                // The origin is copied on every update so the child draws at the parent's offset.
                this.child.originX = super.layout.originX;
                this.child.originY = super.layout.originY;
                // Example: keyframe at 100, time 350, parent duration 1000 and child duration 120
                // give elapsed 250 and child frame 10. The frame is set directly, so the child's
                // own advance, sequence and looping play no part.
                int localFrame = elapsed % this.child.duration;
                this.child.frame = Math.min(this.child.duration - 1, localFrame);
                this.child.updateLayers();
            }
        }
    }

    public final void draw(Graphics g)
    {
        if(this.child != null)
        {
            this.child.draw(g);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a nested Layout whose frame follows this layer's keyframes.
 */
final class SequenceLayer
    extends SpriteBase
{
    private Layout sequence;
    private int[] times;
    private byte[] frames;
    private boolean[] loops;

    public SequenceLayer(Layout layout, DataInputStream stream)
    {
        super(layout, stream);
        try {
            short count = stream.readShort();
            this.times = new int[count];
            this.frames = new byte[count];
            this.loops = new boolean[count];
            int i = 0;
            while(i < count)
            {
                this.times[i] = stream.readInt();
                this.frames[i] = stream.readByte();
                this.loops[i] = stream.readByte() != 0;
                // Only the first keyframe's frame byte is used as the child's resource id, and
                // later ones are stored but never loaded. The child starts paused.
                if(this.sequence == null)
                {
                    this.sequence = new Layout(this.frames[i]);
                    this.sequence.setPlaying(false);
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
        // With zero keyframes there is no child, and update and draw do nothing.
        if(this.sequence == null)
        {
            return;
        }
        if(!super.layout.playing)
        {
            this.sequence.setPlaying(false);
        }
        else
        {
            SpriteBase.locateKeyframe(time, this.times);
            if(SpriteBase.keyIndex == -1 || !this.loops[SpriteBase.keyIndex])
            {
                this.sequence.setPlaying(false);
            }
            else
            {
                this.sequence.setPlaying(true);
                // Elapsed time wraps first by the parent's duration and then by the child's, so a
                // zero duration in either one throws. For example, time 250, a keyframe at 50,
                // parent duration 1000 and child duration 60 give 200 and then frame 20.
                int elapsed = (time - this.times[SpriteBase.keyIndex]) % super.layout.duration;
                this.sequence.originX = super.layout.originX;
                this.sequence.originY = super.layout.originY;
                Layout child = this.sequence;
                int localFrame = elapsed % this.sequence.duration;
                child.frame = Math.min(child.duration - 1, localFrame);
                this.sequence.updateLayers();
            }
        }
    }

    public final void draw(Graphics g)
    {
        if(this.sequence != null)
        {
            this.sequence.draw(g);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

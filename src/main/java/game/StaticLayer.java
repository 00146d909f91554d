package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation at a keyframed, aligned position. Each keyframe names the bank, variant and
 * animation to show, and the animation's frame follows the time since the run of keyframes that
 * share them began.
 */
final class StaticLayer
    extends SpriteBase
{
    private AnimatedSprite sprite = new AnimatedSprite();
    private boolean active;
    private int[] times;
    private short[] originXs;
    private short[] originYs;
    private byte[] flags;
    private byte[] banks;
    private byte[] variants;
    private byte[] animations;
    private boolean[] loops;
    private boolean[] enabled;

    public StaticLayer(Layout layout, DataInputStream stream)
    {
        super(layout, stream);
        try {
            // Each keyframe record is 26 bytes: a time int, two shorts, six bytes and three
            // trailing ints.
            short count = stream.readShort();
            this.times = new int[count];
            this.originXs = new short[count];
            this.originYs = new short[count];
            this.flags = new byte[count];
            this.banks = new byte[count];
            this.variants = new byte[count];
            this.animations = new byte[count];
            this.loops = new boolean[count];
            this.enabled = new boolean[count];
            for(int i = 0; i < count; ++i)
            {
                this.times[i] = stream.readInt();
                this.originXs[i] = stream.readShort();
                this.originYs[i] = stream.readShort();
                this.flags[i] = stream.readByte();
                this.banks[i] = stream.readByte();
                this.variants[i] = stream.readByte();
                this.animations[i] = stream.readByte();
                this.loops[i] = stream.readByte() != 0;
                this.enabled[i] = stream.readByte() != 0;
                // Three ints that this layer does not use end each record.
                stream.readInt();
                stream.readInt();
                stream.readInt();
                // Called once per keyframe as it is read, after its bank and variant are known.
                GameEngine.ensureBlock(this.banks[i], this.variants[i]);
            }
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void update(int time)
    {
        super.update(time);
        // Nothing draws while the layout is not playing.
        if(!super.layout.playing)
        {
            this.active = false;
            return;
        }
        SpriteBase.locateKeyframe(time, this.times);
        // Nothing draws before the first keyframe, or from a disabled keyframe until the next one.
        if(SpriteBase.keyIndex == -1 || !this.enabled[SpriteBase.keyIndex])
        {
            this.active = false;
            return;
        }
        int key = SpriteBase.keyIndex;
        int blend = SpriteBase.blendFactor(time, this.times[key], this.times[SpriteBase.nextIndex]);
        // Size 0 means the centre and right flags do not move the point; only scaling applies. The
        // 10-bit shift keeps the blend's fraction until the final shift. For example, 10 to 20 at
        // blend 512 gives 15.
        int xFrom = this.alignX(this.flags[key], this.originXs[key], 0) << 10;
        int yFrom = this.alignY(this.flags[key], this.originYs[key], 0) << 10;
        int xTo = this.alignX(this.flags[SpriteBase.nextIndex], this.originXs[SpriteBase.nextIndex], 0) << 10;
        int yTo = this.alignY(this.flags[SpriteBase.nextIndex], this.originYs[SpriteBase.nextIndex], 0) << 10;
        this.sprite.setPosition(super.layout.originX + (GameEngine.lerpInt(xFrom, xTo, blend) >> 10), super.layout.originY + (GameEngine.lerpInt(yFrom, yTo, blend) >> 10));
        this.sprite.bank = this.banks[key];
        this.sprite.variant = this.variants[key];
        // start is called on every update. The update below then advances the sprite by the time
        // since the run began.
        this.sprite.start(this.animations[key], this.loops[key], 0);
        // Walk back to the first keyframe of the run that plays the same animation
        int current = key;
        int runStart = this.times[key];
        // The walk stops at keyframe 0. It compares each earlier keyframe with key's own bank,
        // variant and animation.
        while(current != 0 && this.banks[current - 1] == this.banks[key]
                && this.variants[current - 1] == this.variants[key]
                && this.animations[current - 1] == this.animations[key])
        {
            runStart = this.times[--current];
        }
        // The sprite plays from the start of the run, so keyframes that only move it do not
        // restart the animation.
        this.sprite.update(time - runStart);
        this.active = true;
    }

    public final void draw(Graphics g)
    {
        if(this.active)
        {
            this.sprite.draw(g);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

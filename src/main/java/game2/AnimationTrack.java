/*
 * Places and animates one sprite along a timeline's keyframes. The constructor reads one
 * fixed-size record per keyframe into parallel arrays. update finds the keyframe pair around the
 * time and derives the sprite's position, sequence and frame, and render paints only when update
 * left the sprite active. Track.findSegment reports through the static Track.segStart and
 * Track.segEnd, so those are read right after the call.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class AnimationTrack extends Track {
    private int[] frameTimes;
    private short[] xs;
    private short[] ys;
    private byte[] frameIndices;
    private byte[] banks;
    private byte[] variants;
    private byte[] sequences;
    private boolean[] loops;
    private boolean[] enabled;
    private boolean active;
    private Layout sprite;
    
    /**
     * Each record is 26 bytes: an int time, two position shorts and six single bytes, then three
     * ints that are read only to move the stream past them.
     */
    public AnimationTrack(final Timeline timeline, final DataInputStream dataInputStream) throws IOException {
        super(timeline, dataInputStream);
        this.sprite = new Layout((byte) 0);
        final int count = dataInputStream.readShort();
        this.frameTimes = new int[count];
        this.xs = new short[count];
        this.ys = new short[count];
        this.frameIndices = new byte[count];
        this.banks = new byte[count];
        this.variants = new byte[count];
        this.sequences = new byte[count];
        this.loops = new boolean[count];
        this.enabled = new boolean[count];
        for (int i = 0; i < count; ++i) {
            this.frameTimes[i] = dataInputStream.readInt();
            this.xs[i] = dataInputStream.readShort();
            this.ys[i] = dataInputStream.readShort();
            this.frameIndices[i] = dataInputStream.readByte();
            this.banks[i] = dataInputStream.readByte();
            this.variants[i] = dataInputStream.readByte();
            this.sequences[i] = dataInputStream.readByte();
            this.loops[i] = (dataInputStream.readByte() != 0);
            this.enabled[i] = (dataInputStream.readByte() != 0);
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
        }
        this.active = false;
    }
    
    public final void update(final int time) {
        // A disabled owning timeline hides the sprite at once instead of leaving it at its last
        // pose.
        if (!super.owner.enabled) {
            this.active = false;
            return;
        }
        Track.findSegment(time, this.frameTimes);
        // segStart is -1 when no keyframe pair covers the time. A keyframe whose enabled flag is
        // false hides the sprite for its whole segment.
        if (Track.segStart != -1 && this.enabled[Track.segStart]) {
            this.active = true;
            final int t = Track.interpolate(time, this.frameTimes[Track.segStart], this.frameTimes[Track.segEnd]);
            // Coordinates go into 10-bit fixed point before the blend and back afterwards, so
            // interpolation keeps sub-pixel precision until the timeline offset is added.
            final int x0 = this.xs[Track.segStart] << 10;
            final int y0 = this.ys[Track.segStart] << 10;
            final int x1 = this.xs[Track.segEnd] << 10;
            final int y1 = this.ys[Track.segEnd] << 10;
            final int lerpX = Engine.lerp(x0, x1, t);
            final int lerpY = Engine.lerp(y0, y1, t);
            this.sprite.setOffset(super.owner.offsetX + (lerpX >> 10), super.owner.offsetY + (lerpY >> 10));
            this.sprite.bank = this.banks[Track.segStart];
            this.sprite.variant = this.variants[Track.segStart];
            // Bank, variant and sequence switch at keyframe times, and only position is blended.
            this.sprite.setSequence(this.sequences[Track.segStart], this.loops[Track.segStart], 0);
            int i = Track.segStart;
            // walk back to the first keyframe of the run that plays the same sequence
            int startTime = this.frameTimes[i];
            // Timing from the run's first keyframe keeps frames advancing across keyframes that
            // only move the sprite, instead of restarting the animation at each one.
            while (i != 0) {
                if (this.banks[i - 1] != this.banks[Track.segStart] || this.variants[i - 1] != this.variants[Track.segStart] || this.sequences[i - 1] != this.sequences[Track.segStart]) {
                    break;
                }
                startTime = this.frameTimes[--i];
            }
            // Each frame's span is subtracted until one covers what is left. With spans 100, 100,
            // 100 and 250 elapsed, this leaves 150, then 50, and frame 2 is chosen. A span equal
            // to the remainder still selects its frame.
            int elapsed = time - startTime;
            int total = 0;
            int frame = 0;
            while (true) {
                if (frame >= this.sprite.getFrameCount()) {
                    // past the last frame: wrap around the sequence length
                    int remainder = elapsed % total;
                    // By now elapsed has lost one full cycle and total is the cycle length, so
                    // this covers any number of cycles: 1000 elapsed leaves 700, 700 % 300 is 100,
                    // and frame 0 is chosen. This wrap happens whatever the keyframe's loop flag
                    // says.
                    for (int j = 0; j < this.sprite.getFrameCount(); ++j) {
                        if (this.sprite.frameSpans[j] >= remainder) {
                            this.sprite.seekFrame(j);
                            return;
                        }
                        remainder -= this.sprite.frameSpans[j];
                    }
                    this.sprite.seekFrame(0);
                    return;
                }
                if (this.sprite.frameSpans[frame] >= elapsed) {
                    this.sprite.seekFrame(frame);
                    return;
                }
                total += this.sprite.frameSpans[frame];
                elapsed -= this.sprite.frameSpans[frame];
                ++frame;
            }
        }
        else {
            this.active = false;
        }
    }
    
    public final void render(final Graphics graphics) {
        if (this.active) {
            this.sprite.paint(graphics);
        }
    }
}

/*
 * Fills a rectangle that moves and resizes along the layout's timeline with repeated copies of an
 * animated sprite frame. The constructor reads a keyframe table from the stream, makes sure each
 * referenced bank block is loaded, and primes the cursor from keyframe 0. Each update finds the
 * keyframe pair around the given time through SpriteBase's static keyIndex and nextIndex. It
 * blends the rectangle and pivot into the cursor and picks the sprite frame for the time elapsed.
 * draw then tiles that frame across the rectangle under a clip, so the cursor carries all state
 * from update to draw.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class AnimatedTileLayer
    extends SpriteBase
{
    /**
     * Holds the blended rectangle, pivot, bank and animation, plus the sprite whose frame draw
     * repeats.
     */
    private Cursor cursor = new Cursor();
    private int tileWidth;
    private int tileHeight;
    /**
     * Set by update when a frame was selected; draw paints nothing while it is false.
     */
    private boolean hasFrame;
    /**
     * Parallel per-keyframe arrays, all sized to the keyframe count read in the constructor;
     * startTimes is the table handed to locateKeyframe.
     */
    private int[] startTimes;
    private short[] originXs;
    private short[] originYs;
    private byte[] flags;
    private short[] widths;
    private short[] heights;
    private boolean[] active;
    private byte[] banks;
    private byte[] extraFlags;
    private byte[] animations;
    private boolean[] hidden;
    /**
     * Pivot values after dropping six low bits; draw uses their low ten bits as a fraction of one
     * cell.
     */
    private int[] pivotXs;
    private int[] pivotYs;

    public AnimatedTileLayer(Layout layout, DataInputStream stream)
    {
        super(layout, stream);
        short numFrames;
        try {
            numFrames = stream.readShort();
            startTimes = new int[numFrames];
            originXs = new short[numFrames];
            originYs = new short[numFrames];
            flags = new byte[numFrames];
            widths = new short[numFrames];
            heights = new short[numFrames];
            active = new boolean[numFrames];
            banks = new byte[numFrames];
            extraFlags = new byte[numFrames];
            animations = new byte[numFrames];
            hidden = new boolean[numFrames];
            pivotXs = new int[numFrames];
            pivotYs = new int[numFrames];
            int i = 0;
            while(i < numFrames)
            {
                // Each keyframe record is 30 bytes: an int start time, shorts for x and y, a flag
                // byte, shorts for width and height, five bytes (active, bank, extra flags,
                // animation, hidden), an int that is read and dropped, and two pivot ints.
                startTimes[i] = stream.readInt();
                originXs[i] = stream.readShort();
                originYs[i] = stream.readShort();
                flags[i] = stream.readByte();
                widths[i] = stream.readShort();
                heights[i] = stream.readShort();
                active[i] = stream.readByte() != 0;
                banks[i] = stream.readByte();
                extraFlags[i] = stream.readByte();
                animations[i] = stream.readByte();
                hidden[i] = stream.readByte() != 0;
                stream.readInt();
                // The arithmetic shift divides by 64 rounding toward negative infinity, so 65536
                // becomes 1024.
                pivotXs[i] = stream.readInt() >> 6;
                pivotYs[i] = stream.readInt() >> 6;
                i++;
            }
            hasFrame = false;
            int blockIndex = 0;
            // GameEngine.ensureBlock runs for every keyframe's bank before the cursor is set up
            // from keyframe 0. With zero keyframes, banks[0] throws, so at least one keyframe
            // is required.
            do {
                if(blockIndex >= numFrames) {
                    cursor.setBank(banks[0]);
                    cursor.resetVariant();
                    cursor.play(animations[0]);
                    cursor.sprite.computeBounds();
                    // computeBounds writes into the static AnimatedSprite.bounds array, so entries
                    // 4 and 5 are read straight after the call.
                    tileWidth = AnimatedSprite.bounds[4];
                    tileHeight = AnimatedSprite.bounds[5];
                    return;
                }
                GameEngine.ensureBlock(banks[blockIndex], 0);
                blockIndex++;
            } while(true);
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The rectangle is kept in the cursor.
     */
    protected final int getX()
    {
        return this.cursor.x;
    }

    protected final int getY()
    {
        return this.cursor.y;
    }

    protected final int getWidth()
    {
        return this.cursor.width;
    }

    protected final int getHeight()
    {
        return this.cursor.height;
    }

    public final void update(int time)
    {
        super.update(time);
        // While the layout is paused nothing is blended and draw is suppressed.
        if(!super.layout.playing)
        {
            this.hasFrame = false;
        }
        else
        {
            // locateKeyframe leaves its answer in static fields shared by all layers, so they hold
            // this layer's result only until the next locateKeyframe call by any layer.
            SpriteBase.locateKeyframe(time, this.startTimes);
            // With no keyframe found (-1) or an inactive one, the layer shows nothing.
            if(SpriteBase.keyIndex == -1 || !this.active[SpriteBase.keyIndex])
            {
                this.hasFrame = false;
            }
            else
            {
                int blend = SpriteBase.blendFactor(time, this.startTimes[SpriteBase.keyIndex], this.startTimes[SpriteBase.nextIndex]);
                // Sizes are shifted into 10-bit fixed point so lerpInt keeps fractional precision;
                // a width of 10 becomes 10240, and the result is shifted back, dropping the
                // fraction.
                int widthFrom = scaledX(this.flags[SpriteBase.keyIndex], this.widths[SpriteBase.keyIndex]) << 10;
                int heightFrom = scaledY(this.flags[SpriteBase.keyIndex], this.heights[SpriteBase.keyIndex]) << 10;
                int widthTo = scaledX(this.flags[SpriteBase.nextIndex], this.widths[SpriteBase.nextIndex]) << 10;
                int heightTo = scaledY(this.flags[SpriteBase.nextIndex], this.heights[SpriteBase.nextIndex]) << 10;
                this.cursor.width = GameEngine.lerpInt(widthFrom, widthTo, blend) >> 10;
                this.cursor.height = GameEngine.lerpInt(heightFrom, heightTo, blend) >> 10;
                // Each end is aligned with the size at its own keyframe, not the blended size,
                // then blended in the same fixed point.
                int xFrom = alignX(this.flags[SpriteBase.keyIndex], this.originXs[SpriteBase.keyIndex], widthFrom >> 10) << 10;
                int yFrom = alignY(this.flags[SpriteBase.keyIndex], this.originYs[SpriteBase.keyIndex], heightFrom >> 10) << 10;
                int xTo = alignX(this.flags[SpriteBase.nextIndex], this.originXs[SpriteBase.nextIndex], widthTo >> 10) << 10;
                int yTo = alignY(this.flags[SpriteBase.nextIndex], this.originYs[SpriteBase.nextIndex], heightTo >> 10) << 10;
                this.cursor.x = GameEngine.lerpInt(xFrom, xTo, blend) >> 10;
                this.cursor.y = GameEngine.lerpInt(yFrom, yTo, blend) >> 10;
                // Pivots are blended as stored, without the extra shift.
                this.cursor.pivotX = GameEngine.lerpInt(this.pivotXs[SpriteBase.keyIndex], this.pivotXs[SpriteBase.nextIndex], blend);
                this.cursor.pivotY = GameEngine.lerpInt(this.pivotYs[SpriteBase.keyIndex], this.pivotYs[SpriteBase.nextIndex], blend);
                // Bank and animation come from keyframe keyIndex alone; they are not blended and
                // are reapplied on every update.
                this.cursor.setBank(this.banks[SpriteBase.keyIndex]);
                this.cursor.resetVariant();
                this.cursor.play(this.animations[SpriteBase.keyIndex]);
                // Walk back to the first keyframe of the run that shares this keyframe's animation settings
                int key = SpriteBase.keyIndex;
                int runStart = this.startTimes[key];
                int current = key;
                while(current != 0) {
                    int previous = current - 1;
                    if(this.banks[previous] != this.banks[key]
                            || this.extraFlags[previous] != this.extraFlags[key]
                            || this.animations[previous] != this.animations[key]) {
                        break;
                    }
                    runStart = this.startTimes[previous];
                    --current;
                }
                // Example: keyframes at 0, 100 and 200 sharing bank, extra flags and animation,
                // with time 250, give runStart 0 and elapsed 250, so the animation runs on across
                // keyframes instead of restarting at each.
                int elapsed = time - runStart;
                int total = 0;
                int frameIndex = 0;
                int selected;
                // Each frame's duration is subtracted from elapsed until one is at least the time
                // left; with frameTimes {50, 50, 100} and elapsed 70, frame 0 fails, elapsed drops
                // to 20, and frame 1 is chosen. Equality stays on the current frame, so elapsed 50
                // selects frame 0.
                while(true) {
                    if(frameIndex >= this.cursor.sprite.frameCount()) {
                        // Past the last frame: wrap around the whole animation cycle
                        int remaining = elapsed % total;
                        for(int candidate = 0; candidate < this.cursor.sprite.frameCount(); candidate++) {
                            if(this.cursor.sprite.frameTimes[candidate] >= remaining) {
                                this.cursor.sprite.selectFrame(candidate);
                                this.hasFrame = true;
                                return;
                            }
                            remaining -= this.cursor.sprite.frameTimes[candidate];
                        }
                        selected = 0;
                        break;
                    }
                    if(this.cursor.sprite.frameTimes[frameIndex] >= elapsed) {
                        selected = frameIndex;
                        break;
                    }
                    total += this.cursor.sprite.frameTimes[frameIndex];
                    elapsed -= this.cursor.sprite.frameTimes[frameIndex];
                    ++frameIndex;
                }

                this.cursor.sprite.selectFrame(selected);
                this.hasFrame = true;
            }
        }
    }

    public final void draw(Graphics g)
    {
        if(this.hasFrame) {
            int baseX = super.layout.originX;
            int baseY = super.layout.originY;
            // A zero-sized rectangle draws nothing and leaves the clip untouched.
            if(cursor.width == 0) {
                return;
            }

            if(cursor.height == 0) {
                return;
            }

            // The frame's bounds are computed before the sprite's x and y are read, so the
            // offsets are measured from its position.
            cursor.sprite.computeBounds();
            int viewX = AnimatedSprite.bounds[0];
            int viewY = AnimatedSprite.bounds[1];
            int cellWidth = AnimatedSprite.bounds[4];
            int cellHeight = AnimatedSprite.bounds[5];
            int offsetX = viewX - cursor.sprite.x;
            int offsetY = viewY - cursor.sprite.y;
            // The low ten bits of each pivot act as a fraction of one cell, shifting the tile grid
            // within a cell.
            int fracX = cursor.pivotX & 1023;
            int fracY = cursor.pivotY & 1023;
            // The grid spans one extra cell on each side, so cells cut by the rectangle's edges
            // are still drawn; with x 0, width 40, cell width 16 and no shift or offset, left is
            // -16 and right 56, giving columns at -16, 0, 16, 32 and 48.
            int left = baseX + cursor.x + GameEngine.fixed10ToInt(fracX * cellWidth) - offsetX - cellWidth;
            int right = baseX + cursor.x + cursor.width + GameEngine.fixed10ToInt(fracX * cellWidth) - offsetX + cellWidth;
            int top = baseY + cursor.y + GameEngine.fixed10ToInt(fracY * cellHeight) - offsetY - cellHeight;
            int bottom = baseY + cursor.y + cursor.height + GameEngine.fixed10ToInt(fracY * cellHeight) - offsetY + cellHeight;
            // The clip confines the tiles to the layer rectangle in screen coordinates.
            g.setClip(baseX + cursor.x, baseY + cursor.y, cursor.width, cursor.height);
            // Tile the current frame over the clipped area
            int row = top;
            while(row < bottom) {
                int column = left;
                while(column < right) {
                    // The one sprite is moved for each copy, so after the loops it stays at the
                    // last cell.
                    cursor.sprite.setPosition(column, row);
                    cursor.sprite.draw(g);
                    column += cellWidth;
                }
                row += cellHeight;
            }

            // The full-screen clip is restored only when cursor.enabled is set; otherwise the
            // rectangle clip remains on g.
            if(cursor.enabled) {
                g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            }
        }
    }

    /**
     * Casting to the type parameter lets a checked exception leave without a throws clause, and
     * the return type lets callers write throw rethrow(...) so the compiler treats the path as
     * ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

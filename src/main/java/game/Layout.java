/*
 * Loads a timeline from a resource and drives its layers over it. The constructor reads size,
 * duration and a typed list of layers, each of which reads its own data from the same stream, then
 * updates all layers at frame 0. advance moves the frame, wrapping or clamping at the end of the
 * whole timeline or of the current sequence, whose bounds come from the first FrameTimeTable
 * layer. seekSequence jumps to a sequence start. Each change ends in updateLayers, which pushes
 * frame to every layer, and draw paints them in array order.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Layout
{
    /**
     * Screen offset added to layer positions; SequenceLayer copies its parent's offset into its
     * child.
     */
    public int originX;
    public int originY;
    /**
     * Set to true by the constructor; advance wraps when it is true and clamps otherwise.
     */
    private boolean looping;
    public int width;
    public int height;
    SpriteBase[] layers;
    int duration;
    int frame;
    /**
     * -1 plays the whole timeline; otherwise it names the sequence that advance keeps frame
     * inside.
     */
    private int sequenceIndex;
    /**
     * Layers read this in update; while it is false, the tiled, bounds and sequence layers show
     * nothing or pause their child.
     */
    boolean playing;
    private boolean finished;

    public Layout(int resourceId)
    {
        try {
            this.originX = 0;
            this.originY = 0;
            this.looping = true;
            this.frame = 0;
            this.sequenceIndex = -1;
            this.playing = true;
            this.finished = false;
            DataInputStream stream = null;
            try {
                try {
                    // Stream layout: short width, short height, int duration, short layer count,
                    // then per layer a type byte followed by that layer's own data, read in order,
                    // so each layer constructor must consume exactly its own bytes.
                    stream = GameEngine.openResource(resourceId);
                    this.width = stream.readShort();
                    this.height = stream.readShort();
                    this.duration = stream.readInt();
                    this.layers = new SpriteBase[stream.readShort()];
                    for (int i = 0; i < this.layers.length; i++) {
                        switch (stream.readByte()) {
                        case 0:
                            this.layers[i] = new StaticLayer(this, stream);
                            break;
                        case 1:
                            this.layers[i] = new AnimatedTileLayer(this, stream);
                            break;
                        case 2:
                            this.layers[i] = new SequenceLayer(this, stream);
                            break;
                        case 5:
                            this.layers[i] = new FrameTimeTable(this, stream);
                            break;
                        case 6:
                            this.layers[i] = new Bounds(this, stream);
                            break;
                        case 8:
                            this.layers[i] = new Sprite(this, stream);
                            break;
                        // Other type codes leave the slot null and consume no further bytes.
                        default:
                            break;
                        }
                    }
                    // Layers are updated once at frame 0 before the stream is closed.
                    this.updateLayers();
                } catch(IOException e) {
                    throw e;
                }
            } catch(Throwable e) {
                // On failure the stream is closed before the error is rethrown; the success path
                // closes it below.
                if(stream != null) {
                    try {
                        stream.close();
                    } catch(IOException ignored) {
                    }
                }
                throw e;
            }
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException ignored) {
                }
            }
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private int getSequenceStart(int sequence)
    {
        // Only the first FrameTimeTable counts: sequence 0 starts at 0, sequence n at table time
        // n-1, and without a table every sequence starts at 0.
        for(int i = 0; i < this.layers.length; ++i) {
            if (this.layers[i] instanceof FrameTimeTable) {
                FrameTimeTable table = (FrameTimeTable) this.layers[i];
                if (sequence > 0) {
                    return table.getTime(sequence - 1);
                }
                return 0;
            }
        }
        return 0;
    }

    public final Bounds getPlacedLayer(int index)
    {
        // A layer that is not a Bounds gives null; an index outside layers throws
        // ArrayIndexOutOfBoundsException.
        if(this.layers[index] instanceof Bounds)
        {
            return (Bounds)this.layers[index];
        }
        return null;
    }

    public final void updateLayers()
    {
        int i = 0;
        while(i < this.layers.length) {
            // All updated flags are cleared in a first pass before any layer's update runs with
            // the current frame.
            this.layers[i].updated = false;
            ++i;
        }
        i = 0;
        while(i < this.layers.length) {
            this.layers[i].update(this.frame);
            ++i;
        }
    }

    public final void seekSequence(int index)
    {
        if(index < 0)
        {
            // A negative index returns to whole-timeline play without moving frame or updating
            // layers.
            this.sequenceIndex = -1;
        }
        else {
            int sequenceCount;
            int i = 0;
            do {
                if (i < this.layers.length) {
                    if (!(this.layers[i] instanceof FrameTimeTable)) {
                        ++i;
                        continue;
                    }
                    // A table with n times defines n + 1 sequences; without a table only sequence
                    // 0 exists.
                    sequenceCount = ((FrameTimeTable) this.layers[i]).times.length + 1;
                    break;
                } else {
                    sequenceCount = 1;
                    break;
                }
            }
            while (true);
            // An index at or past the count is ignored, leaving all state unchanged.
            if(index < sequenceCount) {
                this.sequenceIndex = index;
                this.frame = this.getSequenceStart(index);
                this.updateLayers();
            }
        }
    }

    public final void setPlaying(boolean value)
    {
        if(this.playing != value)
        {
            this.playing = value;
            this.updateLayers();
        }
    }

    public final boolean advance(int delta)
    {
        // finished reports only whether this call reached an end.
        this.finished = false;
        this.frame += delta;
        if(this.sequenceIndex >= 0)
        {
            int end;
            int i = 0;
            do
            {
                if(i < this.layers.length)
                {
                    if(!(this.layers[i] instanceof FrameTimeTable)) {
                        ++i;
                        continue;
                    }
                    // The sequence ends at the table time for its index, or at the duration past
                    // the table's end or without a table.
                    end = ((FrameTimeTable)this.layers[i]).getTime(this.sequenceIndex);
                    break;
                }
                end = this.duration;
                break;
            }
            while(true);

            if(this.frame >= end) {
                if (this.looping) {
                    int start = this.getSequenceStart(this.sequenceIndex);
                    int span = end - start;
                    // Example: start 100, end 250 and frame 300 give span 150 and frame 100 + 200
                    // % 150 = 150; a zero span pins frame to start.
                    this.frame = start + (span == 0 ? 0 : (this.frame - start) % span);
                } else {
                    // Without looping the frame stops on the last frame before the end.
                    this.frame = end - 1;
                }
                this.finished = true;
            }
        }
        else if(this.frame >= this.duration)
        {
            if(this.looping)
            {
                // Example: duration 400 and frame 430 wrap to 30; any larger overshoot wraps by
                // whole durations.
                this.frame %= this.duration;
            }
            else
            {
                this.frame = this.duration - 1;
            }

            this.finished = true;
        }

        this.updateLayers();
        return this.finished;
    }

    public final void draw(Graphics g)
    {
        for(int i = 0; i < this.layers.length; ++i) {
            // Later layers paint over earlier ones.
            this.layers[i].draw(g);
        }
    }

    /**
     * Leaves every field at its default, with layers null.
     */
    public Layout()
    {
    }

    public static String replace(String text, String target, String replacement)
    {
        // A null replacement deletes each occurrence.
        if(replacement == null)
        {
            replacement = "";
        }

        int index;
        // After each substitution the rebuilt text is searched again from its start, so
        // replace("a-b-c", "-", "+") gives "a+b+c".
        while((index = text.indexOf(target)) != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement)
                    .append(text.substring(index + target.length())).toString();
        }
        return text;
    }

    public static boolean parseBoolean(String value)
    {
        // Only the exact strings "true" and "1" count; case matters and null gives false.
        if(!"true".equals(value))
        {
            if(!"1".equals(value))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else {
            return true;
        }
    }

    public static String[] splitLines(String text)
    {
        Vector lines = new Vector();
        int start = 0;
        // Splits on line feed (character 10); "a\nb\n" yields {"a", "b", ""}, text with no line
        // feed yields one element, and carriage returns stay in the pieces.
        while(text.indexOf(10, start) != -1) {
            lines.addElement(text.substring(start, text.indexOf(10, start)));
            start = text.indexOf(10, start) + 1;
        }

        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Casting to the type parameter lets a checked exception leave the constructor without a
     * throws clause, and the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

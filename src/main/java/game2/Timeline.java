/*
 * Loads tracks from a resource stream and drives them from one shared time position. advance steps
 * the position, wraps or clamps it, and updates every track, and draw renders the non-null tracks.
 * Playback spans the whole length or, after seekTo, one segment whose bounds the tracks supply.
 * setPosition, seekTo and setEnabled push their change to the tracks at once.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Timeline {
    int resourceId;
    Track[] tracks;
    int totalLength;
    private int position;
    public int offsetX;
    public int offsetY;
    public boolean looping;
    public boolean reversed;
    private int currentSegment;
    boolean enabled;
    boolean finished;

    public Timeline(int resourceIndex) throws IOException {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = true;
        this.reversed = false;
        this.currentSegment = -1;
        this.enabled = true;
        this.finished = false;
        // The index is offset by a fixed base to form the resource id. The header then gives the
        // offsets, total length and track count.
        this.resourceId = resourceIndex + 50332311;
        DataInputStream stream = Engine.openStream(this.resourceId);
        this.offsetX = stream.readShort();
        this.offsetY = stream.readShort();
        this.totalLength = stream.readInt();
        this.position = this.reversed ? this.totalLength : 0;
        this.tracks = new Track[stream.readShort()];
        for (int i = 0; i < this.tracks.length; i++) {
            byte type = stream.readByte();
            // Tracks read their own data from the shared stream in order. Type 2 falls through to
            // the break, and types 3, 4 and 7 and unknown types leave the slot null.
            switch (type) {
                case 0:
                    this.tracks[i] = new AnimationTrack(this, stream);
                    break;
                case 1:
                    this.tracks[i] = new SpriteTrack(this, stream);
                    break;
                case 2:
                    this.tracks[i] = new SpriteLayer(this, stream);
                case 3:
                case 4:
                case 7:
                default:
                    break;
                case 5:
                    this.tracks[i] = new IntTable(this, stream);
                    break;
                case 6:
                    this.tracks[i] = new PositionTrack(this, stream);
                    break;
                case 8:
                    this.tracks[i] = new GradientBar(this, stream);
                    break;
            }
        }
        applyPosition();
    }

    /**
     * Returns whether the position wrapped or was clamped. In non-looping playback the same event
     * sets finished.
     */
    public final boolean advance(int delta) {
        boolean wrapped = false;
        this.position = this.reversed ? this.position - delta : this.position + delta;
        // Whole-timeline mode uses the range 0 to totalLength. With length 1000, 950 plus 100
        // gives 1050, which wraps to 50; reversed, 30 minus 100 gives -70, which wraps to 930.
        // Landing exactly on an end does not wrap.
        if (this.currentSegment < 0) {
            if (this.reversed) {
                if (this.position < 0) {
                    if (this.looping) {
                        this.position = this.totalLength - (-(this.position) % this.totalLength);
                    } else {
                        this.position = 0;
                    }
                    wrapped = true;
                }
            } else if (this.position > this.totalLength) {
                if (this.looping) {
                    this.position %= this.totalLength;
                } else {
                    this.position = this.totalLength;
                }
                wrapped = true;
            }
        } else if (this.reversed) {
            final int startOf = this.startOf(this.currentSegment);
            if (this.position < startOf) {
                if (this.looping) {
                    final int end = this.endOf(this.currentSegment);
                    this.position = end - (startOf - this.position) % (end - startOf);
                } else {
                    this.position = startOf;
                }
                wrapped = true;
            }
        } else {
            // Segment mode wraps inside the segment. With bounds 200 and 500, 480 plus 50 gives
            // 530, which becomes 200 + 330 % 300 = 230.
            final int endOf = this.endOf(this.currentSegment);
            if (this.position > endOf) {
                if (this.looping) {
                    final int start = this.startOf(this.currentSegment);
                    this.position = start + (this.position - start) % (endOf - start);
                } else {
                    this.position = endOf;
                }
                wrapped = true;
            }
        }
        for (int i = 0; i < this.tracks.length; ++i) {
            this.tracks[i].update(this.position);
        }
        this.finished = (!this.looping && wrapped);
        return wrapped;
    }

    public final void draw(final Graphics graphics) {
        for (int i = 0; i < this.tracks.length; ++i) {
            if (this.tracks[i] != null) {
                this.tracks[i].render(graphics);
            }
        }
    }

    /**
     * Segments are contiguous: each one starts where the previous one ends.
     */
    private int startOf(final int segment) {
        if (segment > 0) {
            return this.endOf(segment - 1);
        }
        return 0;
    }

    /**
     * Uses the first positive value any track reports for the segment. If none is positive, the
     * last track's value is kept, or 0 when there are no tracks.
     */
    private int endOf(final int segment) {
        int end = 0;
        for (int i = 0; i < this.tracks.length; ++i) {
            end = this.tracks[i].valueAt(segment);
            if (end > 0) {
                break;
            }
        }
        return end;
    }

    public final void seekTo(final int segment) {
        // A negative segment returns to whole-timeline mode without moving the position or
        // refreshing the tracks.
        if (segment < 0) {
            this.currentSegment = -1;
            return;
        }
        int segmentCount = 0;
        // The count comes from the first track that reports a positive one. An out-of-range
        // segment, or no track with a count, leaves the state unchanged.
        for (int i = 0; i < this.tracks.length && (segmentCount = this.tracks[i].getSegmentCount()) <= 0; ++i) {}
        if (segment < segmentCount) {
            this.currentSegment = segment;
            this.position = (this.reversed ? this.endOf(segment) : this.startOf(segment));
            applyPosition();
        }
    }

    public final void setPosition(final int time) {
        this.position = Math.min(time, this.totalLength);
        applyPosition();
    }

    public final void setEnabled(final boolean enabled) {
        // Tracks check the enabled flag in their own update, so refreshing them only on a change
        // is enough.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            applyPosition();
        }
    }

    private void applyPosition() {
        for (int i = 0; i < this.tracks.length; ++i) {
            this.tracks[i].update(this.position);
        }
    }
    
    /**
     * Leaves every field at its Java default, so tracks is null and looping is false.
     */
    public Timeline() {
    }

    public static byte[] readBytes(final DataInputStream dataInputStream, final int length) throws IOException {
        final byte[] array = new byte[length];
        dataInputStream.readFully(array);
        return array;
    }
}

/*
 * Reads per-keyframe records and, on each update, stores the blended origin and size in
 * package-visible fields for other code to read.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Timeline track that interpolates a position and a size between keyframes.
 */
public final class PositionTrack extends Track {
    private int[] times;
    private short[] xs, ys;
    private byte[] layers;
    private short[] widths, heights;
    private boolean[] visible;
    int originX, originY, sizeW, sizeH;

    /**
     * Each record is 15 bytes: an int time, short x and y, a layer byte, short width and height, a
     * visibility byte, and one byte that is skipped.
     */
    public PositionTrack(Timeline timeline, DataInputStream stream) throws IOException {
        super(timeline, stream);
        int count = stream.readShort();
        this.times = new int[count];
        this.xs = new short[count];
        this.ys = new short[count];
        this.layers = new byte[count];
        this.widths = new short[count];
        this.heights = new short[count];
        this.visible = new boolean[count];
        for (int i = 0; i < count; i++) {
            this.times[i] = stream.readInt();
            this.xs[i] = stream.readShort();
            this.ys[i] = stream.readShort();
            this.layers[i] = stream.readByte();
            this.widths[i] = stream.readShort();
            this.heights[i] = stream.readShort();
            this.visible[i] = stream.readByte() != 0;
            stream.readByte();
        }
    }

    public final void update(int timeMs) {
        // Unlike the animation track, a disabled timeline or a time outside every keyframe leaves
        // the last computed origin and size untouched.
        if (!super.owner.enabled) return;
        findSegment(timeMs, this.times);
        if (segStart != -1) {
            int t = interpolate(timeMs, this.times[segStart], this.times[segEnd]);
            int x0 = this.xs[segStart] << 10, y0 = this.ys[segStart] << 10;
            int x1 = this.xs[segEnd] << 10, y1 = this.ys[segEnd] << 10;
            // The origin gets the timeline offset added. Width and height are blended in the same
            // 10-bit fixed point but are not offset.
            this.originX = super.owner.offsetX + (Engine.lerp(x0, x1, t) >> 10);
            this.originY = super.owner.offsetY + (Engine.lerp(y0, y1, t) >> 10);
            int w0 = this.widths[segStart] << 10, h0 = this.heights[segStart] << 10;
            int w1 = this.widths[segEnd] << 10, h1 = this.heights[segEnd] << 10;
            this.sizeW = Engine.lerp(w0, w1, t) >> 10;
            this.sizeH = Engine.lerp(h0, h1, t) >> 10;
        }
    }
}

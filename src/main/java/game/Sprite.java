/*
 * Draws a rectangle filled with a vertical gradient whose size, position and top and bottom
 * colours are animated by keyframes. The constructor reads the keyframe tables from the stream
 * after SpriteBase has read its own part. update uses the inherited locateKeyframe and blendFactor
 * to choose the frames keyIndex and nextIndex and a weight t out of 1024, then blends each value
 * between the two frames. draw paints the result offset by the layout origin, so update must run
 * before draw for the current time.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite extends SpriteBase {
   private int originX;
   private int originY;
   private int width;
   private int height;
   /**
    * Set by update and read by draw; a missing or disabled keyframe, or a paused layout, leaves it
    * false.
    */
   private boolean visible;
   /**
    * Blended colour channels in the range 0 to 255, since the keyframe values come from unsigned
    * bytes.
    */
   private int topRed;
   private int topGreen;
   private int topBlue;
   private int bottomRed;
   private int bottomGreen;
   private int bottomBlue;
   /**
    * Keyframe times, passed to locateKeyframe and used as the two end points of blendFactor.
    */
   private int[] frameTimes;
   private short[] originXs;
   private short[] originYs;
   private byte[] flags;
   private short[] widths;
   private short[] heights;
   private boolean[] enabled;
   private short[] topReds;
   private short[] topGreens;
   private short[] topBlues;
   private short[] bottomReds;
   private short[] bottomGreens;
   private short[] bottomBlues;

   /**
    * Each keyframe record takes 21 bytes in this order: int time, short x, short y, byte flags,
    * one ignored byte, short width, short height, byte enabled, and six unsigned colour bytes. Any
    * failure, including IOException or a negative count, is thrown on unchecked through rethrow.
    */
   public Sprite(Layout layout, DataInputStream stream) {
      super(layout, stream);

      short count;
      try {
         count = stream.readShort();
         this.frameTimes = new int[count];
         this.originXs = new short[count];
         this.originYs = new short[count];
         this.flags = new byte[count];
         this.widths = new short[count];
         this.heights = new short[count];
         this.enabled = new boolean[count];
         this.topReds = new short[count];
         this.topGreens = new short[count];
         this.topBlues = new short[count];
         this.bottomReds = new short[count];
         this.bottomGreens = new short[count];
         this.bottomBlues = new short[count];

         for(int i = 0; i < count; ++i) {
            this.frameTimes[i] = stream.readInt();
            this.originXs[i] = stream.readShort();
            this.originYs[i] = stream.readShort();
            this.flags[i] = stream.readByte();
            // This byte is read only to keep the following fields aligned.
            stream.readByte();
            this.widths[i] = stream.readShort();
            this.heights[i] = stream.readShort();
            this.enabled[i] = stream.readByte() != 0;
            this.topReds[i] = (short)stream.readUnsignedByte();
            this.topGreens[i] = (short)stream.readUnsignedByte();
            this.topBlues[i] = (short)stream.readUnsignedByte();
            this.bottomReds[i] = (short)stream.readUnsignedByte();
            this.bottomGreens[i] = (short)stream.readUnsignedByte();
            this.bottomBlues[i] = (short)stream.readUnsignedByte();
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   protected final int getOriginX() {
      return this.originX;
   }

   protected final int getOriginY() {
      return this.originY;
   }

   protected final int getWidth() {
      return this.width;
   }

   protected final int getHeight() {
      return this.height;
   }

   public final void update(int time) {
      super.update(time);
      // A paused layout hides the sprite without advancing its frames.
      if(!super.layout.playing) {
         this.visible = false;
      } else {
         locateKeyframe(time, this.frameTimes);
         if(keyIndex != -1 && this.enabled[keyIndex]) {
            // t is the weight of nextIndex out of 1024, so 1024 - t is the weight of keyIndex.
            int t = blendFactor(time, this.frameTimes[keyIndex], this.frameTimes[nextIndex]);
            // Values are shifted left 10 bits so lerpInt works in fixed point with a 10-bit
            // fraction, and the results are shifted back.
            int widthStart = scaledX(this.flags[keyIndex], this.widths[keyIndex]) << 10;
            int heightStart = scaledY(this.flags[keyIndex], this.heights[keyIndex]) << 10;
            int widthEnd = scaledX(this.flags[nextIndex], this.widths[nextIndex]) << 10;
            int heightEnd = scaledY(this.flags[nextIndex], this.heights[nextIndex]) << 10;
            this.width = GameEngine.lerpInt(widthStart, widthEnd, t) >> 10;
            this.height = GameEngine.lerpInt(heightStart, heightEnd, t) >> 10;
            // Positions depend on the size of the same frame, so sizes are computed
            // first.
            int xStart = alignX(this.flags[keyIndex], this.originXs[keyIndex], widthStart >> 10) << 10;
            int yStart = alignY(this.flags[keyIndex], this.originYs[keyIndex], heightStart >> 10) << 10;
            int xEnd = alignX(this.flags[nextIndex], this.originXs[nextIndex], widthEnd >> 10) << 10;
            int yEnd = alignY(this.flags[nextIndex], this.originYs[nextIndex], heightEnd >> 10) << 10;
            this.originX = GameEngine.lerpInt(xStart, xEnd, t) >> 10;
            this.originY = GameEngine.lerpInt(yStart, yEnd, t) >> 10;
            // Example: with t = 512 and top red values 0 and 200, this gives (512*0 + 512*200) >>
            // 10 = 100.
            this.topRed = ((1024 - t) * this.topReds[keyIndex] + t * this.topReds[nextIndex]) >> 10;
            this.topGreen = ((1024 - t) * this.topGreens[keyIndex] + t * this.topGreens[nextIndex]) >> 10;
            this.topBlue = ((1024 - t) * this.topBlues[keyIndex] + t * this.topBlues[nextIndex]) >> 10;
            this.bottomRed = ((1024 - t) * this.bottomReds[keyIndex] + t * this.bottomReds[nextIndex]) >> 10;
            this.bottomGreen = ((1024 - t) * this.bottomGreens[keyIndex] + t * this.bottomGreens[nextIndex]) >> 10;
            this.bottomBlue = ((1024 - t) * this.bottomBlues[keyIndex] + t * this.bottomBlues[nextIndex]) >> 10;
            this.visible = true;
         } else {
            this.visible = false;
         }
      }
   }

   public final void draw(Graphics g) {
      if(this.visible) {
         // Position is the interpolated origin plus the layout origin.
         GameEngine.fillGradientRect(g, this.originX + super.layout.originX, this.originY + super.layout.originY, this.width, this.height, this.topRed, this.topGreen, this.topBlue, this.bottomRed, this.bottomGreen, this.bottomBlue);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast is erased at run time, so the original throwable is thrown unchanged;
      // the return type lets callers write "throw rethrow(...)".
      throw (T) thrown;
   }
}

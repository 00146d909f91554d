package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A keyframed gradient rectangle; each frame stores position, size, flags and six colour channels,
 * blended between the current pair of frames.
 */
public final class Sprite extends SpriteBase {
   private int originX;
   private int originY;
   private int width;
   private int height;
   private boolean visible;
   private int tintR;
   private int tintG;
   private int tintB;
   private int tintA;
   private int tintC;
   private int tintD;
   private int[] frameTimes;
   private short[] sourceX;
   private short[] sourceY;
   private byte[] flags;
   private short[] targetX;
   private short[] targetY;
   private boolean[] enabledFlags;
   private short[] edgeA;
   private short[] edgeB;
   private short[] edgeC;
   private short[] edgeD;
   private short[] edgeE;
   private short[] edgeF;

   public Sprite(Layout layout, DataInputStream stream) {
      super(layout, stream);

      short count;
      try {
         // The frame count comes first; each record is 22 bytes with one padding byte after the
         // flags.
         count = stream.readShort();
         this.frameTimes = new int[count];
         this.sourceX = new short[count];
         this.sourceY = new short[count];
         this.flags = new byte[count];
         this.targetX = new short[count];
         this.targetY = new short[count];
         this.enabledFlags = new boolean[count];
         this.edgeA = new short[count];
         this.edgeB = new short[count];
         this.edgeC = new short[count];
         this.edgeD = new short[count];
         this.edgeE = new short[count];
         this.edgeF = new short[count];

         for(int i = 0; i < count; ++i) {
            this.frameTimes[i] = stream.readInt();
            this.sourceX[i] = stream.readShort();
            this.sourceY[i] = stream.readShort();
            this.flags[i] = stream.readByte();
            stream.readByte();
            this.targetX[i] = stream.readShort();
            this.targetY[i] = stream.readShort();
            this.enabledFlags[i] = stream.readByte() != 0;
            // Colour channels are read unsigned, giving 0 to 255.
            this.edgeA[i] = (short)stream.readUnsignedByte();
            this.edgeB[i] = (short)stream.readUnsignedByte();
            this.edgeC[i] = (short)stream.readUnsignedByte();
            this.edgeD[i] = (short)stream.readUnsignedByte();
            this.edgeE[i] = (short)stream.readUnsignedByte();
            this.edgeF[i] = (short)stream.readUnsignedByte();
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

   public final void update(int deltaTime) {
      super.update(deltaTime);
      // A hidden placement hides the sprite without advancing its frames.
      if(!super.layout.playing) {
         this.visible = false;
      } else {
         locateKeyframe(deltaTime, this.frameTimes);
         if(keyIndex != -1 && this.enabledFlags[keyIndex]) {
            // t is a 10-bit fraction from 0 to 1024 between the start and end frames.
            int t = blendFactor(deltaTime, this.frameTimes[keyIndex], this.frameTimes[nextIndex]);
            // Sizes are shifted to 10-bit fixed point for interpolation and shifted back
            // afterwards.
            int targetWidthStart = scaledX(this.flags[keyIndex], this.targetX[keyIndex]) << 10;
            int targetHeightStart = scaledY(this.flags[keyIndex], this.targetY[keyIndex]) << 10;
            int targetWidthEnd = scaledX(this.flags[nextIndex], this.targetX[nextIndex]) << 10;
            int targetHeightEnd = scaledY(this.flags[nextIndex], this.targetY[nextIndex]) << 10;
            this.width = GameEngine.lerpInt(targetWidthStart, targetWidthEnd, t) >> 10;
            this.height = GameEngine.lerpInt(targetHeightStart, targetHeightEnd, t) >> 10;
            // Source positions depend on the target size of the same frame, so sizes are computed
            // first.
            int sourceWidthStart = alignX(this.flags[keyIndex], this.sourceX[keyIndex], targetWidthStart >> 10) << 10;
            int sourceHeightStart = alignY(this.flags[keyIndex], this.sourceY[keyIndex], targetHeightStart >> 10) << 10;
            int sourceWidthEnd = alignX(this.flags[nextIndex], this.sourceX[nextIndex], targetWidthEnd >> 10) << 10;
            int sourceHeightEnd = alignY(this.flags[nextIndex], this.sourceY[nextIndex], targetHeightEnd >> 10) << 10;
            this.originX = GameEngine.lerpInt(sourceWidthStart, sourceWidthEnd, t) >> 10;
            this.originY = GameEngine.lerpInt(sourceHeightStart, sourceHeightEnd, t) >> 10;
            // Channel blend, e.g. with t = 512, 100 and 200 give (512*100 + 512*200) >> 10 = 150.
            this.tintR = ((1024 - t) * this.edgeA[keyIndex] + t * this.edgeA[nextIndex]) >> 10;
            this.tintG = ((1024 - t) * this.edgeB[keyIndex] + t * this.edgeB[nextIndex]) >> 10;
            this.tintB = ((1024 - t) * this.edgeC[keyIndex] + t * this.edgeC[nextIndex]) >> 10;
            this.tintA = ((1024 - t) * this.edgeD[keyIndex] + t * this.edgeD[nextIndex]) >> 10;
            this.tintC = ((1024 - t) * this.edgeE[keyIndex] + t * this.edgeE[nextIndex]) >> 10;
            this.tintD = ((1024 - t) * this.edgeF[keyIndex] + t * this.edgeF[nextIndex]) >> 10;
            this.visible = true;
         } else {
            this.visible = false;
         }
      }
   }

   public final void draw(Graphics g) {
      if(this.visible) {
         // Position is the interpolated origin plus the placement offset.
         GameEngine.fillGradientRect(g, this.originX + super.layout.originX, this.originY + super.layout.originY, this.width, this.height, this.tintR, this.tintG, this.tintB, this.tintA, this.tintC, this.tintD);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

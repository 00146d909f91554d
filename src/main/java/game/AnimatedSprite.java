package game;

import javax.microedition.lcdui.Graphics;

/**
 * An animation instance. It plays one animation of a bank that GameEngine.ensureBlock has loaded:
 * an animation is a list of frames with durations, a frame a list of parts with offsets, and a
 * part a list of modules with offsets. Modules below 935 are images; the others are drawn by
 * GameEngine.dispatchCommand or filled with their colour. Transform flags: 2 mirrors x, 1 mirrors
 * y and 4 swaps the axes after the mirrors, the same values as the MIDP Sprite transforms.
 */
public final class AnimatedSprite
{
   /** Filled by computeBounds: left, top, right, bottom, width and height. */
   public static int[] bounds = new int[6];
   /** The Graphics of the draw in progress, for the callbacks that draw through dispatchCommand. */
   static Graphics screen;
   int x;
   int y;
   /** The bank, the first index of the tables. */
   int bank;
   /** The variant: the block of the bank whose module map applies. */
   int variant;
   /** The durations of the current animation's frames. */
   int[] frameTimes;
   private int animation;
   private int frames;
   /**
    * The sum of all frame durations: position runs from 0 to this value.
    */
   private int cycleLength;
   private boolean looping;
   private int flags;
   private int direction;
   private int frameIndex;
   private int position;
   /**
    * prevMarker is where the current frame begins in the play direction and marker where it ends;
    * going backward, marker is the smaller of the two.
    */
   private int prevMarker;
   private int marker;

   public AnimatedSprite() {
   }

   public AnimatedSprite(int bank, int variant) {
      this.bank = bank;
      this.variant = variant;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setVariant(int variant) {
      this.variant = variant;
   }

   public final void setAnimation(int animation) {
      this.start(animation, this.looping, this.flags);
   }

   public final void setAnimation(int animation, boolean loop) {
      this.start(animation, loop, this.flags);
   }

   /**
    * Selects an animation of the bank and puts it at its first frame, playing forward.
    */
   public final void start(int animation, boolean loop, int flags) {
      this.animation = animation;
      this.frameTimes = GameEngine.cellMasks[this.bank][animation];
      this.frames = this.frameTimes.length;
      this.cycleLength = 0;
      for(int i = 0; i < this.frames; ++i) {
         this.cycleLength += this.frameTimes[i];
      }
      this.looping = loop;
      this.flags = flags;
      // Forward from position 0, at frame 0.
      this.begin(1);
   }

   public final int frameCount() {
      return this.frames;
   }

   /**
    * Moves the play position by delta in the current direction. Returns true only when an
    * animation that does not loop reaches its last frame.
    */
   public final boolean update(int delta) {
      // A finished animation that does not loop stays put, and a zero step changes nothing.
      if(this.atEnd() || delta == 0) {
         return false;
      }
      this.position += this.direction * delta;
      // A large delta can cross several frames, so the loop runs until the position lies inside
      // the current frame again.
      while(this.direction > 0 && this.position >= this.marker || this.direction < 0 && this.position <= this.marker) {
         if(this.frameIndex == (this.direction > 0 ? this.frames - 1 : 0)) {
            if(this.looping) {
               // One whole cycle is taken off, so the rest carries into the next pass.
               this.position -= this.direction * this.cycleLength;
               // Example: frames of 100 and 200, forward at 350: the wrap leaves 50 and the cursor
               // back on frame 0.
               this.resetCursor(this.direction);
               continue;
            }
            // Pinned to the end so that atEnd holds and further updates do nothing.
            this.position = this.direction > 0 ? this.cycleLength : 0;
            return true;
         }
         this.frameIndex += this.direction;
         this.prevMarker = this.marker;
         this.marker += this.direction * this.frameTimes[this.frameIndex];
      }
      return false;
   }

   /** Back to the start of the current animation; with none chosen yet (GameEngine's sprites rewind first), nothing. */
   public final void rewind() {
      if(this.frameTimes != null) {
         // Restarts in the current direction, so a sprite played backward goes back to its last
         // frame.
         this.begin(this.direction);
      }
   }

   /**
    * Turns the play direction around where the animation stands.
    */
   public final void reverse() {
      // The frame stays the same; its two edges trade roles, since the frame now ends where it
      // began.
      int marker = this.prevMarker;
      this.prevMarker = this.marker;
      this.marker = marker;
      this.direction = -this.direction;
   }

   public final boolean isForward() {
      return this.direction > 0;
   }

   /**
    * Restarts and then advances by the durations of the frames before the one asked for.
    */
   public final void selectFrame(int frame) {
      this.begin(this.direction);
      int skip = 0;
      int first = this.direction > 0 ? 0 : this.frames - 1;
      // Going forward this sums the frames before frame; going backward, those after it. Example
      // forward with durations 100, 50 and 80: frame 2 skips 150.
      for(int i = 0; i < this.direction * (frame - first); ++i) {
         skip += this.frameTimes[this.direction * (i - first)];
      }
      this.update(skip);
   }

   public final void draw(Graphics g) {
      screen = g;
      this.render(0);
      screen = null;
   }

   public final void draw(Graphics g, int dx, int dy) {
      // The offset applies to this draw only and is taken off again.
      this.x += dx;
      this.y += dy;
      this.draw(g);
      this.x -= dx;
      this.y -= dy;
   }

   /**
    * Fills bounds with the rectangle the current frame covers, and hands the position of each
    * module that is no image to GameEngine.dispatchCommand as command 2.
    */
   public final void computeBounds() {
      // Start values so the first module sets every edge; a frame with no modules leaves them as
      // they are.
      bounds[0] = Integer.MAX_VALUE;
      bounds[1] = Integer.MAX_VALUE;
      bounds[2] = Integer.MIN_VALUE;
      bounds[3] = Integer.MIN_VALUE;
      this.render(2);
      bounds[4] = bounds[2] - bounds[0];
      bounds[5] = bounds[3] - bounds[1];
   }

   private boolean atEnd() {
      return !this.looping && this.frameIndex == (this.direction > 0 ? this.frames - 1 : 0) && this.position == this.marker;
   }

   private void begin(int direction) {
      this.resetCursor(direction);
      this.position = this.prevMarker;
      this.direction = direction;
   }

   // Puts the cursor on the first frame going forward, or on the last going backward.
   private void resetCursor(int direction) {
      if(direction == 1) {
         this.frameIndex = 0;
         this.prevMarker = 0;
         this.marker = this.frameTimes[0];
      } else {
         this.frameIndex = this.frames - 1;
         this.prevMarker = this.cycleLength;
         this.marker = this.cycleLength - this.frameTimes[this.frames - 1];
      }
   }

   // Mode 0 draws the current frame, mode 2 measures it.
   private void render(int mode) {
      int bank = this.bank;
      int frame = GameEngine.cellTable[bank][this.animation][this.frameIndex];
      int map = GameEngine.blockFlags[bank][this.variant];
      // Parts and modules are walked from last to first, so the first listed one is drawn last and
      // ends on top.
      for(int p = GameEngine.bindingKindsB[bank][frame] - 1; p >= 0; --p) {
         int part = GameEngine.bindingPairsB[bank][frame][p];
         int partOffset = GameEngine.bindingMasksB[bank][frame][p];
         for(int m = GameEngine.bindingKinds[bank][part] - 1; m >= 0; --m) {
            int module = GameEngine.blockTable[bank][part][m];
            int moduleOffset = GameEngine.blockRows[bank][part][m];
            // Offsets pack x in the high half and y in the low half.
            int px = (partOffset >> 16) + (moduleOffset >> 16);
            // The cast and the arithmetic shift keep the signs: 0xFFFE0003 gives x -2 and y 3.
            int py = (short)partOffset + (short)moduleOffset;
            if(map != -1) {
               // The variant's map swaps a module for another one, moved by an offset.
               short[] keys = GameEngine.groupTable[map];
               // The search needs each map's keys sorted ascending; a module not found keeps its
               // own image and place.
               int low = 0;
               int high = keys.length - 1;
               while(low <= high) {
                  int mid = (low + high) >> 1;
                  if(keys[mid] < module) {
                     low = mid + 1;
                  } else if(keys[mid] > module) {
                     high = mid - 1;
                  } else {
                     module = GameEngine.groupLinks[map][mid];
                     px += GameEngine.groupTargets[map][mid];
                     py += GameEngine.groupWeights[map][mid];
                     break;
                  }
               }
            }
            // The module's width comes in the high half and its height in the low half.
            int size = GameEngine.packedPosition(module);
            int width = size >>> 16;
            int height = size & 0xFFFF;
            if((this.flags & 2) != 0) {
               // Mirroring about the sprite's origin also flips which edge is the left one: a
               // module over 3 to 13 ends up over -13 to -3.
               px = -(px + width);
            }
            if((this.flags & 1) != 0) {
               py = -(py + height);
            }
            if((this.flags & 4) != 0) {
               // The swap comes after both mirrors, as the transform flags define.
               int swap = px;
               px = py;
               py = swap;
               swap = width;
               width = height;
               height = swap;
            }
            px += this.x;
            py += this.y;
            if(mode == 0) {
               if(GameEngine.isItem(module)) {
                  GameEngine image = GameEngine.getSprite(module, false);
                  if(image != null) {
                     // The image's own transform is combined with the sprite's, so a mirrored
                     // sprite also mirrors its images.
                     image.drawSpriteAnchored(screen, px, py, combine(GameEngine.getItemLayer(module), this.flags));
                  }
               } else if(!GameEngine.dispatchCommand(0, module, px, py)) {
                  // Modules that dispatchCommand does not take are filled with their colour; -1
                  // there means nothing is drawn.
                  int color = GameEngine.sortOrder[module - 935];
                  if(color != -1) {
                     screen.setColor(color);
                     screen.fillRect(px, py, width, height);
                  }
               }
            } else {
               // Edges are in screen coordinates, with the sprite's position already added.
               bounds[0] = Math.min(bounds[0], px);
               bounds[1] = Math.min(bounds[1], py);
               bounds[2] = Math.max(bounds[2], px + width);
               bounds[3] = Math.max(bounds[3], py + height);
               if(!GameEngine.isItem(module)) {
                  GameEngine.dispatchCommand(2, module, px, py);
               }
            }
         }
      }
   }

   /**
    * The transform of a module drawn with its own transform inner and the sprite's outer. When the
    * inner one swaps the axes, the outer mirrors act on the other axis.
    */
   private static int combine(int inner, int outer) {
      // Example: inner 4 with outer 2 gives 5: the swap stays and the x mirror becomes a y mirror.
      // Two swaps cancel each other.
      int mirrors = (inner & 4) == 0 ? outer & 3 : (outer & 2) >> 1 | (outer & 1) << 1;
      return (inner ^ outer) & 4 | (inner ^ mirrors) & 3;
   }
}

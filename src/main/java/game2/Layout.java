/*
 * Draws one animated sprite from the Engine tables and steps a playback cursor through its frames.
 * setSequence picks an animation in the current bank and sums its frame spans into cycleLength.
 * advance then moves position by direction times elapsed time and walks frameIndex across frame
 * boundaries, wrapping or stopping at the end. renderCell walks the current frame's parts and
 * modules, applies the variant's module remapping and the flip and swap flags, then paints, grows
 * the bounds or records a matching module's position, depending on its mode. The bounds, hit
 * position, Graphics and scratch row are static, so every instance shares them.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class Layout
{
   int animIndex;

   int bank, variant;

   /**
    * position is time into the cycle; marker is the boundary the cursor must reach to leave the
    * current frame, and prevMarker is the boundary it entered through.
    */
   private int direction, prevMarker, marker, position;

   private boolean looping;

   int[] frameSpans;

   /**
    * Bits of flags as renderCell reads them: 2 mirrors X, 1 mirrors Y, 4 swaps the axes after
    * mirroring.
    */
   private int frameCount, cycleLength, frameIndex, flags;

   int offsetX, offsetY;

   static private int targetKind, targetIndex, hitCount;

   public static int hitX, hitY;

   private int renderMode;

   /**
    * computeBounds fills min X, min Y, max X, max Y, then width and height.
    */
   public static int[] bounds = new int[6];

   /**
    * renderCell overwrites this single row for each module, so mappedRows always has exactly one
    * row.
    */
   private static short scratchRow[][] = new short[1][3];

   static Graphics graphics;

   static private void setTriple(short[] a, short x, short y, short z)
   {
      a[0] = x;
      a[1] = y;
      a[2] = z;

   }

   private void renderCell(int mode)
   {
      int frameId = Engine.animationFrames[bank][animIndex][frameIndex];

      // Parts and modules are walked from the last index down, so index 0 is painted last and ends
      // up on top.
      for (int r = Engine.framePartCounts[bank][frameId] - 1; r >= 0; r--)
      {
         int partId = Engine.framePartIds[bank][frameId][r];
         // The high 16 bits are the signed X, and the short cast takes the signed low 16 bits as
         // Y; 0xFFFE0003 gives X -2 and Y 3.
         int partX = Engine.framePartOffsets[bank][frameId][r] >> 16;
         int partY = (short) Engine.framePartOffsets[bank][frameId][r];
         for (int m = Engine.partModuleCounts[bank][partId] - 1; m >= 0; m--)
         {
            int moduleId = Engine.partModuleIds[bank][partId][m];

            short[][] mappedRows;
            // A map index of -1 means this variant draws modules unchanged.
            int mapId = Engine.moduleMapIndices[bank][variant];
            if (mapId != -1)
            {
               int found = -1;
               short[] map = Engine.moduleMapKeys[mapId];
               // binary search for the module in the sorted mapping table
               for (int lo = 0, hi = map.length - 1; lo <= hi;)
               {
                  // Shift binds looser than plus, so this is (lo + hi) / 2.
                  int mid = lo + hi >> 1;
                  int val = map[mid];
                  if (val == moduleId)
                  {
                     found = mid;
                     break;
                  }
                  else if (moduleId < val)
                     hi = mid - 1;
                  else if (moduleId > val) lo = mid + 1;
               }
               // A module absent from the map is drawn as itself with no extra offset; a found one
               // takes the mapped id plus the mapped X and Y offsets.
               if (found == -1)
               {
                  setTriple(scratchRow[0], (short) moduleId, (short) 0, (short) 0);
                  mappedRows = scratchRow;
               }
               else
               {
                  setTriple(scratchRow[0], Engine.moduleMapIds[mapId][found], Engine.moduleMapOffsetX[mapId][found], Engine.moduleMapOffsetY[mapId][found]);
                  mappedRows = scratchRow;
               }
            }
            else
            {
               setTriple(scratchRow[0], (short) moduleId, (short) 0, (short) 0);
               mappedRows = scratchRow;
            }
            for (int i = 0; i < mappedRows.length; i++)
            {
               short mappedId = mappedRows[i][0];
               int packedOffset = Engine.partModuleOffsets[bank][partId][m];
               int relX = partX + (packedOffset >> 16) + mappedRows[i][1];
               int relY = partY + (short) packedOffset + mappedRows[i][2];
               int realWidth, realHeight;
               int packedSize = Engine.getModuleSize(mappedId);
               // Width sits in the upper 16 bits, read unsigned, and height in the lower 16.
               realWidth = packedSize >>> 16;
               realHeight = packedSize & 0xFFFF;

               // Mirroring maps the far edge onto the origin side: relX 3 with width 5 becomes -8,
               // so the span 3..8 turns into -8..-3.
               if ((flags & 2) != 0) relX = -(relX + realWidth);
               if ((flags & 1) != 0) relY = -(relY + realHeight);
               if ((flags & 4) != 0)
               {
                  int swap = relX;
                  relX = relY;
                  relY = swap;
                  swap = realWidth;
                  realWidth = realHeight;
                  realHeight = swap;
               }

               int absX = offsetX + relX;
               int absY = offsetY + relY;

               // The skip test runs only when renderMode has bit 16; findHit clears it during its
               // search.
               if ((renderMode & 16) != 0)
                  if (Engine.shouldSkipModule(mode, mappedId, absX, absY)) continue;

               if (mode == 0)
               {
                  if (Engine.isImageModule(mappedId))
                  {
                     Engine image = Engine.getModuleImage(mappedId, false);
                     image.paint(graphics, absX, absY, Engine.combineFlags(flags, Engine.getModuleFlags(mappedId)));
                  }
                  else
                  {
                     // Non-image modules take a fill colour from moduleColors at mappedId minus
                     // 657; a colour of -1 draws nothing.
                     int color = Engine.moduleColors[mappedId - 657];
                     if (color != -1)
                     {
                        graphics.setColor(color);
                        graphics.fillRect(absX, absY, realWidth, realHeight);
                     }
                  }
               }
               else if (mode == 1)
               {
               }
               else if (mode == 2)
               {
                  bounds[0] = absX < bounds[0] ? absX : bounds[0];
                  bounds[2] = absX + realWidth < bounds[2] ? bounds[2] : absX + realWidth;
                  bounds[1] = absY < bounds[1] ? absY : bounds[1];
                  bounds[3] = absY + realHeight < bounds[3] ? bounds[3] : absY + realHeight;
               }
               else if (mode == 3)
               {
                  int type = Engine.getModuleType(mappedId);
                  if (type == targetKind)
                  {
                     // Matches are counted in drawing order, and the walk ends at the match whose
                     // count equals targetIndex; index 0 takes the first match.
                     if (hitCount++ == targetIndex)
                     {
                        hitX = absX;
                        hitY = absY;
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   public final void setBank(int bank, int variant)
   {
      this.bank = bank;
      this.variant = variant;
   }

   public final void setVariant(int variant) {this.variant = variant;}

   public final void setOffset(int x, int y)
   {
      offsetX = x;
      offsetY = y;
   }

   public final void enableSkipTest()
   {
      renderMode = 16;
   }

   public final void setSequence(int sequence)
   {
      setSequence(sequence, looping, flags);
   }


   public final void setSequence(int sequence, boolean looping)
   {
      setSequence(sequence, looping, flags);
   }

   public final void setSequence(final int sequence, final boolean looping, final int flags)
   {
      animIndex = sequence;
      frameSpans = Engine.animationFrameSpans[bank][animIndex];
      frameCount = frameSpans.length;

      cycleLength = 0;
      for (int i = 0; i < frameCount; i++) cycleLength += frameSpans[i];

      this.looping = looping;
      // Playback restarts forward from frame 0; the shorter overloads keep the current looping and
      // flags.
      start(1);
      this.flags = flags;
   }

   public final void setFlags(int flags) {this.flags = flags;}

   public final boolean advance(int duration)
   {
      // Returns true only on the call that brings a non-looping run to its end; an ended run or
      // zero duration changes nothing.
      if (atEnd() || duration == 0) return false;
      position += direction * duration;

      // One call can cross several frames: spans {2,3}, position 0 and duration 4 move to frame 1
      // with marker 5 and stop there.
      while ((direction > 0 && position >= marker) || (direction < 0 && position <= marker))
      {
         if (frameIndex == (direction > 0 ? frameCount - 1
                                          : 0))
         {
            if (looping)
            {
               // With cycleLength 5, position 6 wraps to 1 and the cursor goes back to the first
               // frame in the travel direction.
               position -= direction * cycleLength;
               resetCursor(direction);
               continue;
            }
            // Clamping puts position exactly on the last marker, which is what atEnd tests for.
            position = direction > 0 ? cycleLength : 0;
            return true;
         }
         frameIndex += direction;
         prevMarker = marker;
         marker += direction * frameSpans[frameIndex];
      }
      return false;
   }

   public final void paint(Graphics g)
   {
      // graphics is held only for the duration of this call.
      graphics = g;
      renderCell(0);
      graphics = null;
   }

   public final void paintAt(Graphics g, int dx, int dy)
   {
      offsetX += dx;
      offsetY += dy;
      paint(g);
      offsetX -= dx;
      offsetY -= dy;
   }

   public final void computeBounds()
   {
      // Extreme starting values let the first module replace each side.
      bounds[0] = Integer.MAX_VALUE;
      bounds[1] = Integer.MAX_VALUE;
      bounds[2] = Integer.MIN_VALUE;
      bounds[3] = Integer.MIN_VALUE;
      renderCell(2);
      bounds[4] = bounds[2] - bounds[0];
      bounds[5] = bounds[3] - bounds[1];
   }

   public final void setLooping(boolean loopIt) {
      looping = loopIt;
   }

   public final void rewind() {
      start(direction);
   }

   public final void reverseAndRestart() {
      start(-1 * direction);
      swapMarkers();
   }

   /**
    * Reverses travel in place: the boundary just entered becomes the target, so playback runs back
    * through the current frame.
    */
   public final void swapMarkers() {
      int s = prevMarker;
      prevMarker = marker;
      marker = s;
      direction = -direction;
   }

   public final void seekFrame(int targetFrame)
   {
      start(direction);
      int skip = 0;
      // The sum covers the spans of the frames before the target in travel direction; forward
      // spans {2,3,4} with target 2 give 5, which advance turns into frame 2.
      int first = direction > 0 ? 0 : frameCount - 1;
      for (int i = 0; i < direction * (targetFrame - first); i++)
         skip += frameSpans[direction * (i - first)];
      advance(skip);
   }

   public final boolean isLooping() {return looping;}

   public final boolean atEnd()
   {
      // True only for a non-looping run on its final frame with position exactly on that frame's
      // far boundary.
      if (!looping && frameIndex == (direction > 0 ? frameCount - 1
                                                   : 0) && position == marker) return true;
      return false;
   }

   public final int getFrameCount()
   {
      return frameCount;
   }

   public final void findHit(final int type, final int index)
   {
      targetKind = type;
      targetIndex = index;
      // If no module matches, hitX and hitY stay at 0.
      hitCount = hitX = hitY = 0;
      int m = renderMode;
      renderMode = 0;
      renderCell(3);
      renderMode = m;
   }

   public Layout(byte unused)
   {
      this();
   }

   private Layout()
   {
      setBank(0, 0);
   }

   /**
    * position starts on the entry boundary of the first frame: 0 going forward, cycleLength going
    * backward.
    */
   private void start(int dir) {
      resetCursor(dir);
      position = prevMarker;
      direction = dir;
   }

   /**
    * Puts the cursor on the first frame (dir == 1) or the last frame (any other value). frameSpans
    * must hold at least one entry, or index 0 is out of range.
    */
   private void resetCursor(int dir)
   {
      if (dir == 1)
      {
         frameIndex = 0;
         prevMarker = 0;
         marker = frameSpans[0];
      }
      else
      {
         frameIndex = frameCount - 1;
         prevMarker = cycleLength;
         marker = cycleLength - frameSpans[frameCount - 1];
      }
   }

}

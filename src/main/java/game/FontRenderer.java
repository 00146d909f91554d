package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with either a platform font or a sheet of glyphs, depending on the spec passed to
 * the constructor.
 */
public final class FontRenderer
{
   private Font font;
   private int color;
   private int baseline;
   private boolean shadow;
   private int padding;
   private int height;
   private int extraSpacing;
   private GameEngine sheet;
   private int glyphCount;
   private int[] charCodes;
   private int[] charIndices;
   private short[] glyphX;
   private short[] glyphY;
   private byte[] glyphWidth;
   private byte[] glyphHeight;
   private byte[] glyphLeft;
   private byte[] glyphTop;
   private byte[] glyphAdvance;
   private byte[] spaceWidth;

   public FontRenderer(long spec) {
      // Top 24 bits all set: a platform font, with face, style, size, colour, padding and leading
      // packed into the low 40 bits.
      if((spec & 0xffffff0000000000L) == 0xffffff0000000000L) {
         // The masks line up with the MIDP Font constants (face 0, 32 or 64; style bits 1, 2 and
         // 4; size 0, 8 or 16), so the spec bits pass straight in.
         this.font = Font.getFont((int)(spec & 0x60), (int)(spec & 0x7), (int)(spec & 0x18));
         // Bits 16 to 39 hold the RGB colour; padding is bits 12 to 15, leading bits 8 to 11 and
         // the shadow bit 7.
         this.color = (int)((spec & 0xffffff0000L) >> 16);
         this.padding = (int)((spec & 0xf000) >> 12);
         this.shadow = (spec & 0x80) != 0;
         // Leading and padding are both added to the line height, but only padding moves the
         // baseline.
         this.height = this.font.getHeight() + (int)((spec & 0xf00) >> 8) + this.padding;
         this.baseline = this.font.getBaselinePosition() + this.padding;
      } else {
         // Otherwise the high word names the glyph sheet and the low word the metrics.
         this.load((int)(spec >>> 32), (int)spec);
      }
   }

   private void load(int imageId, int metricsId) {
      try {
         this.sheet = new GameEngine(GameEngine.loadData(imageId));
         DataInputStream metrics = GameEngine.openResource(metricsId);
         // The first four header bytes are not used.
         metrics.readInt();
         this.baseline = metrics.readUnsignedByte();
         this.height = metrics.readUnsignedByte();
         this.extraSpacing = metrics.readByte();
         metrics.readByte();
         int glyphs = metrics.readUnsignedShort();
         int spaces = metrics.readUnsignedShort();
         // The table holds the drawn glyphs and the characters that only take space, each list
         // sorted, so they can be merged below.
         this.glyphCount = glyphs + spaces;
         this.charCodes = new int[this.glyphCount];
         this.charIndices = new int[this.glyphCount];
         this.glyphX = new short[glyphs];
         this.glyphY = new short[glyphs];
         this.glyphWidth = new byte[glyphs];
         this.glyphHeight = new byte[glyphs];
         this.glyphLeft = new byte[glyphs];
         this.glyphTop = new byte[glyphs];
         this.glyphAdvance = new byte[glyphs];
         this.spaceWidth = new byte[spaces];
         char[] glyphChars = metrics.readUTF().toCharArray();
         for(int i = 0; i < glyphs; ++i) {
            this.glyphX[i] = metrics.readShort();
            this.glyphY[i] = metrics.readShort();
            this.glyphWidth[i] = metrics.readByte();
            this.glyphHeight[i] = metrics.readByte();
            this.glyphLeft[i] = metrics.readByte();
            this.glyphTop[i] = metrics.readByte();
            this.glyphAdvance[i] = metrics.readByte();
            metrics.readByte();
         }
         char[] spaceChars = metrics.readUTF().toCharArray();
         for(int i = 0; i < spaces; ++i) {
            metrics.readByte();
            this.spaceWidth[i] = metrics.readByte();
         }
         metrics.close();
         // Glyphs get their index plus one, spacing-only characters minus their index minus one.
         for(int i = 0, j = 0, k = 0; i < this.glyphCount; ++i) {
            // Both lists are sorted, so the merge keeps charCodes sorted for the search in
            // glyphIndex; a character in both lists goes to the spacing list. Example: glyphs "AC"
            // and spaces " B" give codes space, A, B, C with entries -1, 1, -2, 2.
            if(k == spaces || j < glyphs && glyphChars[j] < spaceChars[k]) {
               this.charIndices[i] = j + 1;
               this.charCodes[i] = glyphChars[j++];
            } else {
               this.charIndices[i] = -k - 1;
               this.charCodes[i] = spaceChars[k++];
            }
         }
      } catch(Exception e) {
      }
   }

   // A glyph index plus one, a negative spacing entry, or 0 when the character is unknown.
   private int glyphIndex(char c) {
      int i = GameEngine.binarySearch(this.charCodes, c, this.glyphCount - 1);
      return i >= 0 ? this.charIndices[i] : 0;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int stringWidth(String text) {
      return this.stringWidth(text.toCharArray());
   }

   public final int stringWidth(char[] chars) {
      return this.charsWidth(chars, 0, chars.length);
   }

   public final int charWidth(char c) {
      // Codes 1 and 2 are special only for glyph sheets; a platform font measures them itself.
      if(this.font != null) {
         return this.font.charWidth(c);
      }
      // Code 1 takes no width and code 2 one pixel.
      if(c == 1) {
         return 0;
      }
      if(c == 2) {
         return 1;
      }
      int i = this.glyphIndex(c);
      if(i > 0) {
         return this.glyphAdvance[i - 1] + this.extraSpacing;
      }
      return i < 0 ? this.spaceWidth[-i - 1] : 0;
   }

   private int charsWidth(char[] chars, int offset, int length) {
      int width = 0;
      for(int end = offset + length; offset < end; ++offset) {
         width += this.charWidth(chars[offset]);
      }
      return width;
   }

   public final void drawString(Graphics g, String text, int x, int y) {
      this.drawString(g, text, x, y, Graphics.LEFT | Graphics.TOP);
   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      this.drawChars(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
   }

   public final void drawChars(Graphics g, char[] chars, int x, int y) {
      this.drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws length chars from offset inside the clip rectangle; a negative clip size means no
    * bound. HCENTER centres and RIGHT right-aligns; BOTTOM lifts by the height, BASELINE to the
    * baseline and VCENTER by half the height.
    */
   public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
      // The glyph loop changes the clip for each glyph; the catch sits inside, so popClip always
      // restores it.
      GameEngine.pushClip(g);
      try {
         int width = this.charsWidth(chars, offset, length);
         if((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
         } else if((anchor & Graphics.RIGHT) != 0) {
            x -= width;
         }
         // Sheet fonts keep padding at 0. For BASELINE the padding cancels out, since the platform
         // baseline includes it.
         y += this.padding;
         if((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
         } else if((anchor & Graphics.BASELINE) != 0) {
            y -= this.baseline;
         } else if((anchor & Graphics.VCENTER) != 0) {
            y -= this.height >> 1;
         }
         if(this.font != null) {
            g.setFont(this.font);
            // The shadow is drawn black one pixel down and right; colour 0xfffffe keeps the
            // caller's colour.
            if(this.shadow) {
               int oldColor = g.getColor();
               g.setColor(0);
               g.drawChars(chars, offset, length, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
               g.setColor(oldColor);
            } else if(this.color != 0xfffffe) {
               g.setColor(this.color);
            }
            // With a shadow the text keeps the caller's colour; the spec colour applies only
            // without one.
            g.drawChars(chars, offset, length, x, y, Graphics.LEFT | Graphics.TOP);
         } else {
            for(int end = offset + length; offset < end; ++offset) {
               char c = chars[offset];
               int index = this.glyphIndex(c);
               // Codes 1 and 2 win over any table entry for them.
               if(c == 1) {
                  continue;
               } else if(c == 2) {
                  ++x;
               } else if(index > 0) {
                  --index;
                  int left = x + this.glyphLeft[index];
                  int top = y + this.glyphTop[index];
                  // The glyph cell is cut to the clip rectangle, and the sheet is drawn shifted so
                  // that only this glyph shows through it.
                  int cx = Math.max(left, clipX);
                  int cy = Math.max(top, clipY);
                  // Example: a glyph at left 10, 8 wide, with the clip from 0 to 14, gives cx 10
                  // and cw 4.
                  int cw = (clipWidth < 0 ? left + this.glyphWidth[index] : Math.min(left + this.glyphWidth[index], clipX + clipWidth)) - cx;
                  int ch = (clipHeight < 0 ? top + this.glyphHeight[index] : Math.min(top + this.glyphHeight[index], clipY + clipHeight)) - cy;
                  if(cw > 0 && ch > 0) {
                     g.setClip(cx, cy, cw, ch);
                     this.sheet.drawSprite(g, left - this.glyphX[index], top - this.glyphY[index]);
                  }
                  // The advance counts even when the glyph is clipped away.
                  x += this.glyphAdvance[index] + this.extraSpacing;
               } else if(index < 0) {
                  x += this.spaceWidth[-1 - index];
               }
            }
         }
      } catch(Exception e) {
      }
      GameEngine.popClip(g);
   }

   /**
    * Splits text into lines narrower than width. Returns the characters, then the start, length
    * and width of each line.
    */
   public final char[][] wrap(String text, int width) {
      int i = 0;
      int lineWidth = 0;
      int lineStart = 0;
      int breakAt = 0;
      int length = text.length();
      // Starts, lengths and widths are stored as chars, so each must fit in 0 to 65535.
      StringBuffer starts = new StringBuffer();
      StringBuffer sizes = new StringBuffer();
      StringBuffer widths = new StringBuffer();
      char[] chars = text.toCharArray();
      while(i < length) {
         char c = chars[i];
         if(c == 3 || c == 11 || c == 12) {
            // Skipped at the start of a line, otherwise a break point like a space
            if(lineWidth == 0) {
               ++i;
               continue;
            }
            breakAt = i;
         } else if(c == ' ') {
            breakAt = i;
         } else if(c == '\n') {
            starts.append((char)lineStart);
            sizes.append((char)(i - lineStart));
            widths.append((char)lineWidth);
            lineWidth = 0;
            // The newline itself belongs to no line; the next one starts after it.
            breakAt = lineStart = ++i;
            continue;
         }
         int lastWidth = lineWidth;
         // A line must stay narrower than width: reaching it exactly also breaks.
         if((lineWidth += this.charWidth(c)) >= width) {
            starts.append((char)lineStart);
            widths.append((char)lastWidth);
            if(lineStart == breakAt) {
               // No break point on this line: cut before the current character
               sizes.append((char)(i - lineStart));
               breakAt = i;
               // The current character opens the next line.
               lineWidth = this.charWidth(c);
            } else {
               sizes.append((char)(breakAt - lineStart));
               // A space at the break is dropped rather than starting the next line.
               if(chars[breakAt] == ' ') {
                  ++breakAt;
               }
               // The carried-over part runs from the break to the current character, inclusive.
               lineWidth = this.charsWidth(chars, breakAt, i + 1 - breakAt);
            }
            lineStart = breakAt;
         }
         ++i;
      }
      // Text after the last break becomes the final line; text ending in a newline adds no empty
      // line.
      if(length > lineStart) {
         starts.append((char)lineStart);
         sizes.append((char)(length - lineStart));
         widths.append((char)this.charsWidth(chars, lineStart, length - lineStart));
      }
      return new char[][] {chars, starts.toString().toCharArray(), sizes.toString().toCharArray(), widths.toString().toCharArray()};
   }
}

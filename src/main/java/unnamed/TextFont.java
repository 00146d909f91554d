package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The launcher's bitmap font: a sheet of glyphs plus a metrics resource, in the same format and
 * with the same drawing rules as the games' sprite fonts.
 */
public final class TextFont {
    private SpriteImage sprite;
    private int baseline;
    private int height;
    private int extraSpacing;
    private int leading;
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
    private byte[] pairWidth;

    /**
     * The high 32 bits name the glyph sheet image, the low 32 bits the metrics resource.
     */
    public TextFont(long fontSpec) {
        try {
            // The unsigned shift takes the high 32 bits whatever the sign, and the int cast below
            // keeps only the low 32 bits for the metrics resource.
            sprite = new SpriteImage(ResourceCache.loadBytes((int) (fontSpec >>> 32)));
            DataInputStream data = ResourceCache.openStream((int) fontSpec);
            // Header: four unused bytes, baseline, height, extra spacing, leading, then the
            // counts of drawn glyphs and of spacing-only characters.
            data.readInt();
            baseline = data.readUnsignedByte();
            height = data.readUnsignedByte();
            extraSpacing = data.readByte();
            leading = data.readByte();
            int drawnCount = data.readUnsignedShort();
            int spacingCount = data.readUnsignedShort();
            glyphCount = drawnCount + spacingCount;
            charCodes = new int[glyphCount];
            charIndices = new int[glyphCount];
            glyphX = new short[drawnCount];
            glyphY = new short[drawnCount];
            glyphWidth = new byte[drawnCount];
            glyphHeight = new byte[drawnCount];
            glyphLeft = new byte[drawnCount];
            glyphTop = new byte[drawnCount];
            glyphAdvance = new byte[drawnCount];
            pairWidth = new byte[spacingCount];
            // Both character lists must be in ascending order and hold exactly drawnCount and
            // spacingCount chars, because the merge below compares them position by position.
            char[] glyphChars = data.readUTF().toCharArray();
            for (int i = 0; i < drawnCount; i++) {
                glyphX[i] = data.readShort();
                glyphY[i] = data.readShort();
                glyphWidth[i] = data.readByte();
                glyphHeight[i] = data.readByte();
                glyphLeft[i] = data.readByte();
                glyphTop[i] = data.readByte();
                glyphAdvance[i] = data.readByte();
                // Each drawn-glyph record is 10 bytes, and this last byte is skipped.
                data.readByte();
            }
            char[] pairChars = data.readUTF().toCharArray();
            for (int i = 0; i < spacingCount; i++) {
                // Each spacing-only entry is a left byte, unused here, and a width.
                data.readByte();
                pairWidth[i] = data.readByte();
            }
            data.close();
            // Both sorted lists merge into one table: glyph index + 1, or -(entry + 1) for spacing.
            for (int i = 0, j = 0, k = 0; i < glyphCount; i++) {
                // Testing k first means pairChars is never read past its end. A char in both lists
                // goes to the spacing entry first.
                if (k == spacingCount || j < drawnCount && glyphChars[j] < pairChars[k]) {
                    charIndices[i] = j + 1;
                    charCodes[i] = glyphChars[j++];
                } else {
                    charIndices[i] = -k - 1;
                    charCodes[i] = pairChars[k++];
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Positive means drawn glyph index + 1, negative means spacing entry -(k + 1), and 0 means
     * unknown. This relies on charCodes being sorted, which the merge guarantees.
     */
    private int glyphIndex(char c) {
        int i;
        if ((i = Utils.binarySearch(charCodes, c, glyphCount - 1)) >= 0) {
            return charIndices[i];
        }
        return 0;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * The distance between two text rows: the glyph height plus the leading.
     */
    public final int lineHeight() {
        return height + leading;
    }

    /**
     * Code 1 takes no width and code 2 one pixel; unknown characters take none.
     */
    public final int charWidth(char c) {
        // Codes 1 and 2 are handled before the lookup, the same way drawSpan handles them, so
        // measured and drawn widths agree.
        if (c == 1) {
            return 0;
        }
        if (c == 2) {
            return 1;
        }
        int i;
        if ((i = glyphIndex(c)) > 0) {
            // extraSpacing is a signed byte that applies only to drawn glyphs. Example: advance 6
            // with spacing -1 gives 5 px.
            return glyphAdvance[i - 1] + extraSpacing;
        } else if (i < 0) {
            return pairWidth[-i - 1];
        }
        return 0;
    }

    public final int stringWidth(String str) {
        return stringWidth(str.toCharArray());
    }

    public final int stringWidth(char[] chars) {
        return charsWidth(chars, 0, chars.length);
    }

    private int charsWidth(char[] chars, int offset, int len) {
        int width = 0;
        for (int end = offset + len; offset < end; offset++) {
            width += charWidth(chars[offset]);
        }
        return width;
    }

    /**
     * Draws centred on x with its top at y (HCENTER|TOP), within the current clip.
     */
    public final void drawString(Graphics g, String str, int x, int y) {
        drawChars(g, str.toCharArray(), x, y);
    }

    public final void drawChars(Graphics g, char[] chars, int x, int y) {
        // 17 is 1|16. Bit 16 has no branch, so the top edge is the default.
        drawSpan(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 17);
    }

    /**
     * Anchor bits: 1 centres horizontally, 8 right-aligns, 32 lifts by the height, 64 lifts to
     * the baseline and 2 centres vertically. Glyphs are clipped to the given area (a negative
     * size is unbounded), and the caller's clip is restored afterwards.
     */
    public final void drawSpan(Graphics g, char[] chars, int offset, int len, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
        ClipStack.pushClip(g);
        try {
            int drawY = y;
            // Measured with the same rules as drawing. Example: width 41 with bit 1 set moves x
            // left by 20.
            int textWidth = charsWidth(chars, offset, len);
            if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            } else if ((anchor & 8) != 0) {
                x -= textWidth;
            }
            // Only the first set bit among 32, 64 and 2 applies. Likewise bit 1 wins over bit 8.
            if ((anchor & 32) != 0) {
                drawY -= height;
            } else if ((anchor & 64) != 0) {
                drawY -= baseline;
            } else if ((anchor & 2) != 0) {
                drawY -= height >> 1;
            }
            for (int end = offset + len; offset < end; offset++) {
                if (chars[offset] == 1) {
                    continue;
                }
                if (chars[offset] == 2) {
                    x++;
                    continue;
                }
                int index;
                if ((index = glyphIndex(chars[offset])) > 0) {
                    index--;
                    int glyphLeftX = x + glyphLeft[index];
                    int glyphTopY = drawY + glyphTop[index];
                    int cx = Math.max(glyphLeftX, clipX);
                    int cy = Math.max(glyphTopY, clipY);
                    // Example: glyph at x 10 and width 7, with clipX 12 and clipWidth 100, gives
                    // cx 12 and cw 5. With a negative clipWidth, cw is 7 when clipX is at most 10.
                    int cw = (clipWidth < 0 ? glyphLeftX + glyphWidth[index] : Math.min(glyphLeftX + glyphWidth[index], clipX + clipWidth)) - cx;
                    int ch = (clipHeight < 0 ? glyphTopY + glyphHeight[index] : Math.min(glyphTopY + glyphHeight[index], clipY + clipHeight)) - cy;
                    // A glyph wholly outside the area is not drawn but still advances x.
                    if (cw > 0 && ch > 0) {
                        // The clip narrows to the glyph cell, and the sheet is shifted so the
                        // glyph's source position lands there.
                        g.setClip(cx, cy, cw, ch);
                        // Example: glyphX 30 and glyphLeftX 10 put the sheet at x -20, so column
                        // 30 of the sheet lands at 10.
                        sprite.draw(g, glyphLeftX - glyphX[index], glyphTopY - glyphY[index]);
                    }
                    x += glyphAdvance[index] + extraSpacing;
                } else if (index < 0) {
                    x += pairWidth[-1 - index];
                }
            }
        } catch (Exception e) {
        }
        // Outside the try, and any exception is caught, so the pushClip above is always matched.
        ClipStack.popClip(g);
    }

    /**
     * Splits text into lines narrower than maxWidth, breaking at spaces and control codes 3, 11
     * and 12 where it can. Returns the characters, the line starts, the line lengths and the
     * line widths.
     */
    public final char[][] wrap(String str, int maxWidth) {
        int i = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakAt = 0;
        int length = str.length();
        // Line data is packed into chars, so each start, length and width is kept modulo 65536.
        StringBuffer starts = new StringBuffer(200);
        StringBuffer sizes = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char c;
        char[] chars = str.toCharArray();
        while (i < length) {
            switch (c = chars[i]) {
                case 3:
                case 11:
                case 12:
                    // Skipped at the start of a line, otherwise a break point like a space.
                    if (lineWidth == 0) {
                        i++;
                        continue;
                    }
                case ' ':
                    breakAt = i;
                    break;
                // The newline counts in neither this line's length nor the next line.
                case '\n':
                    starts.append((char) lineStart);
                    sizes.append((char) (i - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    i++;
                    breakAt = i;
                    lineStart = i;
                    continue;
                default:
                    break;
            }
            int lastWidth = lineWidth;
            // A line is broken when it reaches exactly maxWidth, so stored lines stay narrower
            // than maxWidth.
            if ((lineWidth += charWidth(c)) >= maxWidth) {
                starts.append((char) lineStart);
                // The stored width is the width before the current char.
                widths.append((char) lastWidth);
                if (lineStart == breakAt) {
                    // No break point on this line: it is cut before the current character.
                    sizes.append((char) (i - lineStart));
                    breakAt = i;
                    // The cut char starts the next line, so its width seeds that line.
                    lineWidth = charWidth(c);
                } else {
                    sizes.append((char) (breakAt - lineStart));
                    // A space at the break is dropped, while a control code at the break starts
                    // the next line.
                    if (chars[breakAt] == ' ') {
                        breakAt++;
                    }
                    // Example: "ab cd" overflowing at 'd' with the break at 2 starts the next line
                    // at 3, with the width of "cd".
                    lineWidth = charsWidth(chars, breakAt, i + 1 - breakAt);
                }
                lineStart = breakAt;
            }
            i++;
        }
        // Text after the last newline becomes the final line. Text ending in '\n', or empty text,
        // adds no empty line.
        if (length - lineStart > 0) {
            starts.append((char) lineStart);
            sizes.append((char) (length - lineStart));
            widths.append((char) charsWidth(chars, lineStart, length - lineStart));
        }
        return new char[][]{chars, starts.toString().toCharArray(), sizes.toString().toCharArray(), widths.toString().toCharArray()};
    }
}

/*
 * Draws and measures text with either a platform system font or a bitmap font cut from a sprite
 * sheet, chosen by the 64-bit spec given to the constructor. For a bitmap font, loadData reads
 * glyph metrics and merges two sorted character lists into one table. glyphIndex looks characters
 * up in that table, and charWidth, drawChars and wrap all go through it. drawChars saves the clip
 * before drawing and restores it afterwards, and shows each glyph by clipping a window over the
 * sheet. wrap uses charWidth to split text into lines below a maximum width.
 */
package game2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ClipStack;
import unnamed.Utils;

public final class BitmapFont
{

	private static final char accented[] = "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();

	/**
	 * When this is non-null, every measuring and drawing method takes the system-font path and the
	 * glyph tables stay null.
	 */
	private Font font;
	private int color, baseline;
	private boolean shadow;
	/**
	 * padding is only set for a system font, so in the bitmap case it stays 0 and drawY starts at
	 * y; extraSpacing is added to every drawn glyph's advance.
	 */
	private int padding, height, extraSpacing, leading;
	private Engine sprite;
	private int glyphCount;
	/**
	 * Character codes sorted ascending, so they can be searched; charIndices holds j+1 for drawn
	 * glyph j and -k-1 for spacing entry k, and never 0.
	 */
	private int charCodes[];
	private int charIndices[];
	private short glyphX[], glyphY[];
	private byte glyphWidth[], glyphHeight[], glyphLeft[], glyphTop[], glyphAdvance[];
	private byte spacingLeft[], spacingWidth[];

	public BitmapFont(long fontSpec)
	{
		// Top 24 bits all set: a system font, with face, style, size, color, padding and leading packed into the low 40 bits
		if ((fontSpec & 0xffffff0000000000L) == 0xffffff0000000000L)
		{
			// The masks pick out the MIDP face (0x60), style (0x7) and size (0x18) bit fields.
			Font font = Font.getFont((int)(fontSpec & 0x60), (int)(fontSpec & 0x7), (int)(fontSpec & 0x18));

			// Bits 16 to 39 become a 24-bit RGB color, so low 40 bits of 0x00ff000000 give
			// 0x00ff00; 0xfffffe means keep the Graphics color.
			int color = (int)((fontSpec & 0xffffff0000L) >> 16);
			// Padding comes from bits 12 to 15, leading from bits 8 to 11 and the shadow flag from
			// bit 7; leading is folded into height rather than stored.
			int padding = (int)((fontSpec & 0xf000) >> 12);
			int leading = (int)((fontSpec & 0xf00) >> 8);
			boolean shadow = (fontSpec & 0x080) != 0;

			this.font = font;
			this.color = color;
			this.padding = padding;
			this.shadow = shadow;

			height = font.getHeight() + leading + padding;
			baseline = font.getBaselinePosition() + padding;

			font.charWidth('W');
		}
		else
			// Otherwise the high 32 bits name the sprite resource and the low 32 bits the glyph data resource
			loadData((int)(fontSpec >>> 32), (int)fontSpec);
	}

	/**
	 * Any exception during loading is swallowed, which leaves the font only partly loaded.
	 */
	private void loadData(int spriteResource, int fontResource)
	{
		try
		{
			sprite = new Engine(Engine.readResource(spriteResource));

			DataInputStream data;

			data = new DataInputStream(Engine.openStream(fontResource));

			// The first four header bytes are read and discarded.
			data.readUnsignedByte();
			data.readUnsignedByte();
			data.readUnsignedByte();
			data.readUnsignedByte();
			baseline = data.readUnsignedByte();
			height = data.readUnsignedByte();
			extraSpacing = data.readByte();
			leading = data.readByte();
			int drawnCount = data.readUnsignedShort();
			int spacingCount = data.readUnsignedShort();
			// The table holds drawnCount drawn glyphs plus spacingCount spacing-only characters, so
			// both lists must already be sorted for the merge below.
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
			spacingLeft = new byte[spacingCount];
			spacingWidth = new byte[spacingCount];

			// One character per drawn glyph, in the same order as the records that follow.
			char glyphChars[] = data.readUTF().toCharArray();

			for (int i = 0; i < drawnCount; i++)
			{
				glyphX[i] = data.readShort();
				glyphY[i] = data.readShort();
				glyphWidth[i] = data.readByte();
				glyphHeight[i] = data.readByte();
				glyphLeft[i] = data.readByte();
				glyphTop[i] = data.readByte();
				glyphAdvance[i] = data.readByte();

				// Each drawn-glyph record ends with one byte that is not kept.
				data.readByte();
			}

			char spacingChars[] = data.readUTF().toCharArray();

			for (int i = 0; i < spacingCount; i++)
			{
				spacingLeft[i] = data.readByte();
				spacingWidth[i] = data.readByte();
			}

			data.close();

			// Merge both sorted character lists into one table; positive indices point to glyphs, negative ones to spacing-only entries
			for (int i = 0, j = 0, k = 0; i < glyphCount;)
			{
				// Takes the drawn glyph when the spacing list is used up or its character is
				// smaller, so ties go to spacing; drawn "AC" with spacing " B" gives ' '=-1,
				// 'A'=1, 'B'=-2, 'C'=2.
				if (k == spacingCount || j < drawnCount && glyphChars[j] < spacingChars[k])
				{
					charIndices[i] = j + 1;
					charCodes[i] = glyphChars[j];
					j++;
					i++;
				}
				else
				{
					charIndices[i] = -k - 1;
					charCodes[i] = spacingChars[k];
					k++;
					i++;
				}
			}
		}
		catch (Exception ex)
		{}
	}

	/**
	 * Returns the table's signed index for c, or 0 when the search result is negative, so callers
	 * treat 0 as a character with no glyph.
	 */
	private int glyphIndex(char c)
	{
		int i;

		if ((i = Utils.binarySearch(charCodes, c, glyphCount - 1)) >= 0)
			return charIndices[i];
		else
			return 0;
	}

	public final int getHeight() { return height; }

	public final int getLeading() { return leading; }

	public final int stringWidth(String str) { return stringWidth(str, 0, str.length()); }

	/**
	 * In the bitmap case, a null str measures as 0.
	 */
	public final int stringWidth(String str, int offset, int len)
	{
		if (font != null)
			return font.substringWidth(str, offset, len);

		int w = 0;
		char c;

		if (str != null)
			for (int end = offset + len; offset < end; offset++)
			{
				c = str.charAt(offset);
				w += charWidth(c);
			}

		return w;
	}

	/**
	 * Marker codes 1 and 2 only apply to bitmap fonts; a character missing from the table is 0
	 * wide.
	 */
	public final int charWidth(char c)
	{
		if (font != null)
			return font.charWidth(c);

		if (c == 1) // zero-width marker
			return 0;

		if (c == 2) // one-pixel space marker
			return 1;

		int width = 0;

		int i;

		if ((i = glyphIndex(c)) > 0)
			width = glyphAdvance[i - 1] + extraSpacing;
		else if (i < 0)
			width = spacingWidth[-i - 1];

		return width;
	}

	private int charsWidth(char chars[], int offset, int len)
	{
		int width = 0;

		for (int end = offset + len; offset < end; offset++)
		{
			char c = chars[offset];
			width += charWidth(c);
		}

		return width;
	}

	/**
	 * Uses the Graphics clip as the glyph clip area, anchored at top left.
	 */
	public final void drawString(Graphics g, String str, int x, int y)
	{
		drawChars(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.LEFT | Graphics.TOP);
	}

	public final void drawStringAligned(Graphics g, String str, int x, int y, int anchor)
	{
		drawChars(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}

	public final void drawStringClipped(Graphics g, String str, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor)
	{
		drawChars(g, str.toCharArray(), 0, str.length(), x, y, clipX, clipY, clipWidth, clipHeight, anchor);
	}

	/**
	 * Anchor bits as in Graphics: HCENTER centers horizontally, RIGHT right-aligns, BOTTOM lifts by
	 * the full height, BASELINE lifts to the baseline and VCENTER centers vertically.
	 */
	public final void drawChars(Graphics g, char chars[], int offset, int len, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor)
	{
		// Saved first because each glyph below calls setClip, which overwrites the caller's clip.
		ClipStack.pushClip(g);

		try
		{
			int drawY = y + padding;

			if (this.font != null)
			{
				int textWidth = charsWidth(chars, offset, len);

				// For a 30-pixel string, HCENTER moves x left by 15 and RIGHT moves it left by 30.
				if ((anchor & Graphics.HCENTER) > 0)
					x -= textWidth >> 1;
				else if ((anchor & Graphics.RIGHT) > 0)
					x -= textWidth;

				if ((anchor & Graphics.BOTTOM) > 0)
					drawY -= height;

				// This branch tests the BASELINE bit even after the BOTTOM bit has already
				// applied, so both can subtract; the sprite path below makes them exclusive.
				if ((anchor & Graphics.BASELINE) > 0)
					drawY -= baseline;
				else if ((anchor & Graphics.VCENTER) > 0)
					drawY -= height >> 1;

				g.setFont(font);

				// A shadow is drawn in black one pixel down and right, after which the previous
				// color is restored, so the field color is not applied in that case.
				if (shadow)
				{
					int oldColor = g.getColor();
					g.setColor(0);
					g.drawChars(chars, offset, len, x + 1, drawY + 1, Graphics.LEFT | Graphics.TOP);
					g.setColor(oldColor);
				}
				else if (color != 0xfffffe)
					g.setColor(color);

				g.drawChars(chars, offset, len, x, drawY, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				int textWidth = charsWidth(chars, offset, len);

				if ((anchor & Graphics.HCENTER) != 0)
					x -= textWidth >> 1;
				else if ((anchor & Graphics.RIGHT) != 0)
					x -= textWidth;

				if ((anchor & Graphics.BOTTOM) != 0)
					drawY -= height;
				else if ((anchor & Graphics.BASELINE) != 0)
					drawY -= baseline;
				else if ((anchor & Graphics.VCENTER) > 0)
					drawY -= height >> 1;

				// Code 1 draws nothing, and code 2 only moves x right by one pixel.
				for (int end = offset + len; offset < end; offset++)
				{
					if (chars[offset] == 1)
						continue;

					if (chars[offset] == 2)
					{
						x++;
						continue;
					}

					int index;

					// Positive means a drawn glyph, negative a spacing-only entry that just
					// advances x, and 0 an unknown character that is skipped.
					if ((index = glyphIndex(chars[offset])) > 0)
					{
						index--;

						byte w, h, left, top, advance;

						w = glyphWidth[index];
						h = glyphHeight[index];
						left = glyphLeft[index];
						top = glyphTop[index];
						advance = glyphAdvance[index];
						int glyphLeftX = x + left;
						int glyphTopY = drawY + top;

						// Clip the glyph cell against the requested area; a negative size means unbounded
						int cx = Math.max(glyphLeftX, clipX);
						int cy = Math.max(glyphTopY, clipY);
						// A glyph at x 10 that is 8 wide, with clip x 12 and width 100, gives cx
						// 12 and cw 18-12=6.
						int cw = (clipWidth < 0 ? glyphLeftX + w : Math.min(glyphLeftX + w, clipX + clipWidth)) - cx;
						int ch = (clipHeight < 0 ? glyphTopY + h : Math.min(glyphTopY + h, clipY + clipHeight)) - cy;

						if (cw > 0 && ch > 0)
						{
							g.setClip(cx, cy, cw, ch);
							// The sheet is offset so that its point (glyphX, glyphY) lands on the
							// glyph's cell, and the clip shows only that cell.
							sprite.draw(g, x + left - glyphX[index], drawY + top - glyphY[index]);
						}

						// Applied even when the glyph was fully clipped, so later characters keep
						// their positions.
						x += advance + extraSpacing;
					}
					else if (index < 0)
						x += spacingWidth[-1 - index];
				}
			}
		}
		catch (Exception ex)
		{}

		// popClip runs even after an exception, because the catch swallows it.
		ClipStack.popClip(g);
	}

	// Splits text into lines no wider than maxWidth; returns the characters, line starts, line lengths and line widths
	public final char[][] wrap(String str, int maxWidth)
	{
		// The four arrays returned are the characters, line starts, line lengths and line widths,
		// each value stored as one char.
		int i = 0, lineWidth = 0, lineStart = 0, breakAt = 0, length = str.length();
		StringBuffer starts = new StringBuffer(200), sizes = new StringBuffer(200), widths = new StringBuffer(200);
		char c, chars[] = str.toCharArray();

		while (i < length)
		{
			switch (c = chars[i])
			{
			// These codes fall through to the space case once the line has width.
			case 3:
			case 11:
			case 12:
				// Skipped at the start of a line, otherwise a break point like a space
				if (lineWidth == 0)
				{
					i++;
					continue;
				}
			case ' ':
				breakAt = i;
				break;
			// A newline ends the line; its length excludes the newline, and the next line starts
			// after it.
			case '\n':
				starts.append((char)lineStart);
				sizes.append((char)(i - lineStart));
				widths.append((char)lineWidth);
				lineWidth = 0;
				i++;
				breakAt = i;
				lineStart = i;
				continue;
			default:
				break;
			}

			int lastWidth = lineWidth;

			// The break triggers when the width reaches maxWidth, and lastWidth is the width
			// before the current character.
			if ((lineWidth += charWidth(c)) >= maxWidth)
			{
				starts.append((char)lineStart);
				widths.append((char)lastWidth);

				if (lineStart == breakAt)
				{
					// No break point on this line: cut before the current character
					sizes.append((char)(i - lineStart));
					breakAt = i;
					lineWidth = charWidth(c);
				}
				else
				{
					// With widths of 6 and maxWidth 20, "ab cd" breaks at 'c': the line keeps
					// length 2 and width 18, the space is skipped, and 'c' starts the next line at
					// width 6.
					sizes.append((char)(breakAt - lineStart));

					if (chars[breakAt] == ' ')
						breakAt++;

					lineWidth = charsWidth(chars, breakAt, i + 1 - breakAt);
				}

				lineStart = breakAt;
			}

			i++;
		}

		// Text after the last break becomes the final line, with its width measured again.
		if (length - lineStart > 0)
		{
			starts.append((char)lineStart);
			sizes.append((char)(length - lineStart));
			widths.append((char)charsWidth(chars, lineStart, length - lineStart));
		}

		return new char[][] { chars, starts.toString().toCharArray(), sizes.toString().toCharArray(), widths.toString().toCharArray() };
	}
}

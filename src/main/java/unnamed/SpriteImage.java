/*
 * Wraps an Image with its width and height packed into one int, and draws it whole, transformed or
 * by horizontal slice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SpriteImage
{
  public Image image;
  /**
   * Bits 0-11 hold the width, bits 12-23 the height and bit 24 a loaded flag, so each dimension
   * must stay below 4096.
   */
  private int packedSize;

  public final int getWidth()
  {
    return packedSize & 0xfff;
  }

  public final int getHeight()
  {
    return (packedSize & 0xfff000) >>> 12;
  }

  private void setSize(int width, int height)
  {
    packedSize = width | height << 12;
  }

  private void markLoaded()
  {
    packedSize |= 0x1000000;
  }

  protected SpriteImage() {}

  protected SpriteImage(byte[] data)
  {
    if(image == null)
    {
      image = Image.createImage(data, 0, data.length);
      setSize(image.getWidth(), image.getHeight());
    }
    markLoaded();
  }

  /**
   * Copies the w-by-h pixel block at (x, y) of source into a new image with alpha; setSize runs
   * first because getRGB takes getWidth() as the scan length.
   */
  protected SpriteImage(SpriteImage source, int x, int y, int w, int h)
  {
    setSize(w, h);
    markLoaded();
    int[] pixels = new int[w * h];
    source.image.getRGB(pixels, 0, getWidth(), x, y, w, h);
    image = Image.createRGBImage(pixels, w, h, true);
  }

  public final void draw(Graphics graphics, int x, int y)
  {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    drawWithTransform(graphics, x, y, 20, 0);
  }

  public final void drawWithAnchor(Graphics graphics, int x, int y, int anchor)
  {
    drawWithTransform(graphics, x, y, anchor, 0);
  }

  public final void drawWithTransform(Graphics graphics, int x, int y, int anchor, int transform)
  {
    // Rotation/flip transforms - draw a rotated portion of the image starting at (0,0) with full width/height
    if(transform != 0)
    {
      // Transforms apply to the full stored width and height, so the packed size must match the
      // image.
      graphics.drawRegion(image, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
      return;
    }
    // Normal draw - draw the whole image at (x, y) with given anchor
    graphics.drawImage(image, x, y, anchor);
  }

  public final void drawRegion(Graphics graphics, int srcX, int srcWidth, int srcHeight, int dstX, int dstY)
  {
    // Draws a region of this image starting at (srcX, 0)
    graphics.drawRegion(image, srcX, 0, srcWidth, srcHeight, 0, dstX, dstY, 20);
  }
}

package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

final public class ClipStack
{
  private static Stack clipStack = new Stack();

  // fills the graphics buffer with black (0x000000) pixels over the entire screen
  // this effectively clears whatever was previously drawn
  public static void fillBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
  }

  /**
   * Saves the clip as x, y, width, height.
   */
  public static void pushClip(Graphics graphics)
  {
    clipStack.push(new int[] {
      graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()
    });
  }

  /**
   * Must pair with an earlier pushClip. An empty stack throws EmptyStackException.
   */
  public static void popClip(Graphics graphics)
  {
    int[] clip = (int[])clipStack.pop();
    graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  public static void resetClip(Graphics graphics)
  {
    graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
  }
}

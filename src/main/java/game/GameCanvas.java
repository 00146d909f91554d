package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas. It hands its thread, painting, keys, commands and size and
 * visibility changes to GameEngine.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
   public GameCanvas()
   {
      // The engine draws over the whole display, with no title or command area.
      setFullScreenMode(true);
   }

   public final void run()
   {
      GameEngine.runLoop();
   }

   public final void paint(Graphics g)
   {
      GameEngine.paint(g);
   }

   public final void keyPressed(int code)
   {
      GameEngine.sendKey(code, true);
   }

   public final void keyReleased(int code)
   {
      GameEngine.sendKey(code, false);
   }

   public final void commandAction(Command command, Displayable screen)
   {
      GameEngine.handleCommand(command);
   }

   public final void sizeChanged(int width, int height)
   {
      GameEngine.layoutScreen(width, height);
   }

   // A device that sends hide and show notifications falsely can turn them off with
   // Glu-Ignore-Notify.
   public final void hideNotify()
   {
      if(!GameEngine.ignoreNotify)
      {
         GameEngine.suspend(true);
      }
   }

   public final void showNotify()
   {
      // Showing is passed on even when Glu-Ignore-Notify turns off the hide notification.
      GameEngine.startLoop();
   }
}

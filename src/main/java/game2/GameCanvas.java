/*
 * Connects a full-screen MIDP canvas to the static Engine. Visibility changes, key presses and
 * releases, commands, size changes, painting and the Runnable body are all forwarded to Engine
 * methods. Pointer events are accepted and ignored. launchUrl asks the platform to open a URL and
 * then signals that the application should be destroyed.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.Launcher;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{

	/**
	 * Full-screen mode hands all drawing and keys to Engine.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	public final void hideNotify()
	{
		// Both visibility callbacks act only while the descriptor does not ask to ignore them.
		if (!Engine.ignoreNotify)
			Engine.setPaused(true);
	}

	public final void showNotify()
	{
		if (!Engine.ignoreNotify)
			Engine.resume();
	}

	public final void keyPressed(int code)
	{
		Engine.keyEvent(code, true);
	}

	public final void keyReleased(int code)
	{
		Engine.keyEvent(code, false);
	}

	/**
	 * A failed platform request is printed, but doNotifyDestroyed still runs; any failure from it
	 * is swallowed.
	 */
	public static void launchUrl(MainMidlet host, String url)
	{
		try
		{
			try
			{
				Launcher.doPlatformRequest(url);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			Launcher.doNotifyDestroyed();
		}
		catch (Exception ex2)
		{}
	}

	public final void pointerPressed(int x, int y)
	{}

	public final void pointerReleased(int x, int y)
	{}

	public final void pointerDragged(int x, int y)
	{}

	/**
	 * Runs Engine.runLoop on whatever thread starts this canvas.
	 */
	public final void run()
	{
		Engine.runLoop();
	}

	public final void paint(Graphics g)
	{
		Engine.paint(g);
	}

	public final void commandAction(Command cmd, Displayable screen)
	{
		Engine.commandEvent(cmd);
	}

	public final void sizeChanged(int width, int height)
	{
		Engine.onSizeChanged(width, height);
	}
}

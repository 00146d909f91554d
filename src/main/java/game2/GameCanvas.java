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
	 * Full-screen mode hands all drawing and keys to Resources.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	public final void hideNotify()
	{
		// Both visibility callbacks act only while Resources is not already marked hidden.
		if (!Resources.hidden)
			Resources.setHidden(true);
	}

	public final void showNotify()
	{
		if (!Resources.hidden)
			Resources.restore();
	}

	public final void keyPressed(int code)
	{
		Resources.keyEvent(code, true);
	}

	public final void keyReleased(int code)
	{
		Resources.keyEvent(code, false);
	}

	public static void launchUrl(AppHost host, String url)
	{
		// Shutdown is attempted even when the platform request throws; an error during shutdown is
		// ignored.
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

	public final void run()
	{
		Resources.runLoop();
	}

	public final void paint(Graphics g)
	{
		Resources.paint(g);
	}

	public final void commandAction(Command cmd, Displayable screen)
	{
		Resources.commandEvent(cmd);
	}

	public final void sizeChanged(int width, int height)
	{
		Resources.onSizeChanged(width, height);
	}
}

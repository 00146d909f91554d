package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Layout;

final public class GameLoop
{
  // Array of 3 game property flags: index 0 = upselling enabled
  private static boolean[] flags = new boolean[3];
  public static GameCanvas canvas;
    // Reference to the MIDlet (main game class)
  public static Game_TST_2P midlet;
  
  // Timeout threshold for idle detection (0 = disabled)
  private static int idleThreshold = 0;
  // Array of 4 game threads: [0] = MIDlet thread
  public static Thread[] gameThreads = new Thread[4];
  // Flags for rendering and game state
  private static boolean needsPaint = true;
  private static boolean paused = true;
    // Forces full redraw on next paint frame
  private static boolean forceRedraw = false;
  public static Display display;
  // Dimensions of game canvas
  public static int screenHeight;  // Total game screen height
  public static int screenWidth;
  public static int halfScreenHeight;
  public static int halfScreenWidth;
  // Flag: render through an off-screen back buffer
  private static boolean useDoubleBuffer;
  // Double buffer for smooth rendering
  private static Image backBuffer = null;
    // Pending URL to load (null = no navigation requested)
  public static String pendingLoadUrl = null;
    // Timing for frame rate control
  private static long lastFrameTime;
  private static long frameDelta;
  private static long totalElapsed;
    // Frame rate limit mode: 0 = short sleep, otherwise 100 ms per frame
  public static int frameLimitMode = 0;
    // Threads of the game loop
  private static Thread loopThread;
  private static Thread runningThread;
  // Supporting variables
  private static String upsellValue;
  private static int canvasVariance;
  public static String version;
  public static boolean needsFullRedraw = true;

  // Initializes and returns the main game canvas
  public static GameCanvas createCanvas()
  {
    canvas = new GameCanvas();
    display = Display.getDisplay(midlet);
    // The variance is added to the canvas height in resizeBuffers. For example, height 300 with
    // variance 20 gives screenHeight 320.
    canvasVariance = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Canvas-Variance", "0"));
    resizeBuffers(canvas.getWidth(), canvas.getHeight());
    return canvas;
  }

  // Requests garbage collection (memory cleanup)
  public static void collectGarbage()
  {
    System.gc();
  }
  
  // Reads application configuration properties and initializes game state
  public static void readAppProperties()
  {
    version = midlet.getPropertyOrDefault("MIDlet-Version", "0.0.0");
    SoftKeys.leftKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Left-Key-Code", String.valueOf(-6)));
    SoftKeys.rightKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Right-Key-Code", String.valueOf(-7)));
    SoftKeys.backKeyCode = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Back-Key-Code", String.valueOf(-8)));
    SoftKeys.initSoftKeys(Layout.parseBoolean(midlet.getPropertyOrDefault("Glu-Softkey-Reverse", null)));
    Layout.parseBoolean(midlet.getPropertyOrDefault("Glu-Ignore-Notify", null));
    upsellValue = midlet.getPropertyOrDefault("Glu-Upsell", "0");
    midlet.getPropertyOrDefault("Glu-Upsell-URL", null);
    flags[0] = !"0".equals(upsellValue);
    Layout.parseBoolean(midlet.getPropertyOrDefault("Glu-No-Vibration", null));
    useDoubleBuffer = Layout.parseBoolean(midlet.getPropertyOrDefault("Glu-Use-Double-Buffer", null));
    Layout.parseBoolean(midlet.getPropertyOrDefault("Glu-Cheats-Enable", null));
    ResourceCache.debugMode = Layout.parseBoolean(midlet.getPropertyOrDefault("Glu-Test-Localisation", null));
    idleThreshold = Integer.parseInt(midlet.getPropertyOrDefault("Glu-Idle-Threshold", "0"));
    ResourceCache.selectByName(midlet.getPropertyOrDefault("Glu-Locale", null));
    MainMenu.moreGamesUrl = midlet.getPropertyOrDefault("Glu-GMG-URL", null);
  }

  // Attempts to read and verify the stored preferences record
  public static void probeStream()
  {
  if(RecordStoreHelper.hasRecords())
      try
      {
        byte[] data = RecordStoreHelper.readRecord();
        (new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
      }
      catch(IOException ex)
      {
        RecordStoreHelper.deleteStore();
      }
  }

  // Reallocates screen buffers if dimensions exceed current capacity
  public static void resizeBuffers(int width, int height)
{
    // useDoubleBuffer comes from readAppProperties. If that has not run yet, no back buffer is
    // made here.
    int bufferHeight = height + canvasVariance;
    // The buffer is only reallocated when it is missing or grows. A smaller size keeps the larger
    // image.
    if(useDoubleBuffer && (backBuffer == null || bufferHeight > screenHeight || width > screenWidth))
    {
      // Drops the old image before allocating the new one, so both need not be held at once.
      backBuffer = null;
      backBuffer = Image.createImage(width, bufferHeight);
    }
    screenWidth = width;
    halfScreenWidth = width >>> 1;
    screenHeight = bufferHeight;
    halfScreenHeight = bufferHeight >>> 1;
  }

  // Main game loop - called by the rendering thread
  public static void runGameLoop()
  {
    Thread thread = Thread.currentThread();
    // Ensure only one instance of game loop runs at a time
    synchronized(canvas)
    {
      // A thread that is no longer loopThread gives up here. The current loopThread polls every 50
      // ms, holding the canvas lock, until the previous loop clears runningThread on exit. So a
      // resume never runs two loops at once.
      while(runningThread != null)
      {
        if(loopThread != thread)
        {
          return;
        }
        Utils.sleep(50L);
      }
      runningThread = thread;
    }
    long currentTimeMillis;
    do
    {
      // Reset paint flag
      forceRedraw = false;
      // Wait for minimum frame time (10ms = 100 FPS)
      long elapsed;
      // Busy-waits instead of sleeping so that at least 10 ms always pass between frames.
      while((elapsed = (currentTimeMillis = System.currentTimeMillis()) - lastFrameTime) < 10L) {}
      lastFrameTime = currentTimeMillis;
      // Pause if the frame gap exceeds the idle threshold
      if(idleThreshold > 0 && elapsed > idleThreshold)
      {
        // With false, pauseGame leaves paused unset. It only stops sound, clears the keys held down
        // and requests redraws, and its forceRedraw makes this frame paint black.
        pauseGame(false);
      }
      // Replace frame deltas over 1 second with the previous delta
      if(elapsed > 1000L)
      {
        // A gap over one second reuses the last delta, so game time does not jump. resumeGame
        // seeds frameDelta with 1000 for the first frame.
        elapsed = frameDelta;
      }
      frameDelta = elapsed;
      // Skip update if paused
      if(paused)
      {
        Utils.sleep(50L);
      } else
      {
        // Sync point: update all game systems
        synchronized(midlet)
        {
          // Copy input key state to processed key state
          SoftKeys.keyState = SoftKeys.keyPressed;
          // Keys pressed between frames are handed to the update as one snapshot, then cleared so
          // each press is seen in a single frame.
          SoftKeys.keyPressed = 0;    // Reset input buffer
          // Update game state machine
          StateController.update((int)elapsed);
        }
        // State 13 ends the game loop
        if(StateController.state == 13)
        {
          // Once loopThread no longer equals runningThread, the do-while ends after this pass.
          loopThread = null;
          // If external URL is pending, navigate to it
          if(pendingLoadUrl != null)
          {
            System.out.println("111111111111111111111 pr");
            GameCanvas.requestUrl(midlet, pendingLoadUrl);
            // Otherwise exit normally
          } else
            {
              System.out.println("3333333333333333333 pr");
              // If a game was chosen, launch it, else terminate app
              if(StateController.launchRequested)
              {
                StateController.launchDemo(GameFlow.chosenGame);
              } else
                {
                  midlet.notifyDestroyed();
                }
            }
        }
      }
      // Trigger screen repaint unless paused
      if(!paused)
      {
        needsPaint = true;
        canvas.repaint();
        canvas.serviceRepaints();
      }
      // Calculate required sleep time for frame pacing
      long sleepTime = 100L;
      if(frameLimitMode == 0)
      {
        // elapsed is at least 10 here, so 0 - elapsed is negative and the sleep is always 20 ms.
        sleepTime = Math.max(0L - elapsed, 20L);
      }
      totalElapsed += elapsed;
      if(sleepTime > 0L)
      {
        Utils.sleep(sleepTime);
      }
    } while(loopThread == runningThread);
    // Clear our thread reference if loop exits
    runningThread = null;
  }

  // Renders current game state to screen
  public static void paintFrame(Graphics graphics)
  {
    // needsPaint is set only by an unpaused loop pass, so system-triggered repaints while paused
    // draw nothing.
    if(!needsPaint)
{
      // Nothing to paint - skip frame
      return;
    }

    try
    {
      // Use back buffer if available for smooth double-buffered rendering
      Graphics target;
      if(useDoubleBuffer && backBuffer != null)
{
        target = backBuffer.getGraphics();  // Get graphics context for back buffer
      } else
      {
        target = graphics;      // Direct rendering to screen
      }

      // Full screen reset if needed
      if(needsFullRedraw)
      {
        ClipStack.resetClip(target);      // Remove any clipping regions
        ClipStack.fillBackground(target); // Fill with opaque black (0x000000)
        needsFullRedraw = false;
      }

      // Render current game state and UI to target buffer
      synchronized(midlet)
      {
        StateController.paint(target);  // Draw game objects and current menu
        SoftKeys.paint(target);         // Overlay softkey UI elements
      }

      // Clear target buffer on forced redraw
      if(forceRedraw)
      {
        ClipStack.resetClip(target);
        ClipStack.fillBackground(target);
      } else
      {
        // If using double buffer, copy rendered frame to screen
        if(useDoubleBuffer && backBuffer != null)
        {
          // In MIDP an anchor of 0 is treated as TOP|LEFT.
          graphics.drawImage(backBuffer, 0, 0, 0);
        }
      }

      // Mark frame as rendered - ready for next update
      needsPaint = false;

    }
    catch(Exception ex)
    {
      // Stop game loop on any rendering error
      loopThread = null;
    }
  }

  /**
   * Only resetThread true really pauses: it ends the loop and sets paused.
   */
  protected static void pauseGame(boolean resetThread)
  {
    if(!paused)
    {
      SoundPlayer.stop();
      if(resetThread)
      {
        loopThread = null;
        paused = true;
        ResourceCache.paused = true;
      }
      SoftKeys.clearKeysDown();
      needsFullRedraw = true;
      TextMenu.needsRedraw = true;
    }
    forceRedraw = true;
  }

  protected static void resumeGame()
  {
    TextMenu.needsRedraw = true;
    if(paused)
    {
      SoundPlayer.stop();
      paused = false;
      ResourceCache.paused = false;
      // Restarts timing so the first elapsed value does not include the paused time.
      lastFrameTime = System.currentTimeMillis();
      frameDelta = 1000L;
      (loopThread = new Thread(canvas)).start();
      SoundPlayer.play(184549696, true);
    }
  }
  
  public static void startThread()
  {
    gameThreads[0] = new Thread(midlet);
    gameThreads[0].start();
  }
}

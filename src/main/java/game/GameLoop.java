package game;

import unnamed.MIDletInterface;

/**
 * The game's host, which the launcher creates for choice 0. It is GameEngine.input: the worker
 * threads run it, and run does the job that GameEngine.workerJob names.
 */
public final class GameLoop implements MIDletInterface, Runnable
{
   public GameLoop()
   {
   }

   public final void init()
   {
      GameEngine.input = this;
      GameEngine.loadSettings(true);
      GameEngine.initCanvas();
   }

   public final void startApp()
   {
      // setCurrent is skipped when the canvas already shows.
      if(GameEngine.display.getCurrent() != GameEngine.canvas)
      {
         GameEngine.display.setCurrent(GameEngine.canvas);
      }
      GameEngine.startLoop();
   }

   public final void pauseApp()
   {
      GameEngine.suspend(true);
   }

   public final void destroyApp()
   {
   }

   /**
    * Each job clears its slot in GameEngine.threads when it ends, which is what the screens that
    * wait for it look at.
    */
   public final void run()
   {
      // Read once at the start, so the slot cleared at the end is the one this job was started
      // for, even if workerJob changes meanwhile.
      int job = GameEngine.workerJob;
      try
      {
         switch(job)
         {
         case 0:
            GameEngine.loadStrings();
            break;
         case 5:
            GameEngine.enterLevel();
            break;
         case 6:
            // The song list: the server's, merged with the one in memory (stored first, so results played
            // since are kept) or, on the first call, the stored one.
            GameEngine.songs = GameEngine.mergeSongs(GameEngine.songs, GameEngine.connected ? GameEngine.requestRanking() : null);
            break;
         case 7:
            GameEngine.handshake();
            break;
         case 8:
         case 9:
            // uploadScores sends the song list's scores: where no screen has loaded the list yet, it is loaded first, as job 6 does.
            if(GameEngine.songs == null)
            {
               // Without a connection the list is merged with null, from the stored one alone.
               GameEngine.songs = GameEngine.mergeSongs(null, GameEngine.connected ? GameEngine.requestRanking() : null);
            }
            GameEngine.uploadScores();
            break;
         case 10:
            // The options' cache item: the downloaded songs are dropped.
            Options.clear();
            break;
         // Any other job number ends at once but still frees its slot.
         default:
            break;
         }
      }
      finally
      {
         // In finally, so a job that throws still frees its slot and no screen waits on it
         // forever.
         GameEngine.threads[job] = null;
      }
   }
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The main framework environment for a game, providing timers,
 * threads, sound management, and screen stacking.
 */
public abstract class GameScreen extends BaseCanvas
   implements CommandListener, Runnable
{

   /**
    * Width of the screen.
    */
   public int screenWidth;
   /**
    * Height of the screen.
    */
   public int screenHeight;
   /**
    * Graphics context for rendering to the device screen.
    */
   public Graphics graphics = null;
   /**
    * Flag indicating whether the soft key menu should be displayed.
    */
   public boolean menuOpen = false;
   /**
    * Renderer that supports draw effects on bitmap fonts.
    */
   public WrappedText textRenderer;
   /**
    * Array of fonts used by all screens.
    */
   public BitmapFont[] fonts;
   public boolean loadingDone;
   public boolean splashDone;
   /**
    * Number of load steps, the end of the splash bar.
    */
   public int loadSteps;
   /**
    * Load steps done so far, counted up to loadSteps for the splash bar.
    */
   public static int loadProgress;
   /**
    * Saved soft keys, restored when the menu is closed.
    */
   public int savedLeftKey = -1;
   public int savedRightKey = -1;
   /**
    * Id of the current screen.  -1 indicates that there is no screen to display.
    */
   public int currentScreen;
   /**
    * Id of the previously viewed screen.
    */
   public int previousScreen;
   /**
    * Id of the thread task that is to be executed at startup.
    */
   public int threadRequest = -1;
   /**
    * Asynchronous thread that runs the main framework timers.
    */
   public Thread workerThread = null;
   /**
    * Thread to play sound effects.
    */
   public Thread soundThread;
   /**
    * timerLock guards timer changes and wakes the idle timer loop. soundLock wakes the sound
    * thread. notifyLock is only notified at shutdown.
    */
   public Object timerLock = new Object();
   public Object soundLock = new Object();
   public Object notifyLock = new Object();
   /**
    * Signal to shut down the game.
    */
   public boolean stopped = false;
   /**
    * Time of the last timer tick in milliseconds.
    */
   public long lastTickTime;
   /**
    * Time elapsed on each timer.
    */
   public int[] elapsedTimes;
   /**
    * Duration of timer intervals.
    */
   public int[] timerIntervals;
   /**
    * Flag indicating whether each timer is running.
    */
   public boolean[] timerActive;
   /**
    * Index of the timer that fired last.
    */
   public int timerIndex;
   /**
    * Flag indicating that the timers have been suspended.
    */
   public boolean timersPaused = false;
   /**
    * Option passed along with the requested sound.
    */
   public int soundOption = 1;
   /**
    * Resource id of the sound effect to play in the background thread.
    */
   public int soundId;
   public int animationLevel;
   /**
    * In-game menu that can be drawn on the screen.
    */
   public SoftKeyMenu menu;
   private int sleepLimit = -2;
   private boolean autoRepaint = true;
   private Object threadLock = new Object();
   /**
    * Counts wake-ups, so a notify sent before the timer thread starts waiting is not lost.
    */
   private int pendingTicks = 0;
   /**
    * Plays the same role for the sound thread.
    */
   private int soundPending = 0;
   /**
    * Status of the rendering method: either drawing or not.
    */
   public boolean painting = false;

   /**
    * Create a new game screen.
    */
   public GameScreen(MIDlet game)
   {
      super.midlet = game;
      // The size is read once here and not updated later.
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      lastTickTime = System.currentTimeMillis();
      // There are six timers, with ids 0..5. Timer 1 runs System.gc and timer 3 is a one-shot
      // redraw; the others go to onKey.
      elapsedTimes = new int[6];
      timerIntervals = new int[6];
      timerActive = new boolean[6];
      for (int i = 0; i < 6; i++)
      {
         elapsedTimes[i] = 0;
         timerIntervals[i] = 100;
         timerActive[i] = false;
      }
      timersPaused = false;
      currentScreen = -1;
      previousScreen = -1;
      menu = new SoftKeyMenu();
      animationLevel = 1;
      // SoftKeyMenu reaches the screen through this reference to request sounds. The most recently
      // built screen wins.
      GameRegistry.current = this;
   }

   /**
    * Swap in a new screen (make current).
    */
   public final void changeScreen(int screenId, boolean updateHistory)
   {
      // The exit callback gets the old id, which is -1 on the first call. The enter callback gets
      // the new id.
      if (updateHistory)
      {
         previousScreen = currentScreen;
      }
      onScreenExit(currentScreen);
      currentScreen = screenId;
      onScreenEnter(currentScreen);
   }

   /**
    * Screen entrance callback.
    */
   public abstract void onScreenEnter(int screenId);

   /**
    * Screen exit callback.
    */
   public abstract void onScreenExit(int screenId);

   /**
    * Sets the soft-key labels; called with the saved ones when the menu is closed.
    */
   public void setSoftKeys(int left, int right)
   {
   }

   /**
    * Handle an event from the phone, such as pressing the back softkey.
    */
   public final void commandAction(Command c, Displayable d)
   {
   }

   /**
    * Translate platform-dependent keycodes and handle the key.
    */
   public final void keyPressed(int keyCode)
   {
      // Any exception from key handling is swallowed here so it never reaches the platform's event
      // thread.
      try
      {
         handleKey(mapKey(keyCode));

      }
      catch (Exception ex)
      {
      }
      return;
   }

   /**
    * Key handler; also receives -4 when a timer fires.
    */
   public final void handleKey(int keyCode)
   {

      // Waits for any redraw to finish before game state changes. graphics must be assigned before
      // any key or timer arrives, because it is the lock.
      synchronized (graphics)
      {
         while (painting)
         {
            try
            {
               if (painting)
               {
                  graphics.wait();
               }
            }
            catch (Exception ex)
            {
            }
         }
      }

      int result;
      if (menuOpen)
      {
         // On -3 the key still goes on to onKey below after shutdown. On -1 it is handled
         // normally.
         if ((result = menu.handleMenuKey(keyCode)) == -3)
         {
            shutdown(true);
         }
         else if (result == -2)
         {
            menuOpen = false;
            setSoftKeys(savedLeftKey, savedRightKey);
            refresh();
            return;
         }
      }

      // -4 is the synthetic key for a timer firing, and timerIndex says which timer fired.
      if (keyCode == -4)
      { // a timer fired
         switch (timerIndex)
         {
            case 1:
               System.gc();
               break;
            case 3: // one-shot redraw timer
               // While the screen is hidden, timer 3 keeps firing until a later firing finds it
               // shown. Clearing painting keeps refresh from returning early.
               if (this.isShown())
               {
                  painting = false;
                  refresh();
                  stopTimer(3);
               }
               // Timer 3 never reaches onKey.
               return;
            default:
               // non-reserved timer, custom handling
               break;
         }
      }
      // The screen is redrawn only when onKey reports a change.
      if (onKey(keyCode))
      {
         refresh();
      }
      return;
   }

   /**
    * Game screen key handler.
    */
   public abstract boolean onKey(int keyCode);

   /**
    * Start a worker thread with a given task to perform.
    */
   public final Thread startWorker(int newState)
   {
      // Blocks until the new thread has taken threadRequest, so back-to-back calls cannot
      // overwrite each other's request. threadLock.wait releases the lock so run can enter.
      synchronized (threadLock)
      {
         Thread newThread = new Thread(this);
         threadRequest = newState;
         newThread.start();
         while (threadRequest != -1)
         {
            try
            {
               threadLock.wait();
            }
            catch (Exception ex)
            {
            }
         }
         return newThread;
      }
   }

   /**
    * Determine the requested thread, then execute it.
    */
   public final void run()
   {
      int requestingState;
      // calling thread has synchronized on threadLock
      synchronized (threadLock)
      {
         // Resetting the request to -1 is what releases startWorker.
         requestingState = threadRequest;
         threadRequest = -1;
         // pulse launch of our thread
         threadLock.notify();
      }
      switch (requestingState)
      {
         // Ids 0..3 are reserved, with 1 doing nothing. Every other id goes to onTask.
         case 0: // timer thread
            timerLoop();
            break;
         case 1:
            break;
         case 2: // sound thread
            soundLoop();
            break;
         case 3: // render thread
            refresh();
            runTask();
            break;
         default:
            onTask(requestingState);
            break;
      }
   }

   /**
    * Task callback that can run in its own thread.
    */
   public abstract void onTask(int requestType);

   /**
    * Timing loop that fires the active timers.
    */
   public final void timerLoop()
   {
      // The time elapsed is added to each active timer, and any overshoot carries into the next
      // interval. For example, an interval of 100 with 130 elapsed fires and keeps 30. The sleep
      // is the shortest remaining time, at most 1000 ms.
      boolean updated = false;
      int sleepTime;
      try
      {
         while (!stopped)
         {
            boolean shouldSleep = false;
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastTickTime;
            lastTickTime += elapsed;
            sleepTime = 1000;
            updated = false;
            for (int i = 0; i < 6; i++)
            {
               // timer 3 keeps running while the timers are paused
               if (timersPaused && i != 3)
               {
                  continue;
               }
               if (timerActive[i])
               {
                  shouldSleep = true;
                  elapsedTimes[i] += elapsed;
                  if (elapsedTimes[i] >= timerIntervals[i])
                  {
                     // handleKey runs on this timer thread and may block while a redraw is in
                     // progress.
                     elapsedTimes[i] -= timerIntervals[i];
                     timerIndex = i;
                     handleKey(-4);
                     updated = true;
                  }
                  else
                  {
                     // For example, an interval of 100 with 70 elapsed sleeps at most 30 ms.
                     long delta = timerIntervals[i] - elapsedTimes[i];
                     if (delta < sleepTime)
                     {
                        sleepTime = (int) delta;
                     }
                  }
               }
            }
            // With no running timer, the loop blocks until scheduleTimer or shutdown notifies it.
            if (!shouldSleep)
            {
               synchronized (timerLock)
               {
                  if (pendingTicks == 0 && !stopped)
                  {
                     try
                     {
                        timerLock.wait();
                     }
                     catch (InterruptedException e)
                     {
                     }
                  }
                  if (pendingTicks > 0)
                  {
                     pendingTicks--;
                  }
               }
               continue;
            }
            // After any firing the loop runs again at once to recompute the times.
            if (!updated && sleepTime > 0)
            {
               try
               {
                  Thread.sleep(sleepTime);
               }
               catch (Exception ex)
               {
               }
            }
         }
      }
      catch (Exception ex)
      {
      }
      // Clearing this lets scheduleTimer or runTask start a new timer thread.
      workerThread = null;
   }

   /**
    * Activate one of the free timers on a recurring interval.
    */
   public final void scheduleTimer(int timerId, int interval)
   {
      // The timer thread is started lazily on first use.
      if (workerThread == null)
      {
         workerThread = startWorker(0);
      }
      synchronized (timerLock)
      {
         timerActive[timerId] = true;
         timerIntervals[timerId] = interval;
         elapsedTimes[timerId] = 0;
         // update with current time in case of a long wait
         lastTickTime = System.currentTimeMillis();
         // The time since the last pass is dropped for every timer, not only this one.
         pendingTicks++;
         timerLock.notify();
      }
   }

   /**
    * Toggle resumption of all timers after they have been suspended.
    *
    */
   public final void resumeTimers()
   {
      synchronized (timerLock)
      {
         timersPaused = false;
         for (int i = 0; i < 6; i++)
         {
            if (timerActive[i])
            {
               // Resetting the clock drops the paused time, so timers do not fire a burst on
               // resume. The loop is woken only if some timer is active.
               lastTickTime = System.currentTimeMillis();
               pendingTicks++;
               timerLock.notify();
               break;
            }
         }
      }
   }

   /**
    * Suspend all timers except timer 3.
    */
   public final void pauseTimers()
   {
      // No lock is taken. The loop picks this up on its next pass, and timer 3 is exempt.
      timersPaused = true;
   }

   /**
    * Deactivate one of the timers.
    */
   public final void stopTimer(int timerId)
   {
      // The elapsed time is kept; scheduleTimer resets it.
      timerActive[timerId] = false;
   }

   /**
    * Sound thread loop: plays the requested sound, or stops all sounds on -2.
    */
   public final void soundLoop()
   {
      // The first pass plays the id set before the thread started. -2 stops all sounds and -1
      // means nothing is queued.
      while (!stopped)
      {
         if (soundId == -2)
         {
            stopSounds();
         }
         else if (soundId != -1)
         {
            playSound(soundId, soundOption);
         }
         synchronized (soundLock)
         {
            // A sound asked for during playback is kept for the next pass.
            if (soundPending == 0 && !stopped)
            {
               soundId = -1;
               try
               {
                  soundLock.wait();
               }
               catch (InterruptedException e)
               {
               }
            }
            soundPending = 0;
         }
      }
   }

   /**
    * Queue a sound to be played on the sound thread.
    */
   public final void queueSound(int soundID, int option)
   {
      try
      {
         // The request is dropped silently when sounds aren't loaded, the id is negative, the
         // option is 0 or the volume is 0 or less.
         if (!BaseCanvas.soundsLoaded)
         {
            return;
         }
         if (soundID < 0)
         {
            return;
         }
         if (option == 0)
         {
            return;
         }
         if (BaseCanvas.volume <= 0)
         {
            return;
         }
         if (soundThread == null)
         {
            // The fields are set before the thread starts so its first pass plays this sound.
            soundId = soundID;
            soundOption = option;
            soundThread = startWorker(2);
         }
         else
         {
            synchronized (soundLock)
            {
               soundId = soundID;
               soundOption = option;
               soundPending = 1;
               soundLock.notify();
            }
            // Gives the sound thread a chance to run promptly.
            Thread.yield();
         }
      }
      catch (Throwable t)
      {
         System.out.println("In SoundRequest, Exception thrown!!");
         t.printStackTrace();
      }
   }

   /**
    * Runs doTask, starting the timer thread if needed. It always ends by sending -5 to handleKey,
    * even when doTask throws.
    */
   public final void runTask()
   {
      if (workerThread == null)
      {
         workerThread = startWorker(0);
      }
      try
      {
         doTask();
      }
      catch (Throwable ex)
      {
         loadProgress = loadSteps;  // a failed load fills the splash bar

      }
      handleKey(-5);
   }

   /**
    * Main task, run on the render thread after the first redraw.
    */
   public abstract void doTask() throws Throwable;

   /**
    * Save settings and shut down.
    */
   public final void shutdown(boolean fromAppMgr)
   {
      // only one shutdown request is processed
      if (stopped)
      {
         return;
      }
      // a request from outside the application manager opens the menu first
      if (!fromAppMgr && !menuOpen)
      {
         menuOpen = true;
         return;
      }
      // stopped is set under the lock and each waiting loop is notified so they exit. onShutdown
      // runs last.
      synchronized (timerLock)
      {
         stopped = true;
         timerLock.notify();
      }
      synchronized (soundLock)
      {
         soundLock.notify();
      }
      synchronized (notifyLock)
      {
         notifyLock.notify();
      }
      onShutdown();
   }

   public abstract void onShutdown();

   public final void refresh()
   {
      // A call made while painting returns at once, and that draw request is dropped. The check is
      // outside the lock, so concurrent callers still serialize on graphics.
      if (painting)
      {
         return;
      }
      synchronized (graphics)
      {
         painting = true;
         try
         {
            render();
         }
         catch (Exception ex)
         {
         }
         // always wake up threads waiting for the drawing to finish
         painting = false;
         graphics.notifyAll();
      }
      // Shown outside the lock: the emulator's flush from another thread waits for its event
      // thread, which may itself be waiting for this lock to hand a key to handleKey.
      flushGraphics();
      return;
   }

   public final void paint(Graphics graphics)
   {
      // Drawing is done in refresh(); this only shows the off-screen buffer, which the
      // emulator's flushGraphics repaints through here.
      super.paint(graphics);
   }

   public abstract void render();

   /**
    * Show the screen edits to the user and redraw the screen.
    */
   public final void showNotify()
   {

      // Redraws only once a load step is done.
      if (loadProgress > 0)
      {
         painting = false;
         refresh();
      }
   }

   /**
    * Handle the hiding of this screen; nothing to do.
    */
   public final void hideNotify()
   {

   }
}

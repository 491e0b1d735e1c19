package Uno;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.UnoGame;

/**
 * The phone calls startApp again on every resume, so this class must tell a first launch apart
 * from a resume.
 */
public class UnoBase extends MIDlet
{

   /**
    * The main game instance.
    */
   public UnoGame game;
   /**
    * Flag to keep from loading multiple game instances.
    */
   public boolean started;

   /**
    * Called by the phone to pause the application.
    */
   public final void pauseApp()
   {
      // The phone may pause before startApp has created the game, so game can still be null here.
      if (game != null)
      {
         game.pauseTimers();
      }
   }

   /**
    * Called by the phone to start or resume the application.
    */
   public final void startApp() throws MIDletStateChangeException
   {
      // Without this flag, each resume would build a second game instance.
      if (!started)
      {
         started = true;
         game = new UnoGame(this);
         // The canvas is made current before screen 0 is entered and first drawn.
         Display.getDisplay(this).setCurrent(game);
         game.changeScreen(0, false);
         game.refresh();
      }
      else
      {
         if (game != null)
         {
            game.resumeTimers();
            game.refresh();
         }
      }

   }

   /**
    * Called by the phone to destroy the application.
    */
   public final void destroyApp(boolean unconditional)
   {
      if (game != null)
      {
         game.shutdown(true);
      }
   }

   /**
    * Notify the phone that the game is done.
    */
   public final void quit()
   {
      notifyDestroyed();
   }
}

/*
 * Maps soft-key codes to menu results for GameScreen.handleKey, which shuts down on -3 and closes
 * the menu on -2; menuState decides which keys confirm.
 */
package unnamed;

public final class SoftKeyMenu extends GameRegistry
{

   public int menuState = 1;

   public SoftKeyMenu()
   {
      super(10, 10, 100, 80);
   }

   /**
    * Returns -3 to confirm, -2 to close the menu, -1 to ignore the key.
    */
   public final int handleMenuKey(int keyCode)
   {

      // In the default state 1 every listed key confirms. States 0 and 3 make -24/-1 ignored, and
      // states 2 and 3 make -3/-2 close the menu with the deny sound.
      switch (keyCode)
      {

         case -24:
         case -1:
            if (menuState != 0 && menuState != 3)
            {
               GameRegistry.current.queueSound(soundAccept, 1);
               return -3;
            }
            return -1;
         case -3:
         case -2:
            if (menuState != 2 && menuState != 3)
            {
               GameRegistry.current.queueSound(soundAccept, 1);
               return -3;
            }
            GameRegistry.current.queueSound(soundDeny, 1);
            return -2;
         default:
            return -1;
      }


   }
}

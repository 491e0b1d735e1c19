/*
 * Holds the fixed strings of the menus and text screens as static arrays, with no logic of its
 * own. Menu tables are arrays of rows, each row an array of choice labels, which is the shape
 * OptionMenu copies. mainMenuIds gives each main-menu row an id so a caller can select by id;
 * because 1 is left out, setSelected(2) moves the cursor to row 1, while rowOf(1) returns -1 and
 * setSelected(1) leaves the cursor where it was. The option arrays are read with a setting's
 * current value as the index, so a value past an array's end would throw at lookup.
 */
package unnamed;

/**
 * Game text items.
 */
public final class MenuText
{

   /**
    * Each row holds one label, and rows line up with mainMenuIds.
    */
   public static final String[][] mainMenuItems =
   {
      {
         "Play UNO"
      },
      {
         "My Stats"
      },
      {
         "Settings"
      },
      {
         "Help"
      },
      {
         "About"
      },
      {
         "Exit"
      }
   };
   /**
    * Each value is the id for the mainMenuItems row at the same position.
    */
   public static final int[] mainMenuIds =
   {
      0,
      2,
      3,
      4,
      5,
      6
   };
   /**
    * These label arrays are indexed by setting value: 0 for off, 1 for on.
    */
   public static final String[] soundOption =
   {
      "Sound OFF",
      "Sound ON"
   };
   /**
    * In an OptionMenu row, a two-label array wraps under left and right: from index 1, left gives
    * (1 + 1) % 2 = 0 and right gives (1 + 1) % 2 = 0, so either key flips the setting.
    */
   public static final String[] animationOption =
   {
      "Animation OFF",
      "Animation ON"
   };
   /**
    * With exactly two labels, left and right in an OptionMenu act alike on this row; a third label
    * would make them differ and let the chosen index, and so the setting value, reach 2.
    */
   public static final String[] vibrationOption =
   {
      "Vibrate OFF",
      "Vibrate ON"
   };
   /**
    * Indexed by mode, 0..2.
    */
   public static final String[] playAsOption =
   {
      "Always Guest",
      "Always ",
      "Ask Each Time"
   };
   /**
    * A one-label row cannot be stepped: OptionMenu.handleKey returns -1 for left and right when a
    * row has fewer than two labels, so this row only matters when the caller handles OK on it.
    */
   public static final String[] avatarOption =
   {
      "Change Avatar"
   };
   /**
    * A single label as well, so left and right leave it at index 0; the in-game key test opens the
    * control help from a Control row with OK.
    */
   public static final String[] helpOption =
   {
      "Control"
   };
   /**
    * One label again, so handleKey never changes which label OptionMenu draws for this row.
    */
   public static final String[] quitOption =
   {
      "Leave Table"
   };
   /**
    * The four topics match the four entries of helpTexts in order.
    */
   public static final String[][] helpMenuItems =
   {
      {
         "How To Play"
      },
      {
         "Scoring"
      },
      {
         "Tips and Tricks"
      },
      {
         "Control"
      }
   };
   /**
    * "\n" starts a new line when wrapped. The leading two-space indents survive unless trimmed.
    * Characters must stay in 32..127, since others get no width and are not drawn.
    */
   public static final String[] helpTexts =
   {
      "OBJECT OF THE GAME\n  Score points by getting rid of all the cards in your hand before your opponents.  View leading scores on www.cardgame-scores.example.\n\nRULES\n  Each player is dealt 7 cards.  The remaining cards form a DRAW pile and a DISCARD pile.\n  On your turn, play a card to the DISCARD pile that matches number, color or symbol, or take a card from the DRAW pile.\n  Before a player discards a card that would leave just one card in their hand, they must signal 'UNO' to the other players by pressing the (1) key.  If a player forgets to call UNO, the next player may press the (1) key to challenge the first player, who will then be dealt two penalty cards for forgetting to call UNO.\n  Once a player has no cards left, the hand is over, points are scored and play starts over again.\n\nACTION CARDS\n  Draw Two - next player draws 2 cards and loses the turn.\n  Reverse - reverses direction of play.\n  Skip - next player loses their turn.\n  Wild - player selects a color to continue play.  May be played at any time.\n  Wild Draw Four - player selects a color to continue play and next player draws 4 cards and loses the turn.  May only be played if no other card in hand matches color on the DISCARD pile.\n\nCHOOSE OPPONENTS\n  You can play the computer opponents or play other humans by passing the phone back and forth between players. You can set up the players in the Choose Opponents menu.\n\nWINNING\nA traditional game is played where the objective is to win the most points. When someone goes out, that player receives the points left in the opponents' hands. When someone reaches the game limit, the game is over and the person with the highest score wins. The game limit can be selected by the player at the start of a game.\n",
      "Number cards (0-9): face value\n\nDraw Two, Reverse, Skip:  20 points\n\nWild, Wild Draw Four:  50 points",
      "  During play, press the menu button (*), to leave a game or change settings.\n\n  Remember to call UNO by pressing the (1) key before you discard your second remaining card.\n\n  Playing as guest allows you to share your game without changing your score.\n\n  When an opponent is close to playing their last card, discard your cards with high point values to reduce your opponent's winning score.\n\n  Consider using Draw Two and Draw Four cards against opponents who are getting low in cards.",
      "1 = Call or Challenge UNO\n2 = Up\n4 = Left\n5 = Select/OK\n6 = Right\n7 = Scroll cards left\n8 = Down\n9 = Scroll cards right\n0 = Change card sorting\n* = In-Game Menu\n# = Toggle Name/Scores\n"
   };
   /**
    * Row 0 is the heading.
    */
   public static final String[] starHelp =
   {
      "CONTROL",
      "1=Call/Challenge Uno",
      "2=Up  4=Lt  6=Rt  8=Dn",
      "5=Ok 0=Sort 7/9=Scroll Cards",
      "*=Menu  #=Toggle Name"
   };
   /**
    * Row 0 is the heading.
    */
   public static final String[] aboutLines =
   {
      "ABOUT",
      "Copyright (c) 2005",
      "by Example Toys, Inc.",
      "Springfield, ST 00000 USA",
      "All Rights Reserved",
      "Developed by Example Studio, Inc.",
      "v 1.0.0",
      "For help,",
      "contact your carrier or",
      "support@studio.example"
   };
   /**
    * Row 0 is the heading.
    */
   public static final String[] scoreLabels =
   {
      "MY STATS",
      "Offline",
      "Game Points",
      "Games Played",
      "Games Won",
      "Hands Played",
      "Hands Won",
      "Online"
   };
   /**
    * Each row holds one label, the same shape as mainMenuItems.
    */
   public static final String[][] playMenuItems =
   {
      {
         "New Game"
      },
      {
         "Resume Game"
      },
      {
         "Choose Players"
      },
      {
         "Select Win Points"
      }
   };
}

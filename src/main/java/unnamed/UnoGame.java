/*
 * Runs a four-seat card game on a 176x200 drawing area. It switches screens, handles keys and
 * paints by screen number, and keeps options, a player profile and a resumable game in record
 * stores. A local engine, started by startEngine and run through onTask(4) and engineLoop, holds
 * the real hands in aiPlayers and the deck. It encodes every event as a message, copies it into
 * receiveBuffer and posts key -100, which gameKey passes to handleNetMessage; the read* methods
 * then decode it into players, handCounts and receivedHand for paintGame. Moves flow back through
 * shared fields: sendAction or chooseAiAction set action, chosenCard, chosenColor and unoFlag, and
 * engineAction reads them. startGame must run before any message is handled, since it sets ready
 * and the seat order.
 */
package unnamed;

import Uno.UnoBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One object owns both the screen flow and the engine state, so key handlers, painters and the
 * engine loop all work on these fields. The constructor allocates every array the handlers index,
 * so it must finish before the first onScreenEnter.
 */
public final class UnoGame extends GameScreen
{
   /**
    * sendAction acts only when this is 0, which startGame sets; any other value makes sendAction
    * record nothing.
    */
   public int gameMode;
   public Image backgroundImage;
   public OptionMenu optionMenu;
   public int selectedMenuItem;
   public boolean editingName;
   public TextInput nameEntry;
   public TextInput avatarEntry;
   public byte loginAvatar;
   public int playAsChoice;
   /**
    * The engine loop waits on this monitor while engineActive is false. startEngine sets
    * engineActive and notifies it, so a later game reuses the same loop instead of starting
    * another worker.
    */
   public Object engineLock = new Object();
   public int selectedHelpTopic;
   public ScrollingText dialog;
   public int selectedGameOption;
   public RecordStore playerStore;
   public RecordStore optionStore;
   public RecordStore gameStore;
   public String versionText;
   public String playerName;
   public String localName = "";
   /**
    * Index 0 is the local profile name. It stays null until loadPlayer or the username screen
    * fills it, which finishSplash and the login menu test. Indexes 1 to 3 name the other seats and
    * are saved with the profile.
    */
   public String[] playerNames;
   public boolean guestMode;
   /**
    * Human or computer flag per seat, read by startGame. Seat 0 starts true, and the players
    * screen edits only seats 1 to 3.
    */
   public boolean[] playerIsHuman;
   public byte[] playerAvatars;
   public Image splashImage;
   public boolean ready;
   public Thread gameThread = null;
   public boolean nameDone;
   /**
    * Player names cut to fit 46 pixels for the table name boxes, filled by readStartMessage.
    */
   public String[] tableNames;
   /**
    * Player names cut to fit 67 pixels for the hand-over score table, filled by
    * readHandOverMessage.
    */
   public String[] shortNames = new String[4];
   public String dialogTitle;
   public String dialogLine1;
   public String dialogLine2;
   public String dialogLine3;
   public int dialogLeftKey;
   public int dialogRightKey;
   public boolean dialogShown;
   public boolean errorShown;
   public ScrollingText dialogScroll;
   /**
    * Kind of confirmation dialog that is open. 0 means none, and 2 is the exit question, which
    * mainMenuKey and gameKey answer by shutting down or leaving the table.
    */
   public int dialogType;
   public boolean continueGame;
   public int leftKey;
   public int rightKey;
   public String keyLabel;
   public Image tableImage;
   public Image dialogImage;
   public Image[] avatarImages;
   public Image uiSprites;
   public Image defaultAvatar;
   public Image cardSymbols;
   public Image cardFaces;
   public Image wildImage;
   public Image bubbleImage;
   /**
    * Display copy of the four seats, filled from messages. The engine keeps the real hands in
    * aiPlayers, so this changes only through the message handlers and the local discard in
    * removeCard.
    */
   public Entry[] players;
   /**
    * Player index whose turn is highlighted. It is set to -1 as soon as the local player acts, so
    * the soft keys drop away until the next turn message.
    */
   public int activePlayer;
   public boolean connecting;
   /**
    * Set to 1 when the local player calls while holding two cards. sendAction copies it into
    * unoFlag and clears it, and readTurnMessage clears it at the start of every turn.
    */
   public byte unoCalled;
   /**
    * True when a play message left its player with one card and no call. Every message type other
    * than 3 and 4 clears it, so the chance lasts through the following turn message, where key 33
    * or a computer can use it.
    */
   public boolean canCatchUno;
   /**
    * Cards taken from the engine deck, read from each board state. paintGame sizes the draw pile
    * from 108 minus this, and animations step it through cardSequence.
    */
   public int usedCards;
   public int discardCard;
   /**
    * The two option bytes of the last turn message. A 5 in the first slot means a draw is allowed,
    * which paintGame shows as a DRAW soft key instead of PASS.
    */
   public byte[] pendingTypes = {0, 0};
   /**
    * 0 for normal order and anything else for reversed; only the direction arrow in paintGame
    * reads it.
    */
   public byte playDirection;
   public boolean menuReturn;
   public boolean waitingForPlayer;
   public boolean wildPending;
   public boolean drawFourShown;
   public boolean skipShown;
   public boolean drawTwoShown;
   public boolean handOverShown;
   public boolean gameOverShown;
   public boolean starMenuShown;
   public boolean starHelpShown;
   public boolean unoViolationShown;
   public boolean unoPenaltyShown;
   /**
    * Maps table position to player index, with the local player at position 3; seatOf does the
    * reverse lookup.
    */
   public byte[] seatOrder;
   public boolean timerShown;
   /**
    * Bars left on the turn timer. readTurnMessage starts it at 12, and each timer 5 tick removes
    * one unless the hand is covered.
    */
   public int timerTicks;
   public int tickInterval;
   public int timerStyle;
   public StringBuffer textBuffer;
   public boolean bubbleShown;
   /**
    * Timer 4 ticks, one per second, left before the open overlay closes.
    */
   public int stateTimer;
   /**
    * Table position of the speech bubble. readUnoMessage stores a player index here instead, which
    * the violation overlay uses to look up a name.
    */
   public byte bubbleSeat;
   /**
    * Row in the CardTables bubble source tables. The skip, draw-two, draw-four, play-with-call and
    * pass handlers set 0, 1, 2, 3 and 4.
    */
   public byte bubbleType;
   public int handWinner;
   public int handWinnerPoints;
   public int gameWinner;
   public int gameWinnerScore;
   /**
    * Score that ends a game. It always equals pointOptions[pointsIndex]; pointsIndex is the value
    * the options and saved-game records store.
    */
   public int pointsTarget;
   public int pointsIndex;
   /**
    * The seven targets the points screen steps through; pointsIndex stays between 0 and 6 there.
    */
   public int[] pointOptions = {100, 250, 500, 750, 1000, 2500, 5000};
   /**
    * Index in force when the points screen opened, restored by Cancel.
    */
   public int pointsBackup;
   /**
    * Scratch card shared by the painter, the cursor keys, dealCard and the computer player. Its
    * value means something only right after the code that set it.
    */
   public byte currentCard;
   /**
    * Card the local player just drew. finishAnimation moves the cursor to it and then clears it.
    */
   public byte drawnCard;
   public int handCursor;
   public int cursorPlayable;
   /**
    * When nonzero, canPlay accepts only this card. readDrawMessage sets it to the card the local
    * player drew, and a turn message that offers a draw clears it.
    */
   public byte forcedCard;
   public int topValue;
   public int topColor;
   /**
    * Player whose hand the table shows, taken from each board state. In games with several humans
    * it changes on every human turn.
    */
   public byte myIndex;
   /**
    * Focus on the username screen: 0 is the name field and 2 the avatar box. 1 is set only in
    * passing.
    */
   public byte loginFocus;
   /**
    * Focus on the edit-player screen: 0 the human/computer toggle, 1 the name field, 2 the avatar
    * box. The direction keys cycle it with wrap.
    */
   public byte editFocus;
   public boolean humanFlag;
   public byte avatarSelect;
   public byte editPlayer;
   /**
    * 0 shows names in the table boxes and 1 shows scores; key 31 flips it.
    */
   public int scoreView;
   /**
    * 0 sorts the hand by value then colour, 1 by colour then value; key 32 flips it.
    */
   public int sortMode;
   /**
    * Main-menu timer ticks left. mainMenuKey counts three one-second ticks and then stops timer 2.
    */
   public int menuTimeout;
   /**
    * Lifetime counters saved in the profile record. readHandOverMessage and readGameOverMessage
    * update them, and the scores screen can reset them.
    */
   public int gamesPlayed;
   public int gamesWon;
   public int handsPlayed;
   public int handsWon;
   public int totalScore;
   public int spareCount;
   /**
    * Written and read with the profile record in this order, and zeroed on the scores screen in
    * guest mode.
    */
   public int spareTotal;
   public int spareValue;
   public int lastMessage;
   /**
    * Position of the moving card sprite. The fields that follow hold the line-stepping state that
    * animateCard prepares and stepAnimation advances.
    */
   public int animX;
   public int animY;
   public int animErrorStepX;
   public int animErrorStepY;
   public int animStepX;
   public int animStepY;
   public int animError;
   public int animMajor;
   public int animMinor;
   public int animRemaining;
   /**
    * Line steps taken per 50 ms timer tick. 0 makes stepAnimation end the move at once.
    */
   public int animSpeed;
   public boolean animating;
   /**
    * Player whose pile count becomes animCount when the current move ends.
    */
   public int animTarget;
   public int animCount;
   /**
    * Up to four cards from the last penalty message, shown face up by the draw-two, draw-four and
    * penalty overlays.
    */
   public byte[] newCards;
   /**
    * Queue index of the move now running. The queue is used from high index down to 0, and -1
    * means empty.
    */
   public int animIndex;
   /**
    * Queue of up to 30 card moves. Each entry holds start, target, owner, the owner's count after
    * the move and the usedCards value to show. A seven-card deal fills 28 entries.
    */
   public int[] cardX;
   public int[] cardY;
   public int[] cardTargetX;
   public int[] cardTargetY;
   public byte[] cardOwner;
   public byte[] cardCountAfter;
   public byte[] cardSequence;
   /**
    * Scratch arrays for the hand sorts, with one slot for each card in the deck.
    */
   public byte[] sortedCards;
   public byte[] sortValues;
   public byte[] sortColors;
   /**
    * Card counts per player from the latest board state. finishAnimation copies them into players,
    * so the counts shown during an animation lag behind these.
    */
   public byte[] handCounts;
   /**
    * Hand of the shown player as last received, zero past its count. It is copied into players at
    * once, or later by finishAnimation.
    */
   public byte[] receivedHand;
   public int topCard;
   public int playCount;
   /**
    * sendMessage copies each engine message here, so a message can be at most 500 bytes.
    */
   public byte[] receiveBuffer;
   public ByteArrayOutputStream outBuffer;
   public DataOutputStream outStream;
   /**
    * Reads receiveBuffer. handleNetMessage rewinds it so every message is read from its first
    * byte.
    */
   public ByteArrayInputStream inBuffer;
   public DataInputStream inStream;
   /**
    * Kept so that a null stream argument returns reading to receiveBuffer.
    */
   public DataInputStream defaultInStream;
   public byte messageType;
   /**
    * The myIndex seen last. When a board state names another player, the hand is covered until a
    * key is pressed.
    */
   public int lastPlayer;
   /**
    * Number of human seats, counted in startGame. readUnoMessage uses it to choose which violation
    * overlay to show.
    */
   public int humanCount;
   public byte unoDeclared;
   private static Random random = new Random();
   /**
    * Call byte the engine writes after a play. sendAction sets it from the local call, and
    * chooseAiAction sets it for computers.
    */
   public byte unoFlag;
   /**
    * Keeps engineLoop looping; engineActive only pauses it.
    */
   public boolean engineRunning;
   public boolean engineActive;
   /**
    * Engine seats holding every real hand. Only the hand of viewPlayer leaves the engine, through
    * writeBoardState.
    */
   public Entry[] aiPlayers;
   /**
    * Engine draw pile, read from deckPos upward. savedDeck keeps the last shuffle, and tempDeck is
    * scratch for shuffling.
    */
   public byte[] deck;
   public byte[] savedDeck;
   public byte[] tempDeck;
   public int deckPos;
   /**
    * Engine discard, which may be a recoloured wild from 109 to 116. serverPlayCount counts plays
    * since the deal or the last reshuffle.
    */
   public byte serverTopCard;
   public byte serverPlayCount;
   /**
    * Passes of the engine loop, about one second each, before the current phase runs. Human turns
    * set 20000, and sendAction sets 0 so the chosen move runs on the next pass.
    */
   public int engineDelay;
   /**
    * Engine phase dispatched by engineLoop: 1 new game, 2 deal, 3 turn, 4 carry out the chosen
    * action.
    */
   public int enginePhase;
   /**
    * Player whose hand writeBoardState sends; engineTurn points it at each human whose turn
    * starts.
    */
   public int viewPlayer;
   /**
    * Engine's current player. stepForward and stepBack move it, using the same direction rule as
    * nextPlayer.
    */
   public int turnPlayer;
   /**
    * Move for engineAction to perform, numbered like the message types it writes: 4 play, 5 and 12
    * draw, 6 pass, 13 catch a missed call.
    */
   public int action;
   /**
    * Card the engine just dealt to the turn player through a draw, or 0 when none was dealt.
    */
   public byte drawnByServer;
   public byte chosenCard;
   /**
    * Colour from 0 to 3 chosen for a wild. gameKey maps the four direction keys to these values.
    */
   public byte chosenColor;
   public int serverTopValue;
   public int serverTopColor;
   /**
    * Penalty waiting for each player's next turn: 1 skip, 2 draw two, 3 draw four, 4 the catch
    * penalty. enginePenalty applies it and clears it.
    */
   public int[] pendingPenalty = {0, 0, 0, 0};
   /**
    * The two option bytes written into every turn message. The first is 5 when a draw is possible
    * and 6 when only playing the drawn card or passing is left. The second is always 4 in this
    * code.
    */
   public int[] turnOptions = {0, 0};
   /**
    * 0 or 1. When it is 1, stepForward, stepBack and nextPlayer walk the opposite way.
    */
   public int reversed;
   /**
    * Scratch for one chooseAiCard decision: cards per colour, plus the highest value and the
    * highest number card per colour, each with the card itself.
    */
   public byte[] colorCounts = {0, 0, 0, 0, 0};
   public byte[] bestNumber = {0, 0, 0, 0, 0};
   public byte[] bestNumberCard = {0, 0, 0, 0, 0};
   public byte[] bestValue = {0, 0, 0, 0, 0};
   public byte[] bestValueCard = {0, 0, 0, 0, 0};
   /**
    * Skip, reverse and draw-two cards of the top colour, and a draw-four that may legally be
    * played, found by chooseAiCard; 0 means none.
    */
   public byte skipCard;
   public byte reverseCard;
   public byte drawTwoCard;
   public byte wildDrawFourCard;
   /**
    * Whether the start message has gone out in this engine run, so a resumed game sends it exactly
    * once, on its first turn.
    */
   public boolean startSent;
   private static Runtime runtime = Runtime.getRuntime();
   /**
    * Free-memory samples taken at construction, during loading, at game start, on each painted
    * table frame and at game end.
    */
   private static long[] memoryLog;

   public UnoGame(UnoBase base)
   {
      super(base);
      // Slot 0 holds the free memory measured at construction.
      memoryLog = new long[10];
      memoryLog[0] = runtime.freeMemory();
      // The version shown on the about screen comes from the application descriptor; a fixed text
      // is used when the property is absent.
      String version = base.getAppProperty("MIDlet-Version");
      if(version == null)
      {
         versionText = "v 1.0.0";
      }
      else
      {
         versionText = new StringBuffer().append("v ").append(version).toString();
      }
      try
      {
         super.graphics = getGraphics();
         super.graphics.setColor(0, 0, 0);
         super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
         // Centres the 176x200 design area horizontally, and vertically too when the screen is at
         // least 200 high. A 240x320 screen translates by (32, 60).
         if(super.screenHeight >= 200)
         {
            super.graphics.translate(super.screenWidth - 176 >> 1, super.screenHeight - 200 >> 1);
         }
         else
         {
            // Shorter screens align the bottom edge instead, so the soft-key bar at y 188 stays
            // visible. A 176x180 screen translates by (0, -20), hiding the top 20 rows.
            super.graphics.translate(super.screenWidth - 176 >> 1, super.screenHeight - 200);
         }
         // Set after the translation, so the clip keeps all drawing inside the design area.
         super.graphics.setClip(0, 0, 176, 200);
         // -1 means no soft key and no screen. The painters test for values of 0 or more before
         // drawing a label.
         leftKey = -1;
         rightKey = -1;
         textBuffer = new StringBuffer();
         super.currentScreen = -1;
         super.previousScreen = -1;
         myIndex = 0;
         lastPlayer = myIndex;
         players = new Entry[4];
         aiPlayers = new Entry[4];
         tableNames = new String[4];
         // Placeholder entries let the painters and handlers index all four seats before any start
         // message arrives.
         for(int i = 0; i < 4; i++)
         {
            players[i] = new Entry(1, "-", 99, false);
            aiPlayers[i] = new Entry(1, "-", 99, false);
            tableNames[i] = "-";
         }
         engineActive = false;
         // The buffer and streams are built once. sendMessage overwrites the buffer and
         // handleNetMessage rewinds inBuffer, so the streams never need rebuilding.
         receiveBuffer = new byte[500];
         outBuffer = new ByteArrayOutputStream();
         outStream = new DataOutputStream(outBuffer);
         inBuffer = new ByteArrayInputStream(receiveBuffer);
         inStream = new DataInputStream(inBuffer);
         defaultInStream = inStream;
         super.vibrationOn = false;
         animIndex = -1;
         // Capacity of the card-move queue; a deal uses four entries per card in a hand.
         cardX = new int[30];
         cardY = new int[30];
         cardTargetX = new int[30];
         cardTargetY = new int[30];
         cardOwner = new byte[30];
         cardCountAfter = new byte[30];
         cardSequence = new byte[30];
         // One slot per deck card, which is enough for any hand.
         sortedCards = new byte[108];
         sortValues = new byte[108];
         sortColors = new byte[108];
         avatarImages = new Image[4];
         newCards = new byte[4];
         scoreView = 0;
         sortMode = 1;
         selectedMenuItem = 0;
         menuReturn = false;
         handCounts = new byte[4];
         receivedHand = new byte[108];
         seatOrder = new byte[4];
         playerNames = new String[4];
         // A null name means no profile is loaded yet. localName holds "Guest" until loadPlayer or
         // the username screen replaces both.
         playerNames[0] = null;
         localName = "Guest";
         playerNames[1] = "Robbie";
         playerNames[2] = "Jack";
         playerNames[3] = "Helen";
         playerIsHuman = new boolean[4];
         playerIsHuman[0] = true;
         playerIsHuman[1] = false;
         playerIsHuman[2] = false;
         playerIsHuman[3] = false;
         playerAvatars = new byte[4];
         playerAvatars[0] = 11;
         playerAvatars[1] = 1;
         playerAvatars[2] = 2;
         playerAvatars[3] = 3;
         // The default target is pointOptions[2], 500 points, until loadOptions reads a stored
         // index.
         pointsIndex = 2;
         pointsTarget = pointOptions[pointsIndex];
         deck = new byte[108];
         tempDeck = new byte[108];
         savedDeck = new byte[108];
         serverTopCard = 0;
         serverPlayCount = 0;
         // savedDeck starts as cards 1 to 108 in order. shuffleDeck copies it into deck and saves
         // the shuffled order back, so the engine always starts from a full deck.
         for(int i = 0; i < 108; i++)
         {
            savedDeck[i] = (byte)(i + 1);
         }
         shuffleDeck();
         return;
      }
      catch(Exception e)
      {
         // Any failure during setup ends construction quietly, leaving the remaining fields at
         // their defaults.
         return;
      }
   }

   public final void onScreenEnter(int screen)
   {
      // Cleared on every screen change; handleNetMessage clears it too.
      menuReturn = false;
      try
      {
         switch(screen)
         {
         case 0:
            try
            {
               // If the splash image is missing it stays null, and paintSplash then draws only the
               // progress bar.
               splashImage = ResourceLoader.loadImage(3, 0);
            }
            catch(Exception e)
            {
               splashImage = null;
            }
            // Timer 2 fires after three seconds, and splashKey counts that as the end of the
            // minimum splash time.
            super.scheduleTimer(2, 3000);
            super.startWorker(3);
            break;

         case 1:
         case 4:
            // setKeyLabel labels soft keys 3 and 4 as YES and NO.
            setSoftKeys(3, 4);
            break;

         case 2:
            {
               setSoftKeys(0, 2);
               String[][] labels = new String[2][1];
               // Without a saved name the first entry asks for one. Otherwise it offers the saved
               // name with any bracketed suffix removed by stripTag.
               if(playerNames[0] == null)
               {
                  labels[0][0] = "Enter ID";
               }
               else
               {
                  labels[0][0] = new StringBuffer().append("Play As ").append(stripTag(playerNames[0])).toString();
               }
               labels[1][0] = "Play As Guest";
               // loginKey reads these entry ids back through selectedId.
               int[] ids = {0, 1};
               optionMenu = new OptionMenu(labels, ids, super.fonts[1], super.textRenderer, 20, 50, 136, 128, true, 1, -8960, -6908266, -1);
               optionMenu.open(true, -1238227);
               break;
            }

         case 3:
            setSoftKeys(0, 1);
            loginFocus = 0;
            // The first avatar shown is playerAvatars[editPlayer], which is seat 0's unless the
            // players screen last picked another seat.
            loginAvatar = playerAvatars[editPlayer];
            loadAvatar(loginAvatar);
            // The screen opens with the name field in edit mode, matching loginFocus 0.
            nameEntry = new TextInput(2, 6, 12, super.fonts[1], super.textRenderer, 18, 48, 140, 16);
            editingName = true;
            nameEntry.focused = true;
            nameDone = false;
            break;

         case 5:
            {
               setSoftKeys(0, 2);
               // Arriving at the main menu without a profile name falls back to localName. If that
               // name is "Guest", guest mode turns on and nothing is saved.
               if(playerNames[0] == null)
               {
                  playerNames[0] = localName;
                  if(localName.equals("Guest"))
                  {
                     guestMode = true;
                  }
               }
               int[] ids = MenuText.mainMenuIds;
               String[][] labels = MenuText.mainMenuItems;
               optionMenu = new OptionMenu(labels, ids, super.fonts[1], super.textRenderer, 20, 50, 136, 128, true, 1, -8960, -6908266, -1);
               optionMenu.open(true, -1238227);
               // Restores the entry chosen before the menu was left, then clears the memory so the
               // next fresh visit starts at the top.
               optionMenu.setSelected(selectedMenuItem);
               selectedMenuItem = 0;
               // Timer 2 ticks once a second; mainMenuKey counts three ticks through menuTimeout
               // and then stops it.
               super.scheduleTimer(2, 1000);
               menuTimeout = 3;
               break;
            }

         case 7:
            {
               setSoftKeys(0, 1);
               int[] ids = {0, 1, 2, 3};
               optionMenu = new OptionMenu(MenuText.helpMenuItems, ids, super.fonts[1], super.textRenderer, 20, 50, 136, 128, true, 1, -8960, -6908266, -1);
               optionMenu.open(true, -1238227);
               optionMenu.setSelected(selectedHelpTopic);
               selectedHelpTopic = 0;
               break;
            }

         case 8:
            // In guest mode the counters are zeroed in memory, so the screen never shows a stored
            // profile's numbers. savePlayer writes nothing for guests.
            if(guestMode)
            {
               gamesPlayed = 0;
               gamesWon = 0;
               handsPlayed = 0;
               handsWon = 0;
               totalScore = 0;
               spareCount = 0;
               spareTotal = 0;
            }
            // Soft key 12 is labelled RESET and 1 is labelled BACK.
            setSoftKeys(12, 1);
            break;

         case 9:
            {
               setSoftKeys(0, 1);
               // Options are saved on entry so that Back can undo live changes by reloading them
               // with loadOptions.
               saveOptions(true);
               int[] ids = new int[5];
               String[][] rows = new String[5][];
               // Both branches give the same sound row; availability is applied below by disabling
               // the row.
               if(BaseCanvas.soundsLoaded)
               {
                  rows[0] = MenuText.soundOption;
               }
               else
               {
                  rows[0] = MenuText.soundOption;
               }
               ids[0] = 0;
               rows[1] = MenuText.vibrationOption;
               ids[1] = 1;
               rows[2] = MenuText.animationOption;
               ids[2] = 2;
               rows[3] = MenuText.playAsOption;
               ids[3] = 3;
               rows[4] = MenuText.avatarOption;
               ids[4] = 4;
               optionMenu = new OptionMenu(rows, ids, super.fonts[1], super.textRenderer, 20, 50, 136, 128, true, 1, -8960, -6908266, -1);
               optionMenu.open(true, -1238227);
               int soundRow = optionMenu.rowOf(0);
               if(BaseCanvas.soundsLoaded)
               {
                  // With sounds loaded, the row shows the current volume and gets the first
                  // selection. Without them, the row is disabled and selection starts on
                  // vibration.
                  optionMenu.values[soundRow] = BaseCanvas.volume;
                  optionMenu.selectedRow = 0;
               }
               else
               {
                  optionMenu.rowEnabled[soundRow] = false;
                  optionMenu.selectedRow = 1;
               }
               int vibrationRow = optionMenu.rowOf(1);
               // Vibration availability follows cancelVibrate's result. When it returns false, the
               // row is disabled.
               if(cancelVibrate())
               {
                  if(!super.vibrationOn)
                  {
                     optionMenu.values[vibrationRow] = 0;
                  }
                  else
                  {
                     optionMenu.values[vibrationRow] = 1;
                  }
               }
               else
               {
                  optionMenu.rowEnabled[vibrationRow] = false;
                  // selectedRow moves from 1 to 2 when vibration is unavailable as well as sound.
                  if(optionMenu.selectedRow == 1)
                  {
                     optionMenu.selectedRow = 2;
                  }
               }
               int animationRow = optionMenu.rowOf(2);
               optionMenu.values[animationRow] = super.animationLevel;
               int loginRow = optionMenu.rowOf(3);
               optionMenu.values[loginRow] = playAsChoice;
               // With a stored name, the name is appended to choice 1 of the play-as row. The
               // break skips the disabling below.
               if(playerNames[0] != null && playerNames[0].length() != 0)
               {
                  StringBuffer buffer = new StringBuffer();
                  String[] labels = optionMenu.items[optionMenu.rowOf(3)];
                  labels[1] = buffer.append(labels[1]).append(stripTag(localName)).toString();
                  break;
               }
               // Without a stored name, the "play as saved name" choice cannot be picked.
               optionMenu.choiceEnabled[loginRow][1] = false;
               break;
            }

         case 10:
            setSoftKeys(0, 1);
            break;

         case 11:
            setSoftKeys(-1, 1);
            // The topic is read from the help menu before the menu is dropped, so screen 11 must
            // be entered from the help menu while optionMenu is still set.
            selectedHelpTopic = optionMenu.selectedId();
            optionMenu = null;
            // The topic text scrolls inside the same area that the menus use.
            dialog = new ScrollingText(MenuText.helpTexts[selectedHelpTopic], super.fonts[1], super.textRenderer, 20, 50, 136, 120, false);
            dialog.smallFont = false;
            break;

         case 12:
            startGame();
            break;

         case 13:
            setSoftKeys(0, 1);
            // Frees any earlier images, then loads the small avatar variant for each of the four
            // seats.
            releaseImages();
            loadAvatarSlot(0, playerAvatars[0]);
            loadAvatarSlot(1, playerAvatars[1]);
            loadAvatarSlot(2, playerAvatars[2]);
            loadAvatarSlot(3, playerAvatars[3]);
            break;

         case 14:
            setSoftKeys(0, 1);
            editingName = false;
            editFocus = 0;
            avatarSelect = playerAvatars[editPlayer];
            humanFlag = playerIsHuman[editPlayer];
            loadAvatar(avatarSelect);
            // Name box for seats 1 to 3, placed lower than the username box and filled with the
            // seat's current name.
            nameEntry = new TextInput(2, 3, 8, super.fonts[1], super.textRenderer, 34, 78, 102, 16);
            nameEntry.focused = false;
            nameEntry.text = playerNames[editPlayer];
            break;

         case 15:
            {
               setSoftKeys(0, 1);
               int[] ids = {0, 1, 2, 3};
               optionMenu = new OptionMenu(MenuText.playMenuItems, ids, super.fonts[1], super.textRenderer, 20, 50, 136, 128, true, 1, -8960, -6908266, -1);
               optionMenu.open(true, -1238227);
               optionMenu.setSelected(selectedGameOption);
               selectedGameOption = 0;
               // The continue entry is enabled only when a saved game exists and the player is not
               // a guest; saveGame never writes for guests.
               boolean savedGame = hasSavedGame();
               if(guestMode)
               {
                  savedGame = false;
               }
               optionMenu.rowEnabled[optionMenu.rowOf(1)] = savedGame;
               break;
            }

         case 16:
            // Kept so that Cancel on the points screen can restore the previous target.
            pointsBackup = pointsIndex;
            setSoftKeys(0, 5);
            break;

         case 23:
            setSoftKeys(0, 1);
            // The avatar screen opens on the local player's current avatar.
            avatarSelect = playerAvatars[0];
            loadAvatar(avatarSelect);
            break;

         default:
            break;
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   public final void onScreenExit(int screen)
   {
      try
      {
         switch(screen)
         {
         case 0:
            // Leaving the splash frees its image, blanks the screen and loads the profile,
            // clearing the name when no record exists.
            splashImage = null;
            clearScreen();
            loadPlayerOrReset();
            break;

         case 2:
         case 5:
         case 9:
            // The menu is dropped so the next screen builds its own.
            optionMenu = null;
            break;

         case 3:
            nameEntry = null;
            avatarEntry = null;
            break;

         case 11:
            dialog = null;
            break;

         case 12:
            // With ready false, handleNetMessage ignores messages the engine still posts. With
            // engineActive false, the engine loop parks on engineLock.
            ready = false;
            engineActive = false;
            endGame();
            break;

         case 13:
            releaseImages();
            break;

         case 14:
         case 23:
            nameEntry = null;
            releaseImages();
            break;

         default:
            break;
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void clearScreen()
   {
      super.graphics.setColor(0, 0, 0);
      super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
   }

   private void releaseImages()
   {
      // Drops all four avatar references and requests a collection, since avatars are the large
      // per-screen images.
      for(int i = 3; i >= 0; i--)
      {
         avatarImages[i] = null;
      }
      System.gc();
   }

   private void loadAvatar(int avatar)
   {
      try
      {
         releaseImages();
         // Avatars outside 0 to 12 fall back to 0. The full-size image goes into slot 0, which the
         // username, edit-player and avatar screens draw. A failed load leaves the slot null, and
         // those painters then draw defaultAvatar.
         if(avatar < 0 || avatar > 12)
         {
            avatar = 0;
         }
         avatarImages[0] = ResourceLoader.loadImage(0, avatar);
      }
      catch(Throwable e) { }
      System.gc();
   }

   private void loadAvatarSlot(int slot, int avatar)
   {
      try
      {
         // The old image is released first, so only one copy of a slot's image is held at a time.
         if(avatarImages[slot] != null)
         {
            avatarImages[slot] = null;
            System.gc();
         }
         if(avatar < 0 || avatar > 12)
         {
            avatar = 0;
         }
         // Resource 13 + avatar is the small variant that paintPlayers draws at 19x25. A failed
         // load leaves the slot null, and the painter skips it.
         avatarImages[slot] = ResourceLoader.loadImage(0, 13 + avatar);
      }
      catch(Throwable e) { }
      System.gc();
   }

   public final void setSoftKeys(int left, int right)
   {
      // Kept locally so paintSoftKeys can draw the labels and gameKey can test what a key means.
      // For example, leftKey 9 means DISCARD.
      leftKey = left;
      rightKey = right;
      super.setSoftKeys(left, right);
   }

   private void setDialogKeys(int left, int right)
   {
      // Only stored here. paintDialog draws these labels and passes them to setSoftKeys while the
      // dialog is open.
      dialogLeftKey = left;
      dialogRightKey = right;
   }

   public final void onShutdown()
   {
      ((UnoBase) super.midlet).quit();
   }

   public final boolean onKey(int key)
   {
      boolean handled = false;
      // Each screen number has one key handler; screens without a case report the key as
      // unhandled.
      switch(super.currentScreen)
      {
      case 0:
         handled = splashKey(key);
         break;
      case 1:
         handled = soundKey(key);
         break;
      case 2:
         handled = loginKey(key);
         break;
      case 3:
         handled = usernameKey(key);
         break;
      case 4:
         handled = playAsKey(key);
         break;
      case 5:
         handled = mainMenuKey(key);
         break;
      case 7:
         handled = helpMenuKey(key);
         break;
      case 8:
         handled = scoresKey(key);
         break;
      case 9:
         handled = optionsKey(key);
         break;
      case 10:
         handled = aboutKey(key);
         break;
      case 11:
         handled = helpTextKey(key);
         break;
      case 12:
         handled = gameKey(key);
         break;
      case 13:
         handled = playersKey(key);
         break;
      case 14:
         handled = editPlayerKey(key);
         break;
      case 15:
         handled = playMenuKey(key);
         break;
      case 16:
         handled = pointsKey(key);
         break;
      case 23:
         handled = avatarKey(key);
         break;
      default:
         break;
      }
      return handled;
   }

   /**
    * The splash ends only once both flags are set, in either order: loadingDone by key -5, and
    * splashDone by the splash timer (2) or by any other key. Keys -2 and -3 quit.
    */
   private boolean splashKey(int key)
   {
      switch(key)
      {
      // -99 and -6 change no state; -6 reports the key as handled and -99 does not.
      case -99:
         return false;
      case -6:
         return true;
      case -5:
         super.loadingDone = true;
         if(super.splashDone)
         {
            break;
         }
         return false;
      case -4:
         // Only ticks of the splash timer count here; ticks arriving with other timer indexes are
         // ignored.
         if(super.timerIndex == 2)
         {
            super.splashDone = true;
            super.stopTimer(2);
            if(super.loadingDone)
            {
               break;
            }
         }
         return false;
      case -3:
      case -2:
         super.shutdown(true);
         return true;
      default:
         super.splashDone = true;
         if(super.loadingDone)
         {
            break;
         }
         return false;
      }
      return finishSplash();
   }

   /**
    * Runs once the splash may end. With saved options: no saved player goes to login; otherwise
    * playAsChoice holds the stored choice. Choice 0 plays as guest and choice 1 as
    * the saved name, both going straight to the main menu, while 2 asks at login. Without saved
    * options, the sound question is shown only when sounds are loaded.
    */
   private boolean finishSplash()
   {
      // loadOptions returns false when no options record exists, which is what marks a first run.
      if(loadOptions())
      {
         loadPlayerOrReset();
         if(playerNames[0] == null)
         {
            super.changeScreen(2, false);
            return true;
         }
         switch(playAsChoice)
         {
         case 0:
            guestMode = true;
            super.changeScreen(5, false);
            break;
         case 1:
            guestMode = false;
            super.changeScreen(5, false);
            break;
         case 2:
            super.changeScreen(2, false);
            break;
         // Any other stored choice changes no screen.
         default:
            break;
         }
      }
      else if(!BaseCanvas.soundsLoaded)
      {
         super.changeScreen(2, false);
      }
      else
      {
         super.changeScreen(1, false);
      }
      return true;
   }

   private boolean soundKey(int key)
   {
      switch(key)
      {
      case -24:
      case -1:
         // Yes sets volume 1 and No (-2) sets 0. Every other key except -3 keeps the current
         // volume and still saves and moves on to the login menu.
         BaseCanvas.volume = 1;
         break;
      case -3:
         super.shutdown(true);
         return false;
      case -2:
         BaseCanvas.volume = 0;
         break;
      default:
         break;
      }
      saveOptions(true);
      super.changeScreen(2, false);
      return true;
   }

   private boolean loginKey(int key)
   {
      // A -3 result means the menu used the key itself, so the soft-key handling below is skipped.
      // Every menu-driven handler here follows the same pattern.
      if(optionMenu.handleKey(key) == -3)
      {
         return true;
      }
      switch(key)
      {
      case -24:
      case -1:
         // Entry 0 plays under the stored name. Without one, the username screen asks for it
         // first; otherwise the play-as question follows.
         if(optionMenu.selectedId() == 0)
         {
            guestMode = false;
            if(playerNames[0] == null)
            {
               super.changeScreen(3, false);
            }
            else
            {
               super.changeScreen(4, false);
            }
         }
         else
         {
            // Guest play leaves localName alone, so a stored profile can still be chosen later
            // from the options screen.
            guestMode = true;
            playerNames[0] = "Guest";
            super.changeScreen(4, false);
         }
         return true;
      case -3:
      case -2:
         super.shutdown(true);
         return false;
      default:
         return false;
      }
   }

   private boolean usernameKey(int key)
   {
      // While the error dialog is open, the confirm and back keys close it, as does the 2000 ms
      // error timer. Every key is reported as handled.
      if(dialogShown)
      {
         switch(key)
         {
         case -24:
         case -3:
         case -2:
         case -1:
            errorShown = false;
            dialogShown = false;
            dialogType = 0;
            setSoftKeys(0, 1);
            break;
         case -4:
            if(super.timerIndex == 4)
            {
               errorShown = false;
               dialogShown = false;
               dialogType = 0;
               setSoftKeys(0, 1);
            }
            break;
         default:
            break;
         }
         return true;
      }
      // result stays -3 when the name field is not in edit mode, which the Back case below depends
      // on.
      int result = -3;
      if(editingName)
      {
         result = nameEntry.handleKey(key);
      }
      switch(key)
      {
      case -24:
      case -1:
         if(!nameDone)
         {
            // The chosen avatar is committed before the name is checked, so it is kept even when
            // the name is rejected.
            playerAvatars[0] = loginAvatar;
            int error = 0;
            int length;
            // Accepts names of 6 to 12 characters. "abcde" (5 characters) opens the error dialog,
            // while "abcdef" passes.
            if((length = nameEntry.text.length()) >= 6 && length <= 12)
            {
               playerName = nameEntry.text;
            }
            else
            {
               error = 1;
            }
            if(error == 0)
            {
               playerNames[0] = playerName;
               localName = playerName;
               // Saving writes the avatar and the current counters with the name; the play-as
               // question follows.
               savePlayer();
               super.changeScreen(4, false);
            }
            else
            {
               if(error == 1)
               {
                  dialogLine1 = "The username must be";
                  dialogLine2 = "6-12 characters long.";
                  dialogLine3 = null;
               }
               if(error == 2)
               {
                  dialogLine1 = "The number must be";
                  dialogLine2 = "a 10-digit number.";
                  dialogLine3 = null;
               }
               dialogTitle = "ERROR!";
               setDialogKeys(0, -1);
               dialogScroll = null;
               dialogShown = true;
               errorShown = true;
               // Timer 4 closes the error dialog after two seconds; the error sound plays once.
               super.scheduleTimer(4, 2000);
               super.queueSound(9, 1);
            }
            return true;
         }
         break;
      case -23:
         // Up (-23) and down (-20) both toggle focus between the name field (0) and the avatar box
         // (2); 1 is only a passing value.
         if(loginFocus == 0)
         {
            loginFocus = 2;
            editingName = false;
            nameEntry.focused = false;
         }
         else
         {
            loginFocus = 1;
            editingName = false;
            nameEntry.focused = false;
            loginFocus = 0;
            editingName = true;
            nameEntry.focused = true;
         }
         return true;
      case -22:
         if(loginFocus == 2)
         {
            // With the avatar box focused, right and left step through avatars 0 to 12 with wrap,
            // reloading the image each time. Stepping right from 12 gives 0.
            if(loginAvatar < 12)
            {
               loginAvatar++;
            }
            else
            {
               loginAvatar = 0;
            }
            loadAvatar(loginAvatar);
         }
         return true;
      case -21:
         if(loginFocus == 2)
         {
            if(loginAvatar > 0)
            {
               loginAvatar--;
            }
            else
            {
               loginAvatar = 12;
            }
            loadAvatar(loginAvatar);
         }
         return true;
      case -20:
         if(loginFocus == 0)
         {
            loginFocus = 1;
            editingName = false;
            nameEntry.focused = false;
            loginFocus = 2;
         }
         else
         {
            loginFocus = 0;
            editingName = true;
            nameEntry.focused = true;
         }
         return true;
      case -4:
         // The error timer closes the dialog only while an error is actually shown.
         if(super.timerIndex == 4 && errorShown)
         {
            errorShown = false;
            dialogShown = false;
            setSoftKeys(0, 1);
            return true;
         }
         return false;
      case -3:
      case -2:
         // Back leaves only when result is still -3, its value whenever the name field is not in
         // edit mode.
         if(result == -3)
         {
            super.changeScreen(2, false);
         }
         break;
      default:
         break;
      }
      // A -1 result from the name field reports the key as unhandled.
      if(result == -1)
      {
         return false;
      }
      return true;
   }

   private boolean editPlayerKey(int key)
   {
      int result = -3;
      if(editingName)
      {
         result = nameEntry.handleKey(key);
      }
      switch(key)
      {
      case -24:
      case -1:
         // OK applies only when result is -3. A name of 1 to 10 characters, such as "Bob", commits
         // the name, flag and avatar to the seat, saves the profile and returns to the players
         // screen. Any other length keeps the screen open with no message.
         if(result == -3)
         {
            int length;
            if((length = nameEntry.text.length()) > 0 && length < 11)
            {
               playerNames[editPlayer] = nameEntry.text;
               playerIsHuman[editPlayer] = humanFlag;
               playerAvatars[editPlayer] = avatarSelect;
               savePlayer();
               super.changeScreen(13, false);
            }
            return true;
         }
         break;
      case -23:
         // -23 moves focus backward through 2, 1, 0 with wrap and -20 moves it forward; only focus
         // 1 puts the name field in edit mode.
         if(editFocus > 0)
         {
            editFocus--;
         }
         else
         {
            editFocus = 2;
         }
         if(editFocus == 1)
         {
            editingName = true;
            nameEntry.focused = true;
         }
         else
         {
            editingName = false;
            nameEntry.focused = false;
         }
         return true;
      case -22:
         // At focus 0 both left and right flip human/computer. At focus 2 they step the avatar
         // with wrap between 0 and 12.
         if(editFocus == 0)
         {
            humanFlag = !humanFlag;
         }
         if(editFocus == 2)
         {
            if(avatarSelect < 12)
            {
               avatarSelect++;
            }
            else
            {
               avatarSelect = 0;
            }
            loadAvatar(avatarSelect);
         }
         return true;
      case -21:
         if(editFocus == 0)
         {
            humanFlag = !humanFlag;
         }
         if(editFocus == 2)
         {
            if(avatarSelect > 0)
            {
               avatarSelect--;
            }
            else
            {
               avatarSelect = 12;
            }
            loadAvatar(avatarSelect);
         }
         return true;
      case -20:
         if(editFocus < 2)
         {
            editFocus++;
         }
         else
         {
            editFocus = 0;
         }
         if(editFocus == 1)
         {
            editingName = true;
            nameEntry.focused = true;
         }
         else
         {
            editingName = false;
            nameEntry.focused = false;
         }
         return true;
      case -3:
      case -2:
         if(result == -3)
         {
            super.changeScreen(13, false);
         }
         break;
      default:
         break;
      }
      if(result == -1)
      {
         return false;
      }
      return true;
   }

   private boolean avatarKey(int key)
   {
      switch(key)
      {
      case -24:
      case -1:
         // OK commits the avatar to seat 0 and saves it with the profile; back discards the
         // choice. Both return to the options screen.
         playerAvatars[0] = avatarSelect;
         savePlayer();
         super.changeScreen(9, false);
         return true;
      case -22:
         if(avatarSelect < 12)
         {
            avatarSelect++;
         }
         else
         {
            avatarSelect = 0;
         }
         loadAvatar(avatarSelect);
         return true;
      case -21:
         if(avatarSelect > 0)
         {
            avatarSelect--;
         }
         else
         {
            avatarSelect = 12;
         }
         loadAvatar(avatarSelect);
         return true;
      case -3:
      case -2:
         super.changeScreen(9, false);
         break;
      default:
         break;
      }
      return true;
   }

   private boolean playAsKey(int key)
   {
      switch(key)
      {
      case -24:
      case -1:
         // Yes stores choice 0 for a guest session and 1 for a named one. No stores 2, which makes
         // finishSplash ask at the login menu on the next start. -3 exits, and any other key is
         // ignored.
         if(guestMode)
         {
            playAsChoice = 0;
            break;
         }
         playAsChoice = 1;
         break;
      case -3:
         super.shutdown(true);
         return false;
      case -2:
         playAsChoice = 2;
         break;
      default:
         return false;
      }
      saveOptions(true);
      super.changeScreen(5, false);
      return true;
   }

   private boolean playersKey(int key)
   {
      switch(key)
      {
      case -24:
      case -1:
         super.changeScreen(15, false);
         return true;
      case -3:
      case -2:
         super.changeScreen(15, false);
         return true;
      case 33:
      case 34:
      case 35:
         // Keys 33 to 35 pick seats 1 to 3; key 34, for example, edits seat 2. Seat 0 cannot be
         // edited here.
         editPlayer = (byte)(key - 32);
         super.changeScreen(14, false);
         return true;
      default:
         return false;
      }
   }

   private boolean pointsKey(int key)
   {
      switch(key)
      {
      case -24:
      case -1:
         // The points index is part of the options record, so OK saves the options.
         saveOptions(true);
         super.changeScreen(15, false);
         return true;
      case -22:
      case 38:
         // Steps stop at both ends of pointOptions. At index 6 (5000) the up key changes nothing.
         if(pointsIndex < 6)
         {
            pointsIndex++;
            pointsTarget = pointOptions[pointsIndex];
         }
         return true;
      case -21:
      case 36:
         if(pointsIndex > 0)
         {
            pointsIndex--;
            pointsTarget = pointOptions[pointsIndex];
         }
         return true;
      case -3:
      case -2:
         // Cancel restores the index saved when the screen opened and recomputes the target from
         // it.
         pointsIndex = pointsBackup;
         pointsTarget = pointOptions[pointsIndex];
         super.changeScreen(15, false);
         return true;
      default:
         return false;
      }
   }

   private boolean mainMenuKey(int key)
   {
      // The exit dialog takes keys first. Confirm shuts down; -2 closes the dialog and restores
      // the OK/EXIT keys.
      if(dialogShown && dialogType == 2)
      {
         switch(key)
         {
         case -24:
         case -1:
            dialogShown = false;
            dialogType = 0;
            super.shutdown(true);
            break;
         case -2:
            dialogShown = false;
            dialogType = 0;
            setSoftKeys(0, 2);
            break;
         default:
            break;
         }
         return true;
      }
      if(optionMenu.handleKey(key) == -3)
      {
         return true;
      }
      switch(key)
      {
      case -24:
      case -1:
         // The selected id is remembered so onScreenEnter can restore it on return. Ids 0 to 5
         // open their screens, and 6 opens the exit dialog.
         selectedMenuItem = optionMenu.selectedId();
         switch(selectedMenuItem)
         {
         case 0:
            super.changeScreen(15, true);
            break;
         case 1:
            super.changeScreen(17, true);
            break;
         case 2:
            super.changeScreen(8, true);
            break;
         case 3:
            super.changeScreen(9, true);
            break;
         case 4:
            super.changeScreen(7, true);
            break;
         case 5:
            super.changeScreen(10, true);
            break;
         case 6:
            showExitDialog();
            break;
         default:
            return false;
         }
         return true;
      case -4:
         // Ticks of the one-second menu timer are counted down three times, then the timer stops;
         // they are reported as handled.
         if(super.timerIndex == 2)
         {
            menuTimeout--;
            if(menuTimeout <= 0)
            {
               super.stopTimer(2);
            }
            return true;
         }
         break;
      case -3:
      case -2:
         showExitDialog();
         return true;
      default:
         break;
      }
      return false;
   }

   private boolean helpMenuKey(int key)
   {
      if(optionMenu.handleKey(key) == -3)
      {
         return true;
      }
      switch(key)
      {
      case -24:
      case -1:
         // OK opens the selected topic. Back returns to whichever screen opened the help menu.
         super.changeScreen(11, false);
         return true;
      case -3:
      case -2:
         super.changeScreen(super.previousScreen, false);
         return true;
      default:
         return false;
      }
   }

   private boolean playMenuKey(int key)
   {
      if(optionMenu.handleKey(key) == -3)
      {
         return true;
      }
      switch(key)
      {
      case -24:
      case -1:
         selectedGameOption = optionMenu.selectedId();
         switch(selectedGameOption)
         {
         case 0:
            // continueGame tells startEngine whether to load the saved game before the engine
            // runs.
            continueGame = false;
            super.changeScreen(12, true);
            break;
         case 1:
            continueGame = true;
            super.changeScreen(12, true);
            break;
         case 2:
            super.changeScreen(13, true);
            break;
         case 3:
            super.changeScreen(16, true);
            break;
         default:
            return false;
         }
         return true;
      case -3:
      case -2:
         super.changeScreen(5, false);
         return true;
      default:
         return false;
      }
   }

   private boolean scoresKey(int key)
   {
      // While the reset question is open, YES (or key 37) zeroes the game, hand and score counters
      // and saves them, and NO just closes. Other keys fall through to the handling below.
      if(dialogShown)
      {
         switch(key)
         {
         case -24:
         case -1:
         case 37:
            gamesPlayed = 0;
            gamesWon = 0;
            handsPlayed = 0;
            handsWon = 0;
            totalScore = 0;
            savePlayer();
            dialogShown = false;
            dialogType = 0;
            setSoftKeys(12, 1);
            return true;
         case -3:
         case -2:
            dialogShown = false;
            dialogType = 0;
            setSoftKeys(12, 1);
            return true;
         default:
            break;
         }
      }
      switch(key)
      {
      case -24:
      case -1:
      case 37:
         // Opens the reset question with YES and NO labels.
         dialogLine1 = "Are you sure";
         dialogLine2 = "you want to";
         dialogLine3 = "reset the offline scores?";
         dialogTitle = "RESET SCORES";
         setDialogKeys(3, 4);
         dialogScroll = null;
         dialogShown = true;
         return true;
      case -3:
      case -2:
         super.changeScreen(super.previousScreen, false);
         return true;
      default:
         return false;
      }
   }

   private boolean optionsKey(int key)
   {
      // The menu result picks the path. -5 and -4 report a changed value on the selected row,
      // which is applied at once so sound and vibration can be sampled.
      int result = optionMenu.handleKey(key);
      int row = optionMenu.rowOf(optionMenu.selectedId());
      int value = optionMenu.values[row];
      switch(result)
      {
      case -5:
      case -4:
         switch(row)
         {
         case 0:
            BaseCanvas.volume = value;
            if(BaseCanvas.volume > 0)
            {
               super.queueSound(2, 1);
            }
            break;
         case 1:
            // Turning vibration on sets super.vibrationOn and calls vibrate.
            if(value == 0)
            {
               super.vibrationOn = false;
               break;
            }
            super.vibrationOn = true;
            vibrate();
            break;
         case 2:
            super.animationLevel = value;
            break;
         case 3:
            playAsChoice = value;
            break;
         default:
            break;
         }
         return true;
      case -3:
         return true;
      default:
         switch(key)
         {
         case -24:
         case -1:
            // playAsChoice 0 is guest, 1 the saved name, which
            // still plays as a guest if that name is "Guest".
            if(playAsChoice == 0)
            {
               guestMode = true;
               playerNames[0] = "Guest";
            }
            else if(playAsChoice == 1)
            {
               if(localName.equals("Guest"))
               {
                  playAsChoice = 1;
                  guestMode = true;
                  playerNames[0] = "Guest";
               }
               else
               {
                  guestMode = false;
                  playerNames[0] = localName;
               }
            }
            // Saves the options and leaves. The avatar row opens the avatar screen instead of
            // returning.
            saveOptions(true);
            if(optionMenu.selectedId() == 4)
            {
               super.changeScreen(23, false);
               return true;
            }
            break;
         case -3:
         case -2:
            // Back reloads the record saved when the screen opened, undoing every live change.
            loadOptions();
            break;
         default:
            return false;
         }
         super.changeScreen(super.previousScreen, false);
         return true;
      }
   }

   private boolean aboutKey(int key)
   {
      switch(key)
      {
      case -24:
      case -1:
         super.changeScreen(super.previousScreen, false);
         break;
      case -3:
      case -2:
         super.changeScreen(super.previousScreen, false);
         break;
      default:
         return false;
      }
      return true;
   }

   private boolean helpTextKey(int key)
   {
      // The scrolling text sees each key first; a -3 result means it used the key.
      if(dialog.handleKey(key) == -3)
      {
         return true;
      }
      switch(key)
      {
      case -24:
      case -3:
      case -2:
      case -1:
         super.changeScreen(7, false);
         return true;
      default:
         return false;
      }
   }

   private boolean gameKey(int key)
   {
      // While the "Press A Key" cover is shown, any listed key only removes it, so the next human
      // sees their hand only after pressing.
      if(waitingForPlayer)
      {
         switch(key)
         {
         case -24:
         case -23:
         case -22:
         case -21:
         case -20:
         case -2:
         case -1:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         case 41:
            waitingForPlayer = false;
            return true;
         default:
            break;
         }
      }
      // The star help closes on confirm or back, and -2 returns to the star menu.
      if(starHelpShown)
      {
         switch(key)
         {
         case -24:
         case -3:
         case -1:
         case 30:
         case 37:
            starHelpShown = false;
            return true;
         case -2:
            starHelpShown = false;
            starMenuShown = true;
            return true;
         default:
            break;
         }
      }
      if(starMenuShown)
      {
         // The star menu applies value changes at once, like the options screen.
         int result = optionMenu.handleKey(key);
         int row = optionMenu.rowOf(optionMenu.selectedId());
         int value = optionMenu.values[row];
         switch(result)
         {
         case -5:
         case -4:
            switch(row)
            {
            case 0:
               BaseCanvas.volume = value;
               if(BaseCanvas.volume > 0)
               {
                  super.queueSound(2, 1);
               }
               break;
            case 1:
               super.animationLevel = value;
               break;
            default:
               break;
            }
            return true;
         case -3:
            return true;
         default:
            {
               int selected = optionMenu.selectedId();
               switch(key)
               {
               case -24:
               case -1:
               case 37:
                  // Row 3 quits: the engine receives action -2 and the table is left. Row 2 opens
                  // the star help. Other rows save the changed options.
                  if(selected == 3)
                  {
                     sendAction(-2, 0, 0);
                     super.changeScreen(5, true);
                  }
                  else if(selected == 2)
                  {
                     starHelpShown = true;
                  }
                  else
                  {
                     saveOptions(true);
                  }
                  starMenuShown = false;
                  return true;
               case -3:
               case -2:
               case 30:
                  // Back restores the stored options, undoing live changes.
                  loadOptions();
                  starMenuShown = false;
                  return true;
               default:
                  return false;
               }
            }
         }
      }
      // An open confirmation dialog takes keys next. Message notices (-100) are still read, so
      // engine messages are not lost while it is open.
      if(dialogShown && dialogType > 0)
      {
         switch(key)
         {
         case -100:
            handleNetMessage(null);
            return true;
         case -24:
         case -1:
            // Confirm on the exit dialog (type 2) sends action -2 and returns to the main menu
            // with menuReturn set. Timers paused when the dialog opened are resumed.
            dialogShown = false;
            if(dialogType == 3)
            {
               menuReturn = false;
               super.changeScreen(5, true);
            }
            if(dialogType == 2)
            {
               menuReturn = true;
               sendAction(-2, 0, 0);
               super.changeScreen(5, true);
            }
            dialogType = 0;
            dialogScroll = null;
            super.resumeTimers();
            return true;
         case -23:
         case -22:
         case -21:
         case -20:
            if(dialogScroll != null)
            {
               dialogScroll.handleKey(key);
            }
            return true;
         case -2:
            dialogShown = false;
            if(dialogType == 3)
            {
               menuReturn = true;
               super.changeScreen(5, true);
            }
            if(dialogType == 4)
            {
               sendAction(-6, 0, 0);
            }
            dialogType = 0;
            dialogScroll = null;
            super.resumeTimers();
            return true;
         default:
            break;
         }
      }
      switch(key)
      {
      case -100:
         handleNetMessage(null);
         return true;
      case -24:
      case -1:
      case 37:
         // While connecting, confirm clears the keys and sends action -3.
         if(connecting)
         {
            setSoftKeys(-1, -1);
            activePlayer = -1;
            sendAction(-3, 0, 0);
            connecting = false;
            return true;
         }
         // Confirm on the hand-over table zeroes engineDelay, so the engine deals the next hand on
         // its next pass instead of waiting out its long delay.
         if(handOverShown)
         {
            handOverShown = false;
            engineDelay = 0;
         }
         // With DISCARD showing, a wild (101 and up) opens the colour choice instead of playing.
         // Other cards are removed locally first, so the table shows the play at once, and are
         // then sent as action 4.
         if(leftKey == 9)
         {
            if(players[myIndex].cards[handCursor] >= 101)
            {
               wildPending = true;
            }
            else
            {
               stopTurnTimer();
               activePlayer = -1;
               setSoftKeys(-1, -1);
               byte card = players[myIndex].cards[handCursor];
               removeCard(card);
               sendAction(4, card, 0);
            }
         }
         // YES on the game-over table clears the hands and zeroes engineDelay, so the engine
         // starts a new game on its next pass.
         if(gameOverShown && leftKey == 3)
         {
            setSoftKeys(-1, -1);
            activePlayer = -1;
            gameOverShown = false;
            resetRound();
            engineDelay = 0;
         }
         return true;
      case -23:
      case 34:
         // While a wild waits for a colour, the direction keys pick it: -23/34 gives 0, -22/38
         // gives 1, -20/40 gives 2 and -21/36 gives 3.
         if(wildPending)
         {
            stopTurnTimer();
            activePlayer = -1;
            setSoftKeys(-1, -1);
            byte card = players[myIndex].cards[handCursor];
            removeCard(card);
            sendAction(4, card, 0);
            wildPending = false;
         }
         return true;
      case -22:
      case 38:
         if(wildPending)
         {
            stopTurnTimer();
            activePlayer = -1;
            setSoftKeys(-1, -1);
            byte card = players[myIndex].cards[handCursor];
            removeCard(card);
            sendAction(4, card, 1);
            wildPending = false;
         }
         else if(handCursor < players[myIndex].cardCount - 1)
         {
            // Otherwise left and right move the cursor within the hand and recheck whether the
            // card under it can be played.
            handCursor++;
            currentCard = players[myIndex].cards[handCursor];
            cursorPlayable = canPlay(currentCard);
         }
         return true;
      case -21:
      case 36:
         if(wildPending)
         {
            stopTurnTimer();
            activePlayer = -1;
            setSoftKeys(-1, -1);
            byte card = players[myIndex].cards[handCursor];
            removeCard(card);
            sendAction(4, card, 3);
            wildPending = false;
         }
         else if(handCursor > 0)
         {
            handCursor--;
            currentCard = players[myIndex].cards[handCursor];
            cursorPlayable = canPlay(currentCard);
         }
         return true;
      case -20:
      case 40:
         if(wildPending)
         {
            stopTurnTimer();
            activePlayer = -1;
            setSoftKeys(-1, -1);
            byte card = players[myIndex].cards[handCursor];
            removeCard(card);
            sendAction(4, card, 2);
            wildPending = false;
         }
         return true;
      case -4:
         // A timer 2 tick advances the card animation.
         if(super.timerIndex == 2)
         {
            stepAnimation();
            return true;
         }
         // A timer 5 tick removes one bar unless the hand is covered. At -1, one tick after the
         // bar empties, the turn display is cleared but no move is sent; the engine itself waits
         // for the human.
         if(super.timerIndex == 5)
         {
            if(!waitingForPlayer)
            {
               timerTicks--;
            }
            if(timerTicks == -1)
            {
               setSoftKeys(-1, -1);
               activePlayer = -1;
               stopTurnTimer();
            }
            return true;
         }
         // The message handlers call resetOverlays before opening an overlay, so normally only one
         // flag below is set, and stateTimer counts its seconds. A skip overlay opened with 2
         // closes on the second tick.
         if(super.timerIndex == 4)
         {
            if(gameOverShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  gameOverShown = false;
                  setSoftKeys(-1, -1);
                  resetOverlays();
                  return true;
               }
            }
            if(handOverShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  // Closing the hand-over table also clears the hands and the discard.
                  resetRound();
                  handOverShown = false;
                  resetOverlays();
                  return true;
               }
            }
            if(skipShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  skipShown = false;
                  resetOverlays();
                  return true;
               }
            }
            if(drawTwoShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  drawTwoShown = false;
                  resetOverlays();
                  return true;
               }
            }
            if(unoViolationShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  unoViolationShown = false;
                  resetOverlays();
                  return true;
               }
            }
            if(unoPenaltyShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  unoPenaltyShown = false;
                  resetOverlays();
                  return true;
               }
            }
            if(drawFourShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  drawFourShown = false;
                  resetOverlays();
                  return true;
               }
            }
            if(bubbleShown && !waitingForPlayer)
            {
               stateTimer--;
               if(stateTimer <= 0)
               {
                  // Draw-two and draw-four bubbles (types 1 and 2) change to the type 0 bubble for
                  // one more second instead of closing.
                  if(bubbleType != 2 && bubbleType != 1)
                  {
                     bubbleShown = false;
                     resetOverlays();
                     return true;
                  }
                  stateTimer = 1;
                  bubbleType = 0;
                  return true;
               }
            }
            // An error message closes on the next timer 4 tick.
            if(errorShown)
            {
               errorShown = false;
               dialogShown = false;
               return true;
            }
         }
         return false;
      case -3:
         // The exit question pauses the timers, freezing overlays and the turn bar until the
         // dialog is answered.
         dialogLine1 = "Are you sure";
         dialogLine2 = "you want to";
         dialogLine3 = "exit?";
         dialogTitle = "EXIT GAME";
         setDialogKeys(3, 4);
         dialogScroll = null;
         dialogShown = true;
         dialogType = 2;
         super.pauseTimers();
         return true;
      case -2:
         if(connecting)
         {
            sendAction(-2, 0, 0);
            super.changeScreen(5, true);
            return true;
         }
         // DRAW sends action 5 and PASS sends action 6, each after ending the turn display.
         if(rightKey == 8)
         {
            setSoftKeys(-1, -1);
            activePlayer = -1;
            stopTurnTimer();
            sendAction(5, 0, 0);
         }
         if(rightKey == 10)
         {
            setSoftKeys(-1, -1);
            activePlayer = -1;
            stopTurnTimer();
            sendAction(6, 0, 0);
         }
         // NO on the game-over table leaves for the main menu.
         if(gameOverShown && rightKey == 4)
         {
            super.changeScreen(5, true);
         }
         return true;
      case 30:
         starMenuShown = true;
         return true;
      case 31:
         // Adding 1 and masking with 1 flips scoreView between 0 and 1.
         scoreView = scoreView + 1 & 1;
         return true;
      case 32:
         if(sortMode == 0)
         {
            sortMode = 1;
         }
         else
         {
            sortMode = 0;
         }
         sortHand();
         return true;
      case 33:
         // Key 33 catches a player left on one card (action 13). If the local player holds two
         // cards, it also records their call, which goes out with the next play.
         if(canCatchUno)
         {
            sendAction(13, 0, 0);
            super.queueSound(8, 1);
         }
         if(players[myIndex].cardCount == 2)
         {
            unoCalled = 1;
            super.queueSound(12, 1);
         }
         return true;
      case 39:
         // Keys 39 and 41 jump the cursor to the first and last card.
         handCursor = 0;
         currentCard = players[myIndex].cards[handCursor];
         cursorPlayable = canPlay(currentCard);
         return true;
      case 41:
         handCursor = players[myIndex].cardCount - 1;
         currentCard = players[myIndex].cards[handCursor];
         cursorPlayable = canPlay(currentCard);
         return true;
      default:
         return false;
      }
   }

   private void handleNetMessage(DataInputStream stream)
   {
      try
      {
         // Messages are dropped unless a game is running.
         if(!ready)
         {
            return;
         }
         messageType = 0;
         try
         {
            // A null stream means the message is in receiveBuffer; rewinding inBuffer makes the
            // type byte the first one read.
            if(stream == null)
            {
               inStream = defaultInStream;
               inBuffer.reset();
            }
            else
            {
               inStream = stream;
            }
            messageType = inStream.readByte();
         }
         catch(Exception e) { }
         // Any animation left from the previous message is completed first, so the new board state
         // starts from final counts.
         finishAnimation();
         menuReturn = false;
         lastMessage = messageType;
         // A missed call can be caught only during the play message that revealed it and the turn
         // message that follows.
         if(messageType != 4 && messageType != 3)
         {
            canCatchUno = false;
         }
         // Every message ends the current turn display; readTurnMessage starts a new one.
         stopTurnTimer();
         switch(messageType)
         {
         case 1:
            readStartMessage();
            break;
         case 2:
            readDealMessage();
            break;
         case 3:
            readTurnMessage();
            break;
         case 4:
            readPlayMessage();
            break;
         case 5:
         // Message 12 is decoded like 5, as a draw.
         case 12:
            readDrawMessage();
            break;
         case 6:
            readPassMessage();
            break;
         case 7:
            readSkipMessage();
            break;
         case 8:
            readDrawTwoMessage();
            break;
         case 9:
            readDrawFourMessage();
            break;
         case 10:
            readHandOverMessage();
            break;
         case 11:
            readGameOverMessage();
            break;
         case 13:
            readUnoMessage();
            break;
         default:
            break;
         }
         return;
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return;
      }
   }

   // Seat order relative to the local player, who always sits at position 3.
   private void setupSeats()
   {
      seatOrder[3] = myIndex;
      // With myIndex 1, positions 0 to 3 hold players 2, 3, 0 and 1.
      seatOrder[0] = (byte)(myIndex + 1 & 3);
      seatOrder[1] = (byte)(myIndex + 2 & 3);
      seatOrder[2] = (byte)(myIndex + 3 & 3);
   }

   private byte seatOf(byte player)
   {
      for(int i = 0; i < 4; i++)
      {
         if(seatOrder[i] == player)
         {
            return (byte) i;
         }
      }
      // A player not in the table maps to position 0.
      return 0;
   }

   private void readStartMessage()
   {
      try
      {
         // Field order must match sendStart: four names, four avatars, four scores, then the board
         // state.
         players[0].name = stripTag(readString());
         players[1].name = stripTag(readString());
         players[2].name = stripTag(readString());
         players[3].name = stripTag(readString());
         players[0].avatar = inStream.readByte();
         players[1].avatar = inStream.readByte();
         players[2].avatar = inStream.readByte();
         players[3].avatar = inStream.readByte();
         players[0].score = inStream.readInt();
         players[1].score = inStream.readInt();
         players[2].score = inStream.readInt();
         players[3].score = inStream.readInt();
         readBoardState(true);
      }
      catch(Exception e) { }
      // A name wider than 46 pixels loses characters one at a time until the name plus ".." fits,
      // and then gets "..".
      int dotsWidth = super.fonts[0].textWidth("..", 0);
      for(int i = 0; i < 4; i++)
      {
         tableNames[i] = players[i].name;
         if(super.fonts[0].textWidth(tableNames[i], 0) > 46)
         {
            while(super.fonts[0].textWidth(tableNames[i], 0) + dotsWidth > 46)
            {
               int length = tableNames[i].length();
               tableNames[i] = tableNames[i].substring(0, length - 1);
            }
            tableNames[i] = new StringBuffer().append(tableNames[i]).append("..").toString();
         }
      }
      int seat;
      for(seat = 0; seat < 4; seat++)
      {
         avatarImages[seat] = null;
      }
      System.gc();
      seat = 0;
      try
      {
         for(; seat < 4; seat++)
         {
            int avatar;
            // Avatar 0, or one outside 0 to 12, uses defaultAvatar, loaded once by doTask; other
            // avatars load full size into that player's slot.
            if((avatar = players[seat].avatar) < 0 || avatar > 12)
            {
               avatar = 0;
            }
            if(avatar == 0)
            {
               avatarImages[seat] = defaultAvatar;
            }
            else
            {
               avatarImages[seat] = ResourceLoader.loadImage(0, avatar);
            }
         }
      }
      catch(Throwable e)
      {
         // If a load fails, that slot and every later one get defaultAvatar.
         for(; seat < 4; seat++)
         {
            avatarImages[seat] = defaultAvatar;
         }
      }
      System.gc();
   }

   private void resetRound()
   {
      // Clears the display hands, counts and discard, so the table paints empty until the next
      // deal.
      for(int i = 0; i < 4; i++)
      {
         for(int j = 0; j < 108; j++)
         {
            players[i].cards[j] = 0;
         }
         players[i].cardCount = 0;
         handCounts[i] = 0;
      }
      for(int i = 0; i < 108; i++)
      {
         receivedHand[i] = 0;
      }
      usedCards = 0;
      discardCard = 0;
      playDirection = 0;
      handCursor = 0;
      topCard = 0;
      playCount = 0;
   }

   private void resetGameOverlays()
   {
      // Besides closing the overlays, hides the moving card and the star menu.
      animating = false;
      starMenuShown = false;
      resetOverlays();
   }

   private void resetOverlays()
   {
      // Closes every table overlay and the colour choice. Each message handler calls this before
      // opening its own overlay.
      wildPending = false;
      drawFourShown = false;
      skipShown = false;
      drawTwoShown = false;
      handOverShown = false;
      gameOverShown = false;
      unoViolationShown = false;
      unoPenaltyShown = false;
      bubbleShown = false;
   }

   private void readDealMessage()
   {
      // Clears everything left from the previous hand before the new state is read.
      resetRound();
      connecting = false;
      resetGameOverlays();
      drawnCard = 0;
      try
      {
         players[0].score = inStream.readInt();
         players[1].score = inStream.readInt();
         players[2].score = inStream.readInt();
         players[3].score = inStream.readInt();
      }
      catch(Exception e) { }
      // false keeps the new hand in receivedHand, so the cards appear only as the deal animation
      // completes.
      readBoardState(false);
      // The queue fills from the top index down. With seven cards, index 27 is round 0 player 0
      // (sequence 1) and index 0 is round 6 player 3 (sequence 28). stepAnimation consumes entries
      // from 27 downward.
      int index = handCounts[myIndex] * 4 - 1;
      animIndex = index;
      for(int round = 0; round < handCounts[myIndex]; round++)
      {
         for(int player = 0; player < 4; player++)
         {
            byte position = seatOf((byte) player);
            // Start and target are the same pile, so each move ends on its first step. The deal
            // shows as piles growing by one card per 50 ms tick, while cardSequence shrinks the
            // draw pile.
            cardX[index] = CardTables.pileX[position];
            cardY[index] = CardTables.pileY[position];
            cardTargetX[index] = CardTables.pileX[position];
            cardTargetY[index] = CardTables.pileY[position];
            cardOwner[index] = (byte) player;
            cardCountAfter[index] = (byte)(round + 1);
            cardSequence[index] = (byte)(1 + round * 4 + player);
            index--;
         }
      }
      animateCard(cardX[animIndex], cardY[animIndex], cardTargetX[animIndex], cardTargetY[animIndex], cardOwner[animIndex], cardCountAfter[animIndex]);
      // Without animation, speed and remaining 0 make stepAnimation end the first move.
      // Decrementing animIndex from 0 to -1 then calls finishAnimation, which applies the final
      // board.
      if(super.animationLevel == 0)
      {
         animIndex = 0;
         animSpeed = 0;
         animRemaining = 0;
         stepAnimation();
         return;
      }
      super.scheduleTimer(2, 50);
   }

   private void readTurnMessage()
   {
      try
      {
         byte player = 0;
         int timeout = 0;
         // The option bytes stay 0 when a message is cut short.
         pendingTypes[0] = 0;
         pendingTypes[1] = 0;
         try
         {
            player = inStream.readByte();
            pendingTypes[0] = inStream.readByte();
            pendingTypes[1] = inStream.readByte();
            timeout = inStream.readInt();
         }
         catch(Exception e) { }
         readBoardState(true);
         // A turn that offers a draw (5) is a fresh turn, so the drawn-card restriction is lifted.
         // After a draw, the engine sends 6 and the drawn card stays forced.
         if(pendingTypes[0] == 5 || pendingTypes[1] == 5)
         {
            forcedCard = 0;
         }
         unoCalled = 0;
         activePlayer = player;
         timerTicks = 12;
         // The bar has 12 ticks spread over the timeout. A computer's 10 seconds gives ticks of
         // 833 ms.
         tickInterval = timeout * 1000 / 12;
         if(player == myIndex)
         {
            // timerStyle 0 draws the local player's bar from one sprite row, and 1 draws another
            // player's from a different row.
            timerStyle = 0;
            if(gameMode == 1) { }
         }
         else
         {
            timerStyle = 1;
         }
         timerShown = true;
         super.scheduleTimer(5, tickInterval);
         // Sound and vibration happen only on the local human's own turn.
         if(!players[player].human)
         {
            return;
         }
         if(player != myIndex)
         {
            return;
         }
         super.queueSound(7, 1);
         if(super.vibrationOn)
         {
            vibrate();
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void readBoardState(boolean storeHand)
   {
      // Fields are read in the order writeBoardState writes them: direction, used cards, top card,
      // play count, four counts, the shown player, then that player's cards.
      topCard = 0;
      try
      {
         playDirection = inStream.readByte();
         byte used = inStream.readByte();
         byte top = inStream.readByte();
         byte plays = inStream.readByte();
         usedCards = used;
         topCard = top;
         playCount = plays;
         handCounts[0] = inStream.readByte();
         handCounts[1] = inStream.readByte();
         handCounts[2] = inStream.readByte();
         handCounts[3] = inStream.readByte();
         myIndex = inStream.readByte();
         for(int i = 0; i < 108; i++)
         {
            receivedHand[i] = 0;
         }
         // Only the shown player's cards follow, as many as that player's count.
         byte count = handCounts[myIndex];
         for(int i = 0; i < count; i++)
         {
            receivedHand[i] = inStream.readByte();
         }
         // With storeHand false, players is left untouched until finishAnimation copies
         // receivedHand.
         if(storeHand)
         {
            players[myIndex].cardCount = count;
            for(int i = 0; i < 108; i++)
            {
               players[myIndex].cards[i] = receivedHand[i];
            }
         }
         // Keeps the cursor inside a hand that shrank. A cursor at 6 with 5 cards moves to 4.
         if(count > 0 && handCursor >= count)
         {
            handCursor = count - 1;
            currentCard = players[myIndex].cards[handCursor];
            cursorPlayable = canPlay(currentCard);
         }
         // A different shown player means another human's turn. The hand is covered until a key is
         // pressed, the cursor returns to the first card, and the seats rotate around the new
         // player.
         if(myIndex != lastPlayer)
         {
            waitingForPlayer = true;
            lastPlayer = myIndex;
            handCursor = 0;
            currentCard = players[myIndex].cards[handCursor];
            cursorPlayable = canPlay(currentCard);
            setupSeats();
         }
      }
      catch(Exception e) { }
      // The hand is sorted after every state, so card positions never depend on deal order.
      sortHand();
   }

   private void readPlayMessage()
   {
      byte player = 0;
      byte handSize = 0;
      topCard = 0;
      byte card = 0;
      try
      {
         player = inStream.readByte();
         card = inStream.readByte();
         handSize = inStream.readByte();
         // Only play messages carry this call byte; engineAction writes it for action 4 alone.
         unoDeclared = inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(true);
      canCatchUno = false;
      // A player left with one card who did not call can be caught until the next turn message is
      // handled.
      if(handSize == 1 && unoDeclared == 0)
      {
         canCatchUno = true;
      }
      byte position = seatOf(player);
      // A call shows bubble type 3 at the player's position for two seconds.
      if(unoDeclared == 1)
      {
         resetOverlays();
         stateTimer = 2;
         bubbleSeat = position;
         bubbleType = 3;
         bubbleShown = true;
         super.scheduleTimer(4, 1000);
      }
      // animatePlay moves a card from the player's pile to the discard, except for the local
      // player, whose play removeCard already showed.
      animatePlay(player, position, handSize);
      setTopCard((byte) topCard);
      // Value 11 cards, which flip the engine's direction, play sound 13; other plays sound 2.
      if(CardTables.cardValue[card] == 11)
      {
         super.queueSound(13, 1);
         return;
      }
      super.queueSound(2, 1);
   }

   private void readDrawMessage()
   {
      byte player = 0;
      byte handSize = 0;
      byte card = 0;
      try
      {
         player = inStream.readByte();
         card = inStream.readByte();
         handSize = inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(false);
      byte position = seatOf(player);
      forcedCard = 0;
      // A card the local player drew is remembered so finishAnimation selects it, and it becomes
      // forcedCard, so only it can be played this turn.
      if(player == myIndex)
      {
         drawnCard = card;
         forcedCard = card;
      }
      animIndex = 0;
      // The move starts at the draw pile position that paintGame uses, (56, 80), and ends on the
      // drawer's pile.
      cardX[0] = 56;
      cardY[0] = 80;
      cardTargetX[0] = CardTables.pileX[position];
      cardTargetY[0] = CardTables.pileY[position];
      cardOwner[0] = player;
      cardCountAfter[0] = handSize;
      // Uses usedCards from the new board state, so the pile already shows the card as taken when
      // the move begins.
      cardSequence[0] = (byte) usedCards;
      usedCards = cardSequence[animIndex];
      animateCard(cardX[animIndex], cardY[animIndex], cardTargetX[animIndex], cardTargetY[animIndex], cardOwner[animIndex], cardCountAfter[animIndex]);
      // Without animation the move ends at once; otherwise timer 2 steps it every 50 ms.
      if(super.animationLevel == 0)
      {
         animIndex = 0;
         animSpeed = 0;
         animRemaining = 0;
         stepAnimation();
      }
      else
      {
         super.scheduleTimer(2, 50);
      }
      super.queueSound(3, 1);
   }

   private void readPassMessage()
   {
      byte player = 0;
      try
      {
         player = inStream.readByte();
         // The skipped bytes are the card and the hand size that engineAction writes for every
         // action.
         inStream.readByte();
         inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(true);
      resetOverlays();
      byte position = seatOf(player);
      // Bubble type 4 shows at the passer's position for two seconds.
      stateTimer = 2;
      bubbleSeat = position;
      bubbleType = 4;
      bubbleShown = true;
      super.scheduleTimer(4, 1000);
      super.queueSound(4, 1);
   }

   private void readSkipMessage()
   {
      byte player = 0;
      try
      {
         player = inStream.readByte();
         // Skip messages share the penalty layout: four card bytes that enginePenalty writes as 0
         // for a skip.
         newCards[0] = inStream.readByte();
         newCards[1] = inStream.readByte();
         newCards[2] = inStream.readByte();
         newCards[3] = inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(true);
      // Another player gets a bubble at their position, and the local player gets the full skip
      // overlay. Both close after two seconds.
      if(player != myIndex)
      {
         resetOverlays();
         byte position = seatOf(player);
         stateTimer = 2;
         bubbleSeat = position;
         bubbleType = 0;
         bubbleShown = true;
         super.scheduleTimer(4, 1000);
      }
      else
      {
         resetOverlays();
         skipShown = true;
         stateTimer = 2;
         super.scheduleTimer(4, 1000);
      }
      super.queueSound(5, 1);
   }

   private void readDrawTwoMessage()
   {
      byte player = 0;
      try
      {
         player = inStream.readByte();
         newCards[0] = inStream.readByte();
         newCards[1] = inStream.readByte();
         newCards[2] = inStream.readByte();
         newCards[3] = inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(true);
      // Same layout as a skip. The local player sees the two new cards in the draw-two overlay.
      if(player != myIndex)
      {
         resetOverlays();
         byte position = seatOf(player);
         stateTimer = 2;
         bubbleSeat = position;
         bubbleType = 1;
         bubbleShown = true;
         super.scheduleTimer(4, 1000);
      }
      else
      {
         resetOverlays();
         drawTwoShown = true;
         stateTimer = 2;
         super.scheduleTimer(4, 1000);
      }
      super.queueSound(6, 1);
   }

   private void readDrawFourMessage()
   {
      byte player = 0;
      try
      {
         player = inStream.readByte();
         newCards[0] = inStream.readByte();
         newCards[1] = inStream.readByte();
         newCards[2] = inStream.readByte();
         newCards[3] = inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(true);
      // Same layout. The local player sees the four new cards in the draw-four overlay.
      if(player != myIndex)
      {
         resetOverlays();
         byte position = seatOf(player);
         stateTimer = 2;
         bubbleSeat = position;
         bubbleType = 2;
         bubbleShown = true;
         super.scheduleTimer(4, 1000);
      }
      else
      {
         resetOverlays();
         drawFourShown = true;
         stateTimer = 2;
         super.scheduleTimer(4, 1000);
      }
      super.queueSound(6, 1);
   }

   private void readUnoMessage()
   {
      byte player = 0;
      try
      {
         player = inStream.readByte();
         newCards[0] = inStream.readByte();
         newCards[1] = inStream.readByte();
         newCards[2] = inStream.readByte();
         newCards[3] = inStream.readByte();
      }
      catch(Exception e) { }
      readBoardState(true);
      resetOverlays();
      stateTimer = 2;
      // Here bubbleSeat holds the player index, which the violation overlay uses to fetch the
      // caught player's name.
      bubbleSeat = player;
      super.scheduleTimer(4, 1000);
      // With more than one human, everyone sees the named overlay, which shows no cards. With one
      // human, that human sees their own penalty cards when caught.
      if(humanCount > 1)
      {
         unoViolationShown = true;
      }
      else if(player != myIndex)
      {
         unoViolationShown = true;
      }
      else
      {
         unoPenaltyShown = true;
      }
      super.queueSound(6, 1);
   }

   private void readHandOverMessage()
   {
      int delay = 0;
      handWinner = 0;
      this.handWinnerPoints = 0;
      try
      {
         // Fields come in the order checkHandOver writes them: winner, hand total, four scores,
         // four hand points, delay, then the board state.
         handWinner = inStream.readByte();
         this.handWinnerPoints = inStream.readInt();
         players[0].score = inStream.readInt();
         players[1].score = inStream.readInt();
         players[2].score = inStream.readInt();
         players[3].score = inStream.readInt();
         players[0].handPoints = inStream.readInt();
         players[1].handPoints = inStream.readInt();
         players[2].handPoints = inStream.readInt();
         players[3].handPoints = inStream.readInt();
         delay = inStream.readInt();
         readBoardState(true);
         int won = 0;
         int points;
         // The lifetime total grows by the hand's points on a local win and shrinks by the points
         // still held on a loss. Losing while holding cards worth 12 lowers totalScore by 12.
         if(handWinner == myIndex)
         {
            points = this.handWinnerPoints;
            won = 1;
         }
         else
         {
            points = -players[myIndex].handPoints;
         }
         totalScore += points;
         handsPlayed++;
         handsWon += won;
      }
      catch(Exception e) { }
      // Counters are saved after every hand; savePlayer skips this for guests.
      savePlayer();
      resetOverlays();
      int dotsWidth = super.fonts[0].textWidth("..", 0);
      for(int i = 0; i < 4; i++)
      {
         shortNames[i] = players[i].name;
         if(super.fonts[0].textWidth(shortNames[i], 0) > 67)
         {
            while(super.fonts[0].textWidth(shortNames[i], 0) + dotsWidth > 67)
            {
               int length = shortNames[i].length();
               shortNames[i] = shortNames[i].substring(0, length - 1);
            }
            shortNames[i] = new StringBuffer().append(shortNames[i]).append("..").toString();
         }
      }
      handOverShown = true;
      // The engine sends a delay of 10000, so the table effectively stays until confirmed, which
      // zeroes engineDelay.
      stateTimer = delay;
      super.scheduleTimer(4, 1000);
      // Sound 0 plays for a local win and sound 1 otherwise.
      if(handWinner == myIndex)
      {
         super.queueSound(0, 1);
         return;
      }
      super.queueSound(1, 1);
   }

   private void readGameOverMessage()
   {
      int delay = 0;
      gameWinner = 0;
      gameWinnerScore = 0;
      try
      {
         gameWinner = inStream.readByte();
         players[0].score = inStream.readInt();
         players[1].score = inStream.readInt();
         players[2].score = inStream.readInt();
         players[3].score = inStream.readInt();
         gameWinnerScore = inStream.readInt();
         delay = inStream.readInt();
         // humanWon is 1 only when seat 0 leads, as checkGameOver computes it.
         byte humanWon = inStream.readByte();
         gamesPlayed++;
         gamesWon += humanWon;
      }
      catch(Exception e) { }
      savePlayer();
      // A finished game is marked as cleared, so the play menu no longer offers to continue it.
      clearSavedGame();
      resetOverlays();
      gameOverShown = true;
      // The local area is highlighted, and YES/NO ask whether to play again.
      activePlayer = myIndex;
      setSoftKeys(3, 4);
      stateTimer = delay;
      super.scheduleTimer(4, 1000);
   }

   public final void onTask(int task)
   {
      switch(task)
      {
      // Task 4 runs the engine loop. startEngine starts it with startWorker(4) and keeps the
      // returned Thread in gameThread.
      case 4:
         engineLoop();
         break;
      default:
         break;
      }
   }

   /**
    * Loads images, fonts and sounds, counting progress for the splash bar. loadSteps holds the
    * total: 9 steps plus one per sound file.
    */
   public final void doTask() throws Throwable
   {
      memoryLog[1] = runtime.freeMemory();
      System.gc();
      super.loadSteps = 9 + (BaseCanvas.SOUND_FILES == null ? 0 : BaseCanvas.SOUND_FILES.length);
      GameScreen.loadProgress = 0;
      backgroundImage = ResourceLoader.loadImage(2, 4);
      GameScreen.loadProgress++;
      super.refresh();
      tableImage = ResourceLoader.loadImage(2, 0);
      uiSprites = ResourceLoader.loadImage(2, 6);
      GameScreen.loadProgress++;
      super.refresh();
      dialogImage = ResourceLoader.loadImage(2, 3);
      GameScreen.loadProgress++;
      super.refresh();
      cardSymbols = ResourceLoader.loadImage(2, 2);
      GameScreen.loadProgress++;
      super.refresh();
      cardFaces = ResourceLoader.loadImage(2, 1);
      GameScreen.loadProgress++;
      super.refresh();
      wildImage = ResourceLoader.loadImage(2, 7);
      GameScreen.loadProgress++;
      super.refresh();
      bubbleImage = ResourceLoader.loadImage(2, 5);
      GameScreen.loadProgress++;
      super.refresh();
      // Font slots used by the painters: 0 for small labels, 1 for body text, 2 for titles, 3 for
      // large emphasis.
      super.textRenderer = new WrappedText(176, 200, 176, 25);
      super.fonts = new BitmapFont[4];
      super.fonts[0] = new BitmapFont(1, 2);
      super.fonts[1] = new BitmapFont(1, 3);
      super.fonts[2] = new BitmapFont(1, 0);
      super.fonts[3] = new BitmapFont(1, 1);
      GameScreen.loadProgress++;
      super.refresh();
      if(BaseCanvas.SOUND_FILES != null)
      {
         loadSounds(BaseCanvas.SOUND_FILES);
      }
      // defaultAvatar loads last; readStartMessage and every avatar painter fall back to it.
      defaultAvatar = ResourceLoader.loadImage(0, 0);
      GameScreen.loadProgress++;
      super.refresh();
   }

   public final void render()
   {
      try
      {
         switch(super.currentScreen)
         {
         case 0:
            paintSplash();
            break;
         case 1:
            paintSoundQuestion();
            break;
         case 2:
            paintLogin();
            break;
         case 3:
            paintUsername();
            break;
         case 4:
            paintPlayAs();
            break;
         case 5:
            paintMainMenu();
            break;
         case 7:
            paintHelpMenu();
            break;
         case 8:
            paintScores();
            break;
         case 9:
            paintOptions();
            break;
         case 10:
            paintAbout();
            break;
         case 11:
            paintHelpText();
            break;
         case 12:
            paintGame();
            break;
         case 13:
            paintPlayers();
            break;
         case 14:
            paintEditPlayer();
            break;
         case 15:
            paintPlayMenu();
            break;
         case 16:
            paintPoints();
            break;
         case 23:
            paintAvatarSelect();
            break;
         default:
            break;
         }
         // The dialog is painted last, so it covers whatever screen is below it.
         if(dialogShown)
         {
            paintDialog();
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void paintMainMenu()
   {
      System.gc();
      paintBackground();
      if(optionMenu != null)
      {
         optionMenu.paint(super.graphics);
      }
      paintSoftKeys();
   }

   private void paintOptions()
   {
      paintBackground();
      if(optionMenu != null)
      {
         optionMenu.paint(super.graphics);
      }
      if(dialog != null)
      {
         dialog.paint(super.graphics);
      }
      if(nameEntry != null)
      {
         nameEntry.paint(super.graphics);
      }
      if(avatarEntry != null)
      {
         avatarEntry.paint(super.graphics);
      }
      paintSoftKeys();
   }

   private void paintPlayMenu()
   {
      paintBackground();
      if(optionMenu != null)
      {
         optionMenu.paint(super.graphics);
      }
      paintSoftKeys();
   }

   private void paintDialogFrame()
   {
      BaseCanvas.drawRegion(super.graphics, dialogImage, 0, 0, 172, 90, 0, 3, 40, 20);
   }

   private void paintDialog()
   {
      try
      {
         paintDialogFrame();
         super.textRenderer.drawText(super.graphics, super.fonts[2], dialogTitle, 88, 42, 16842752, -1);
         if(dialogScroll != null)
         {
            dialogScroll.paint(super.graphics);
         }
         else
         {
            if(dialogLine1 != null)
            {
               super.textRenderer.drawText(super.graphics, super.fonts[1], dialogLine1, 88, 64, 65536, -1);
            }
            if(dialogLine2 != null)
            {
               super.textRenderer.drawText(super.graphics, super.fonts[1], dialogLine2, 88, 84, 65536, -1);
            }
            if(dialogLine3 != null)
            {
               super.textRenderer.drawText(super.graphics, super.fonts[1], dialogLine3, 88, 104, 65536, -1);
            }
         }
         // Negative key ids draw no label.
         if(dialogLeftKey >= 0)
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 0, 56, 55, 11, 0, 1, 189, 20);
            setKeyLabel(dialogLeftKey);
            super.textRenderer.drawText(super.graphics, super.fonts[0], keyLabel, 29, 189, 65536, -1);
         }
         if(dialogRightKey >= 0)
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 0, 56, 55, 11, 0, 120, 189, 20);
            setKeyLabel(dialogRightKey);
            super.textRenderer.drawText(super.graphics, super.fonts[0], keyLabel, 148, 189, 65536, -1);
         }
         setSoftKeys(dialogRightKey, dialogLeftKey);
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void paintHelpMenu()
   {
      paintBackground();
      if(optionMenu != null)
      {
         optionMenu.paint(super.graphics);
      }
      if(dialog != null)
      {
         dialog.paint(super.graphics);
      }
      if(nameEntry != null)
      {
         nameEntry.paint(super.graphics);
      }
      if(avatarEntry != null)
      {
         avatarEntry.paint(super.graphics);
      }
      paintSoftKeys();
   }

   private void paintHelpText()
   {
      paintBackground();
      dialog.selectedLine = -1;
      if(optionMenu != null)
      {
         optionMenu.paint(super.graphics);
      }
      if(dialog != null)
      {
         dialog.paint(super.graphics);
      }
      if(nameEntry != null)
      {
         nameEntry.paint(super.graphics);
      }
      if(avatarEntry != null)
      {
         avatarEntry.paint(super.graphics);
      }
      paintSoftKeys();
   }

   private void paintAbout()
   {
      paintBackground();
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.aboutLines[1], 88, 44, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.aboutLines[2], 88, 58, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.aboutLines[3], 88, 72, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.aboutLines[4], 88, 86, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.aboutLines[5], 88, 110, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], versionText, 88, 124, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.aboutLines[7], 88, 150, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.aboutLines[8], 88, 160, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.aboutLines[9], 88, 170, 65536, -1);
      paintSoftKeys();
   }

   private void paintScores()
   {
      paintBackground();
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.scoreLabels[1], 10, 38, 50331648, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.scoreLabels[3], 25, 52, 0, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], Integer.toString(gamesPlayed), 170, 52, 524288, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.scoreLabels[4], 25, 64, 0, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], Integer.toString(gamesWon), 170, 64, 524288, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], MenuText.scoreLabels[2], 25, 76, 0, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], Integer.toString(totalScore), 170, 76, 524288, -1);
      paintSoftKeys();
   }

   private void paintSplash()
   {
      try
      {
         // While the canvas is not shown, timer 3 tries again 400 ms later.
         if(!isShown())
         {
            super.scheduleTimer(3, 400);
            return;
         }
         if(splashImage != null)
         {
            super.graphics.setColor(-11316571);
            super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
            super.graphics.drawImage(splashImage, 0, 0, 20);
         }
         if(super.loadSteps > 0)
         {
            // The bar fills 120 pixels in proportion to progress. 5 of 20 steps gives 30 pixels.
            int progress = 120 * GameScreen.loadProgress / super.loadSteps;
            super.graphics.setColor(-12303292);
            super.graphics.fillRect(28, 130, 120, 12);
            super.graphics.setColor(-327851);
            super.graphics.fillRect(28, 130, progress, 12);
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void paintSoundQuestion()
   {
      paintBackground();
      super.textRenderer.drawText(super.graphics, super.fonts[2], "Do you want sound?", 88, 50, 65536, -1);
      paintSoftKeys();
   }

   private void paintLogin()
   {
      paintBackground();
      if(optionMenu != null)
      {
         optionMenu.paint(super.graphics);
      }
      paintSoftKeys();
   }

   private void paintBackground()
   {
      super.graphics.drawImage(backgroundImage, 0, 0, 20);
      // Bands 5 pixels high start at y 37, below the header image. The loop stops after 30 bands
      // or once y passes 200.
      int y = 37;
      for(int i = 0; i < 30; i++)
      {
         super.graphics.setColor(-16777216 + (102 << 16) + 25344 + 173);
         super.graphics.fillRect(0, y, super.screenWidth, 5);
         y += 5;
         if(y > 200)
         {
            break;
         }
      }
      // Bottom strip 12 pixels high at y 188, where the soft-key labels are drawn at y 189.
      super.graphics.setColor(-1238723);
      super.graphics.fillRect(0, 188, super.screenWidth, 12);
   }

   private void paintEditPlayer()
   {
      paintBackground();
      // The focused field gets the lighter fill and the highlight border; the other fields get the
      // plain pair.
      if(editFocus == 1)
      {
         nameEntry.backgroundColor = -5592406;
         nameEntry.borderColor = -256;
      }
      else
      {
         nameEntry.backgroundColor = -3355444;
         nameEntry.borderColor = -16777216;
      }
      if(nameEntry != null)
      {
         nameEntry.paint(super.graphics);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Choose Human or Computer", 88, 36, 65536, -16777216);
      if(editFocus == 0)
      {
         super.graphics.setColor(-5592406);
      }
      else
      {
         super.graphics.setColor(-3355444);
      }
      super.graphics.fillRect(34, 49, 102, 16);
      if(editFocus == 0)
      {
         super.graphics.setColor(-256);
      }
      else
      {
         super.graphics.setColor(-16777216);
      }
      super.graphics.drawRect(34, 49, 102, 16);
      if(humanFlag)
      {
         super.textRenderer.drawText(super.graphics, super.fonts[1], "Human", 88, 51, 65536, -16777216);
      }
      else
      {
         super.textRenderer.drawText(super.graphics, super.fonts[1], "Computer", 88, 51, 65536, -16777216);
      }
      // Arrows beside the toggle appear only while it has focus.
      if(editFocus == 0)
      {
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 51, 5, 10, 0, 29, 52, 20);
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 63, 5, 10, 0, 137, 52, 20);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Enter Name (4-8)", 88, 66, 65536, -16777216);
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Select Avatar", 88, 95, 65536, -16777216);
      if(editFocus == 2)
      {
         super.graphics.setColor(-5592406);
      }
      else
      {
         super.graphics.setColor(-3355444);
      }
      super.graphics.fillRect(56, 107, 60, 77);
      if(editFocus == 2)
      {
         super.graphics.setColor(-256);
      }
      else
      {
         super.graphics.setColor(-16777216);
      }
      super.graphics.drawRect(56, 107, 60, 77);
      if(editFocus == 2)
      {
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 51, 5, 10, 0, 51, 140, 20);
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 63, 5, 10, 0, 115, 140, 20);
      }
      if(avatarImages[0] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[0], 0, 0, 58, 75, 0, 57, 108, 20);
      }
      else if(defaultAvatar != null)
      {
         BaseCanvas.drawRegion(super.graphics, defaultAvatar, 0, 0, 58, 75, 0, 57, 108, 20);
      }
      paintSoftKeys();
   }

   private void paintAvatarSelect()
   {
      paintBackground();
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Select your new Avatar", 88, 55, 65536, -16777216);
      super.graphics.setColor(-5592406);
      super.graphics.fillRect(56, 87, 60, 77);
      super.graphics.setColor(-256);
      super.graphics.drawRect(56, 87, 60, 77);
      BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 51, 5, 10, 0, 51, 120, 20);
      BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 63, 5, 10, 0, 115, 120, 20);
      if(avatarImages[0] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[0], 0, 0, 58, 75, 0, 57, 88, 20);
      }
      else if(defaultAvatar != null)
      {
         BaseCanvas.drawRegion(super.graphics, defaultAvatar, 0, 0, 58, 75, 0, 57, 88, 20);
      }
      paintSoftKeys();
   }

   private void paintPoints()
   {
      paintBackground();
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Select the number of points", 88, 50, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[1], "needed to win a game.", 88, 65, 65536, -1);
      super.graphics.setColor(-16744193);
      super.graphics.fillRect(58, 90, 60, 20);
      super.graphics.setColor(-16777216);
      super.graphics.drawRect(58, 90, 60, 20);
      super.textRenderer.drawText(super.graphics, super.fonts[2], Integer.toString(pointsTarget), 88, 92, 65536, -1);
      // Each arrow appears only when one more step exists in that direction.
      if(pointsIndex > 0)
      {
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 51, 5, 10, 0, 53, 95, 20);
      }
      if(pointsIndex < 6)
      {
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 63, 5, 10, 0, 119, 95, 20);
      }
      paintSoftKeys();
   }

   private void paintUsername()
   {
      paintBackground();
      nameEntry.backgroundColor = -3355444;
      nameEntry.borderColor = -16777216;
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Enter Username", 88, 36, 65536, -16777216);
      if(loginFocus == 0)
      {
         nameEntry.backgroundColor = -5592406;
         nameEntry.borderColor = -256;
      }
      if(nameEntry != null)
      {
         nameEntry.paint(super.graphics);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Select Avatar", 88, 79, 65536, -16777216);
      if(loginFocus == 2)
      {
         super.graphics.setColor(-5592406);
      }
      else
      {
         super.graphics.setColor(-3355444);
      }
      super.graphics.fillRect(56, 91, 60, 77);
      if(loginFocus == 2)
      {
         super.graphics.setColor(-256);
      }
      else
      {
         super.graphics.setColor(-16777216);
      }
      super.graphics.drawRect(56, 91, 60, 77);
      if(loginFocus == 2)
      {
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 51, 5, 10, 0, 51, 124, 20);
         BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 63, 5, 10, 0, 117, 124, 20);
      }
      if(avatarImages[0] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[0], 0, 0, 58, 75, 0, 57, 92, 20);
      }
      else if(defaultAvatar != null)
      {
         BaseCanvas.drawRegion(super.graphics, defaultAvatar, 0, 0, 58, 75, 0, 57, 92, 20);
      }
      paintSoftKeys();
   }

   private void paintPlayAs()
   {
      paintBackground();
      super.textRenderer.drawText(super.graphics, super.fonts[1], "Always play as", 88, 50, 65536, -1);
      String name;
      if(guestMode)
      {
         name = "Guest";
      }
      else
      {
         name = stripTag(playerNames[0]);
      }
      String question = new StringBuffer().append(name).append("?").toString();
      super.textRenderer.drawText(super.graphics, super.fonts[1], question, 88, 66, 65536, -1);
      paintSoftKeys();
   }

   private void paintPlayers()
   {
      paintBackground();
      paintSoftKeys();
      super.textRenderer.drawText(super.graphics, super.fonts[1], stripTag(playerNames[0]), 35, 50, 0, -1);
      if(avatarImages[0] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[0], 0, 0, 19, 25, 0, 140, 45, 20);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], "1", 15, 80, 0, -1);
      String first;
      // Computer seats get a "Computer: " prefix; human seats show the bare name.
      if(playerIsHuman[1])
      {
         first = playerNames[1];
      }
      else
      {
         first = new StringBuffer().append("Computer: ").append(playerNames[1]).toString();
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], first, 35, 80, 0, -1);
      if(avatarImages[1] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[1], 0, 0, 19, 25, 0, 140, 75, 20);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], "2", 15, 110, 0, -1);
      String second;
      if(playerIsHuman[2])
      {
         second = playerNames[2];
      }
      else
      {
         second = new StringBuffer().append("Computer: ").append(playerNames[2]).toString();
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], second, 35, 110, 0, -1);
      if(avatarImages[2] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[2], 0, 0, 19, 25, 0, 140, 105, 20);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], "3", 15, 140, 0, -1);
      String third;
      if(playerIsHuman[3])
      {
         third = playerNames[3];
      }
      else
      {
         third = new StringBuffer().append("Computer: ").append(playerNames[3]).toString();
      }
      super.textRenderer.drawText(super.graphics, super.fonts[1], third, 35, 140, 0, -1);
      if(avatarImages[3] != null)
      {
         BaseCanvas.drawRegion(super.graphics, avatarImages[3], 0, 0, 19, 25, 0, 140, 135, 20);
      }
      super.textRenderer.drawText(super.graphics, super.fonts[0], "Press 1-3 to edit", 88, 160, 65536, -1);
      super.textRenderer.drawText(super.graphics, super.fonts[0], "or OK to accept.", 88, 170, 65536, -1);
   }

   private void loadPlayerOrReset()
   {
      // A missing or unreadable record clears the name, so the login menu asks for one.
      if(!loadPlayer())
      {
         playerNames[0] = null;
      }
   }

   private boolean loadOptions()
   {
      // Defaults are set first, so a missing store leaves sound off, vibration off, animation
      // level 0 and choice 2, which asks at the login menu.
      BaseCanvas.volume = 0;
      super.vibrationOn = false;
      super.animationLevel = 0;
      playAsChoice = 2;
      try
      {
         optionStore = RecordStore.openRecordStore("SaveOptions", false);
         byte[] record = optionStore.getRecord(1);
         optionStore.closeRecordStore();
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
         // Record order is volume, vibration, animation level, play-as choice and points index,
         // the same order saveOptions writes.
         BaseCanvas.volume = stream.readByte();
         super.vibrationOn = stream.readBoolean();
         super.animationLevel = stream.readByte();
         playAsChoice = stream.readByte();
         pointsIndex = stream.readByte();
         pointsTarget = pointOptions[pointsIndex];
         stream.close();
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }

   private boolean saveOptions(boolean force)
   {
      // Guests skip saving only when force is false. Every call in this class passes true.
      if(!force && guestMode)
      {
         return false;
      }
      try
      {
         optionStore = RecordStore.openRecordStore("SaveOptions", true);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeByte(BaseCanvas.volume);
         stream.writeBoolean(super.vibrationOn);
         stream.writeByte(super.animationLevel);
         stream.writeByte(playAsChoice);
         stream.writeByte(pointsIndex);
         stream.close();
         byte[] data = buffer.toByteArray();
         // The store keeps a single record: it is added when the store is empty, and record 1 is
         // overwritten after that.
         if(optionStore.getNumRecords() == 0)
         {
            optionStore.addRecord(data, 0, data.length);
         }
         else
         {
            optionStore.setRecord(1, data, 0, data.length);
         }
         optionStore.closeRecordStore();
         return true;
      }
      catch(Exception e)
      {
         try
         {
            optionStore.closeRecordStore();
         }
         catch(Exception closeError) { }
         return false;
      }
   }

   private boolean loadPlayer()
   {
      try
      {
         playerStore = RecordStore.openRecordStore("SavePlayer", false);
         byte[] record = playerStore.getRecord(1);
         playerStore.closeRecordStore();
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
         // Record order is the local name, its avatar, then a name and avatar for each of seats 1
         // to 3, then eight counters, the same order savePlayer writes. Human flags are not
         // stored, so they keep their in-memory values.
         playerNames[0] = stream.readUTF();
         localName = playerNames[0];
         playerAvatars[0] = stream.readByte();
         for(int i = 1; i < 4; i++)
         {
            playerNames[i] = stream.readUTF();
            playerAvatars[i] = stream.readByte();
         }
         gamesPlayed = stream.readInt();
         gamesWon = stream.readInt();
         handsPlayed = stream.readInt();
         handsWon = stream.readInt();
         totalScore = stream.readInt();
         spareCount = stream.readInt();
         spareTotal = stream.readInt();
         spareValue = stream.readInt();
         stream.close();
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }

   private boolean savePlayer()
   {
      // Guests never write, so guest statistics last only for the session.
      if(guestMode)
      {
         return false;
      }
      try
      {
         playerStore = RecordStore.openRecordStore("SavePlayer", true);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeUTF(playerNames[0]);
         stream.writeByte(playerAvatars[0]);
         for(int i = 1; i < 4; i++)
         {
            stream.writeUTF(playerNames[i]);
            stream.writeByte(playerAvatars[i]);
         }
         stream.writeInt(gamesPlayed);
         stream.writeInt(gamesWon);
         stream.writeInt(handsPlayed);
         stream.writeInt(handsWon);
         stream.writeInt(totalScore);
         stream.writeInt(spareCount);
         stream.writeInt(spareTotal);
         stream.writeInt(spareValue);
         stream.close();
         byte[] data = buffer.toByteArray();
         if(playerStore.getNumRecords() == 0)
         {
            playerStore.addRecord(data, 0, data.length);
         }
         else
         {
            playerStore.setRecord(1, data, 0, data.length);
         }
         playerStore.closeRecordStore();
         return true;
      }
      catch(Exception e)
      {
         try
         {
            playerStore.closeRecordStore();
         }
         catch(Exception closeError) { }
         return false;
      }
   }

   private void createStarMenu()
   {
      int[] ids = {0, 1, 2, 3};
      optionMenu = null;
      int[] rowIds = new int[4];
      String[][] rows = new String[4][];
      if(BaseCanvas.soundsLoaded)
      {
         rows[0] = MenuText.soundOption;
      }
      else
      {
         rows[0] = MenuText.soundOption;
      }
      rowIds[0] = 0;
      rows[1] = MenuText.animationOption;
      rowIds[1] = 1;
      rows[2] = MenuText.helpOption;
      rowIds[2] = 2;
      rows[3] = MenuText.quitOption;
      rowIds[3] = 3;
      // Built with the small font in a narrower box than the full-screen menus, because it is
      // painted over the table.
      optionMenu = new OptionMenu(rows, rowIds, super.fonts[0], super.textRenderer, 48, 63, 88, 128, true, 1, -8960, -6908266, -1);
      optionMenu.open(true, -1238227);
      int soundRow = optionMenu.rowOf(0);
      // Without sounds, the sound row is disabled and selection starts on the animation row.
      if(BaseCanvas.soundsLoaded)
      {
         optionMenu.values[soundRow] = BaseCanvas.volume;
      }
      else
      {
         optionMenu.rowEnabled[soundRow] = false;
         optionMenu.selectedRow = 1;
      }
      int animationRow = optionMenu.rowOf(1);
      optionMenu.values[animationRow] = super.animationLevel;
      starMenuShown = false;
   }

   private void startGame()
   {
      System.gc();
      memoryLog[2] = runtime.freeMemory();
      try
      {
         // Frees the menu avatars; readStartMessage loads the table avatars when the start message
         // arrives.
         releaseImages();
         System.gc();
         resetGameOverlays();
         createStarMenu();
         myIndex = -1;
         int humans = 0;
         // Copies the configured seats into players and picks the first human as the shown player.
         // Seat 0 starts human and is never edited, so the shown player begins as 0.
         for(int i = 0; i < 4; i++)
         {
            players[i].set(1, stripTag(playerNames[i]), playerAvatars[i], playerIsHuman[i]);
            if(playerIsHuman[i])
            {
               humans++;
               if(myIndex < 0)
               {
                  myIndex = (byte) i;
                  setupSeats();
               }
            }
         }
         lastPlayer = myIndex;
         // Stored for readUnoMessage, which picks its overlay by whether several humans share the
         // device.
         humanCount = humans;
         timerShown = false;
         wildPending = false;
         gameMode = 0;
         connecting = false;
         resetRound();
         setSoftKeys(-1, -1);
         super.refresh();
         // ready is set before the engine starts, so handleNetMessage accepts the first message it
         // posts.
         ready = true;
         startEngine();
      }
      catch(Throwable e) { }
      System.gc();
   }

   private void endGame()
   {
      try
      {
         releaseImages();
         System.gc();
         optionMenu = null;
         // Stops the turn, animation and overlay timers, so no tick reaches a table that is gone.
         stopTurnTimer();
         super.stopTimer(2);
         super.stopTimer(4);
         waitingForPlayer = false;
         connecting = false;
         resetGameOverlays();
      }
      catch(Throwable e) { }
      System.gc();
      memoryLog[4] = runtime.freeMemory();
   }

   private void setKeyLabel(int key)
   {
      switch(key)
      {
      case 0:
         keyLabel = "OK";
         return;
      case 1:
         keyLabel = "BACK";
         return;
      case 2:
         keyLabel = "EXIT";
         return;
      case 3:
         keyLabel = "YES";
         return;
      case 4:
         keyLabel = "NO";
         return;
      case 5:
         keyLabel = "CANCEL";
         return;
      case 6:
         keyLabel = "PAUSE";
         return;
      case 7:
         keyLabel = "RESUME";
         return;
      case 8:
         keyLabel = "DRAW";
         return;
      case 9:
         keyLabel = "DISCARD";
         return;
      case 10:
         keyLabel = "PASS";
         return;
      case 11:
         keyLabel = "PLAY";
         return;
      case 12:
         keyLabel = "RESET";
         return;
      case 13:
         keyLabel = " ";
         return;
      default:
         // Unknown ids show a visible placeholder label.
         keyLabel = "OOPS";
         return;
      }
   }

   private void paintTable()
   {
      super.graphics.drawImage(tableImage, 0, 0, 20);
   }

   private void paintGame()
   {
      int leftSoftKey = -1;
      int rightSoftKey = -1;
      System.gc();
      memoryLog[3] = runtime.freeMemory();
      // Nothing is drawn until doTask has loaded the table image.
      if(tableImage == null)
      {
         return;
      }
      try
      {
         paintTable();
         // A frame marks that the local player's call is pending for the next play.
         if(unoCalled == 1)
         {
            super.graphics.setColor(-256);
            super.graphics.drawRect(141, 92, 31, 24);
         }
         for(int slot = 0; slot < 3; slot++)
         {
            // Slots 0 to 2 hold the players after myIndex in order. With myIndex 2 they are
            // players 3, 0 and 1, matching the seatOrder positions.
            int seat = slot + this.myIndex + 1 & 3;
            if(players[seat] != null && players[seat].state > 0)
            {
               super.fonts[0].color = -1;
               int avatarX = CardTables.avatarX[slot];
               int avatarY = CardTables.avatarY[slot];
               if(avatarImages[seat] != null)
               {
                  BaseCanvas.drawRegion(super.graphics, avatarImages[seat], 0, 0, 58, 75, 0, avatarX, avatarY, 20);
               }
               else if(defaultAvatar != null)
               {
                  BaseCanvas.drawRegion(super.graphics, defaultAvatar, 0, 0, 58, 75, 0, avatarX, avatarY, 20);
               }
               int shown;
               int count = shown = players[seat].cardCount;
               if(shown > 0)
               {
                  // Piles show at most 20 card backs, 2 pixels apart. 7 cards give a strip 23
                  // pixels wide, centred on the pile position.
                  if(shown > 20)
                  {
                     shown = 20;
                  }
                  int width = 11 + 2 * (shown - 1);
                  int pileX = CardTables.pileX[slot] - width / 2;
                  int pileY = CardTables.pileY[slot];
                  BaseCanvas.drawRegion(super.graphics, uiSprites, 0, 80, width, 19, 0, pileX, pileY, 20);
                  int frameX = pileX;
                  int frameY = pileY;
                  int badgeX = CardTables.pileX[slot] - 7;
                  pileY += 8;
                  BaseCanvas.drawRegion(super.graphics, uiSprites, 44, 7, 14, 12, 0, badgeX, pileY, 20);
                  pileY += 0;
                  super.fonts[0].color = -16777216;
                  // The badge prints the exact count, even when the pile is capped at 20 backs.
                  super.textRenderer.drawText(super.graphics, super.fonts[0], Integer.toString(count), badgeX + 7, pileY, 65536);
                  // The active opponent's pile gets a frame.
                  if(activePlayer == seat)
                  {
                     super.graphics.setColor(-16711936);
                     super.graphics.drawRect(frameX, frameY, width, 19);
                  }
               }
               int boxX = CardTables.nameBoxX[slot];
               int boxY = CardTables.nameBoxY[slot];
               int boxSrcY = 32;
               // The active player's name box uses a different sprite row.
               if(activePlayer == seat)
               {
                  boxSrcY = 43;
               }
               BaseCanvas.drawRegion(super.graphics, uiSprites, 0, boxSrcY, 48, 11, 0, boxX, boxY, 20);
               int textY = CardTables.nameTextY[slot];
               if(scoreView == 1)
               {
                  super.textRenderer.drawText(super.graphics, super.fonts[0], Integer.toString(players[seat].score), boxX + 24, textY, 65536);
               }
               else
               {
                  super.textRenderer.drawText(super.graphics, super.fonts[0], tableNames[seat], boxX + 24, textY, 65536);
               }
            }
         }
         // The timer bar stacks up to 12 ticks upward from y 181, 4 pixels apart. The source row
         // differs between the local player's turn and another player's.
         if(timerShown)
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 68, 29, 11, 50, 0, 135, 136, 20);
            int tickY = 181;
            if(timerTicks > 12)
            {
               timerTicks = 12;
            }
            if(timerTicks > 0)
            {
               int tickSrcY;
               if(timerStyle == 1)
               {
                  tickSrcY = 79;
               }
               else
               {
                  tickSrcY = 26;
               }
               for(int i = 0; i < timerTicks; i++)
               {
                  BaseCanvas.drawRegion(super.graphics, uiSprites, 68, tickSrcY, 9, 3, 0, 136, tickY, 20);
                  tickY -= 4;
               }
            }
         }
         byte me = this.myIndex;
         if(players[me] != null)
         {
            int avatarX = CardTables.avatarX[3];
            int avatarY = CardTables.avatarY[3];
            if(avatarImages[me] != null)
            {
               // The local player's avatar is drawn 4 pixels narrower, cut on the left.
               BaseCanvas.drawRegion(super.graphics, avatarImages[me], 4, 0, 54, 75, 0, avatarX, avatarY, 20);
            }
            else if(defaultAvatar != null)
            {
               BaseCanvas.drawRegion(super.graphics, defaultAvatar, 4, 0, 54, 75, 0, avatarX, avatarY, 20);
            }
            int boxX = CardTables.nameBoxX[3];
            int boxY = CardTables.nameBoxY[3];
            int boxSrcY = 32;
            if(activePlayer == me)
            {
               boxSrcY = 43;
            }
            BaseCanvas.drawRegion(super.graphics, uiSprites, 0, boxSrcY, 48, 11, 0, boxX, boxY, 20);
            int textY = CardTables.nameTextY[3];
            if(scoreView == 1)
            {
               super.textRenderer.drawText(super.graphics, super.fonts[0], Integer.toString(players[me].score), boxX + 24, textY, 65536);
            }
            else
            {
               super.textRenderer.drawText(super.graphics, super.fonts[0], tableNames[me], boxX + 24, textY, 65536);
            }
            // The hand panel gets its highlight colours on the local player's turn.
            if(activePlayer == this.myIndex)
            {
               super.graphics.setColor(-16768886);
               super.graphics.fillRect(42, 136, 92, 49);
               super.graphics.setColor(-256);
               super.graphics.drawRect(42, 136, 91, 48);
            }
            else
            {
               super.graphics.setColor(-16777142);
               super.graphics.fillRect(42, 136, 92, 49);
               super.graphics.setColor(-7051198);
               super.graphics.drawRect(42, 136, 91, 48);
            }
            BaseCanvas.drawRegion(super.graphics, uiSprites, 33, 27, 5, 3, 0, 81, 137, 20);
            super.textRenderer.drawText(super.graphics, super.fonts[1], Integer.toString(players[this.myIndex].score), 162, 162, 65536, -1);
            int count = players[me].cardCount;
            super.textRenderer.drawText(super.graphics, super.fonts[1], Integer.toString(count), 162, 136, 65536, -16777216);
            // Hand window: up to two cards left of the cursor, the cursor card, and three to the
            // right, the last cut to 14 pixels. While the hand is covered, every card is drawn as
            // a back.
            if(count > 0)
            {
               if(handCursor > 1)
               {
                  currentCard = players[me].cards[handCursor - 2];
                  if(waitingForPlayer)
                  {
                     currentCard = 0;
                  }
                  paintCard(currentCard, CardTables.handCardX[0], CardTables.handCardY[0], 0);
               }
               if(handCursor > 0)
               {
                  currentCard = players[me].cards[handCursor - 1];
                  if(waitingForPlayer)
                  {
                     currentCard = 0;
                  }
                  paintCard(currentCard, CardTables.handCardX[1], CardTables.handCardY[1], 0);
               }
               // The cursor card is raised 10 pixels when it can be played on the local player's
               // turn.
               if(handCursor >= 0)
               {
                  currentCard = players[me].cards[handCursor];
                  cursorPlayable = canPlay(currentCard);
                  if(waitingForPlayer)
                  {
                     paintCard(0, CardTables.handCardX[2], CardTables.handCardY[2], 0);
                  }
                  else if(cursorPlayable == 1 && activePlayer == this.myIndex)
                  {
                     paintCard(currentCard, CardTables.handCardX[2], CardTables.handCardY[2] - 10, 0);
                  }
                  else
                  {
                     paintCard(currentCard, CardTables.handCardX[2], CardTables.handCardY[2], 0);
                  }
               }
               // Soft keys appear only after a turn message, on the local player's turn. DISCARD
               // (9) shows when the cursor card is playable, and DRAW (8) replaces PASS (10) when
               // the turn offers a draw.
               if(lastMessage == 3 && activePlayer == this.myIndex && !connecting)
               {
                  if(cursorPlayable == 0)
                  {
                     if(pendingTypes[0] == 5)
                     {
                        leftSoftKey = -1;
                        rightSoftKey = 8;
                     }
                     else
                     {
                        leftSoftKey = -1;
                        rightSoftKey = 10;
                     }
                  }
                  else if(pendingTypes[0] == 5)
                  {
                     leftSoftKey = 9;
                     rightSoftKey = 8;
                  }
                  else
                  {
                     leftSoftKey = 9;
                     rightSoftKey = 10;
                  }
               }
               if(handCursor + 1 < players[me].cardCount)
               {
                  currentCard = players[me].cards[handCursor + 1];
                  if(waitingForPlayer)
                  {
                     currentCard = 0;
                  }
                  paintCard(currentCard, CardTables.handCardX[3], CardTables.handCardY[3], 0);
               }
               if(handCursor + 2 < players[me].cardCount)
               {
                  currentCard = players[me].cards[handCursor + 2];
                  if(waitingForPlayer)
                  {
                     currentCard = 0;
                  }
                  paintCard(currentCard, CardTables.handCardX[4], CardTables.handCardY[4], 0);
               }
               if(handCursor + 3 < players[me].cardCount)
               {
                  currentCard = players[me].cards[handCursor + 3];
                  if(waitingForPlayer)
                  {
                     currentCard = 0;
                  }
                  paintCard(currentCard, CardTables.handCardX[5], CardTables.handCardY[5], 14);
               }
            }
            // Arrows mark that more cards lie past either edge of the window.
            if(handCursor > 0)
            {
               BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 51, 5, 10, 0, 37, 156, 20);
            }
            if(handCursor < players[me].cardCount - 1)
            {
               BaseCanvas.drawRegion(super.graphics, uiSprites, 59, 63, 5, 10, 0, 134, 156, 20);
            }
         }
         int remaining;
         // Draw pile height: one back, plus one more for each threshold of 20, 40 and 80 remaining
         // that is passed. 50 used cards leave 58, which draws three backs.
         if((remaining = 108 - usedCards) > 0)
         {
            paintCard(0, 56, 80, 0);
            if(remaining > 20)
            {
               paintCard(0, 58, 80, 0);
               if(remaining > 40)
               {
                  paintCard(0, 60, 80, 0);
                  if(remaining > 80)
                  {
                     paintCard(0, 62, 80, 0);
                  }
               }
            }
         }
         // The discard appears once finishAnimation or removeCard has set it.
         if(discardCard > 0)
         {
            paintCard(discardCard, 97, 80, 0);
         }
         if(playDirection == 0)
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 50, 38, 12, 9, 0, 6, 94, 20);
         }
         else
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 50, 28, 12, 9, 0, 37, 94, 20);
         }
         // The moving card is drawn as a small back at its current position.
         if(animating)
         {
            int x = animX;
            int y = animY;
            BaseCanvas.drawRegion(super.graphics, uiSprites, 0, 80, 11, 19, 0, x, y, 20);
         }
         if(bubbleShown)
         {
            byte seat = this.bubbleSeat;
            int x = CardTables.bubbleX[seat];
            int y = CardTables.bubbleY[seat];
            int srcX = CardTables.bubbleSrcX[bubbleType];
            int srcY = CardTables.bubbleSrcY[bubbleType];
            if(bubbleImage != null)
            {
               BaseCanvas.drawRegion(super.graphics, bubbleImage, srcX, srcY, 53, 22, 0, x, y, 20);
            }
         }
         // The game-over table asks YES or NO.
         if(gameOverShown)
         {
            leftSoftKey = 3;
            rightSoftKey = 4;
         }
         if(starMenuShown && optionMenu != null)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "STAR OPTIONS", 88, 41, 16842752, -1);
            optionMenu.paint(super.graphics);
            leftSoftKey = 0;
            rightSoftKey = 5;
         }
         if(starHelpShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], MenuText.starHelp[0], 88, 41, 16842752, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.starHelp[1], 88, 63, 65536, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.starHelp[2], 88, 77, 65536, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.starHelp[3], 88, 91, 65536, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[0], MenuText.starHelp[4], 88, 105, 65536, -1);
            leftSoftKey = 0;
            rightSoftKey = 1;
         }
         if(handOverShown)
         {
            leftSoftKey = 0;
            rightSoftKey = -1;
         }
         // Soft keys are drawn only when the hand is uncovered and no dialog is open. The values
         // chosen above become the live keys that gameKey tests.
         if(!waitingForPlayer && !dialogShown)
         {
            setSoftKeys(leftSoftKey, rightSoftKey);
            paintSoftKeys();
         }
         // Overlays are painted in a fixed order after the table, so later ones appear on top.
         if(wildPending)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "WILD CARD", 88, 42, 16843008, -1);
            if(wildImage != null)
            {
               BaseCanvas.drawRegion(super.graphics, wildImage, 0, 0, 65, 64, 0, 55, 60, 20);
            }
         }
         if(drawFourShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "WILD DRAW FOUR", 88, 42, 16843008, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[1], "Your New Cards", 88, 113, 65536, -1);
            paintCard(newCards[0], 26, 65, 0);
            paintCard(newCards[1], 58, 65, 0);
            paintCard(newCards[2], 90, 65, 0);
            paintCard(newCards[3], 122, 65, 0);
         }
         if(drawTwoShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "DRAW TWO", 88, 42, 16843008, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[1], "Your New Cards", 88, 113, 65536, -1);
            paintCard(newCards[0], 58, 65, 0);
            paintCard(newCards[1], 90, 65, 0);
         }
         if(handOverShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "HAND OVER", 88, 42, 16843008, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[0], "Hand", 88, CardTables.scoreHandY[4], 50397184, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[0], "Game", 132, CardTables.scoreGameY[4], 50397184, -1);
            for(int i = 0; i < 4; i++)
            {
               super.textRenderer.drawText(super.graphics, super.fonts[0], shortNames[i], 19, CardTables.scoreNameY[i], 0, -1);
               super.textRenderer.drawText(super.graphics, super.fonts[0], Integer.toString(players[i].handPoints), 88, CardTables.scoreHandY[i], 65536, -1);
               super.textRenderer.drawText(super.graphics, super.fonts[0], Integer.toString(players[i].score), 132, CardTables.scoreGameY[i], 65536, -1);
            }
         }
         if(gameOverShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "GAME OVER", 88, 42, 16843008, -1);
            textBuffer.setLength(0);
            textBuffer.append(players[gameWinner].name).append(" wins the game");
            super.textRenderer.drawText(super.graphics, super.fonts[2], textBuffer.toString(), 88, 64, 65536, -256);
            textBuffer.setLength(0);
            textBuffer.append("with ").append(gameWinnerScore).append(" pts");
            super.textRenderer.drawText(super.graphics, super.fonts[2], textBuffer.toString(), 88, 84, 65536, -256);
            textBuffer.setLength(0);
            textBuffer.append("Play again?");
            super.textRenderer.drawText(super.graphics, super.fonts[2], textBuffer.toString(), 88, 104, 65536, -256);
         }
         if(skipShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "SKIP PLAYER", 88, 42, 16843008, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[2], "You have been", 88, 74, 65536, -256);
            super.textRenderer.drawText(super.graphics, super.fonts[3], "SKIPPED", 88, 94, 16843008, -256);
         }
         if(waitingForPlayer)
         {
            paintDialogFrame();
            textBuffer.setLength(0);
            textBuffer.append(players[this.myIndex].name);
            super.textRenderer.drawText(super.graphics, super.fonts[3], textBuffer.toString(), 88, 41, 16843008, -256);
            textBuffer.setLength(0);
            textBuffer.append("Press A Key");
            super.textRenderer.drawText(super.graphics, super.fonts[2], textBuffer.toString(), 88, 74, 65536, -256);
            textBuffer.setLength(0);
            textBuffer.append("When Ready!");
            super.textRenderer.drawText(super.graphics, super.fonts[2], textBuffer.toString(), 88, 94, 65536, -256);
         }
         if(unoViolationShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "UNO VIOLATION", 88, 41, 16843008, -1);
            textBuffer.setLength(0);
            textBuffer.append(players[this.bubbleSeat].name).append(" has been caught");
            super.textRenderer.drawText(super.graphics, super.fonts[1], textBuffer.toString(), 88, 64, 65536, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[1], "not calling UNO", 88, 79, 65536, -1);
            super.textRenderer.drawText(super.graphics, super.fonts[1], "and must draw 2 cards.", 88, 94, 65536, -1);
         }
         if(unoPenaltyShown)
         {
            paintDialogFrame();
            super.textRenderer.drawText(super.graphics, super.fonts[2], "UNO VIOLATION", 88, 41, 65536, -1);
            paintCard(newCards[0], 58, 65, 0);
            paintCard(newCards[1], 90, 65, 0);
            super.textRenderer.drawText(super.graphics, super.fonts[1], "Your UNO Penalty cards!", 88, 111, 65536, -1);
         }
         if(connecting)
         {
            super.graphics.setColor(-3390464);
            super.graphics.fillRect(18, 154, 140, 16);
            super.graphics.setColor(-16777216);
            super.graphics.drawRect(18, 154, 140, 16);
            super.textRenderer.drawText(super.graphics, super.fonts[1], "Trying to connect...", 88, 156, 65536, -256);
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void paintCard(int card, int x, int y, int clipWidth)
   {
      int width = 29;
      // clipWidth narrows the card to its left part, as the last visible hand card needs.
      if(clipWidth > 0 && 29 > clipWidth)
      {
         width = clipWidth;
      }
      // Card 0 draws a card back from face column 5.
      if(card == 0)
      {
         if(cardFaces != null)
         {
            BaseCanvas.drawRegion(super.graphics, cardFaces, CardTables.faceSrcX[5], 0, width, 45, 0, x, y, 20);
         }
         return;
      }
      // Cards 1 to 116 take their row of cardSprites: entry 10 picks the face column, 0 to 5 the
      // symbol position and source, and 6 to 9 the corner source.
      if(card > 0 && card < 117)
      {
         short face = CardTables.cardSprites[card][10];
         if(cardFaces != null)
         {
            BaseCanvas.drawRegion(super.graphics, cardFaces, CardTables.faceSrcX[face], 0, width, 45, 0, x, y, 20);
         }
         short offsetX = CardTables.cardSprites[card][0];
         short offsetY = CardTables.cardSprites[card][1];
         short srcX = CardTables.cardSprites[card][2];
         short srcY = CardTables.cardSprites[card][3];
         int symbolWidth = CardTables.cardSprites[card][4];
         short symbolHeight = CardTables.cardSprites[card][5];
         // The centre symbol is trimmed to the clip width too.
         if(clipWidth > 0 && offsetX + symbolWidth > clipWidth)
         {
            symbolWidth = clipWidth - offsetX;
         }
         short cornerX = CardTables.cardSprites[card][6];
         short cornerY = CardTables.cardSprites[card][7];
         short cornerWidth = CardTables.cardSprites[card][8];
         short cornerHeight = CardTables.cardSprites[card][9];
         if(cardSymbols != null)
         {
            BaseCanvas.drawRegion(super.graphics, cardSymbols, srcX, srcY, symbolWidth, symbolHeight, 0, x + offsetX, y + offsetY, 20);
            BaseCanvas.drawRegion(super.graphics, cardSymbols, cornerX, cornerY, cornerWidth, cornerHeight, 0, x + 3, y + 2, 20);
         }
      }
   }

   private void paintSoftKeys()
   {
      try
      {
         // While a dialog is open, paintDialog draws the keys itself.
         if(dialogShown)
         {
            return;
         }
         if(leftKey >= 0)
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 0, 56, 55, 11, 0, 1, 189, 20);
            setKeyLabel(leftKey);
            super.textRenderer.drawText(super.graphics, super.fonts[0], keyLabel, 29, 189, 65536, -1);
         }
         if(rightKey >= 0)
         {
            BaseCanvas.drawRegion(super.graphics, uiSprites, 0, 56, 55, 11, 0, 120, 189, 20);
            setKeyLabel(rightKey);
            super.textRenderer.drawText(super.graphics, super.fonts[0], keyLabel, 148, 189, 65536, -1);
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private static int randomInt(int bound)
   {
      int value;
      // Negative values are negated, then the modulo gives 0 to bound-1. A nextInt of -7 with
      // bound 4 gives 3.
      if((value = random.nextInt()) < 0)
      {
         value *= -1;
      }
      return value % bound;
   }

   // Prepares a line-stepping (Bresenham) move of a card sprite.
   private void animateCard(int fromX, int fromY, int toX, int toY, int owner, int count)
   {
      animating = false;
      int dx;
      if((dx = toX - fromX) < 0)
      {
         dx *= -1;
      }
      int dy;
      if((dy = toY - fromY) < 0)
      {
         dy *= -1;
      }
      int x = fromX;
      int y = fromY;
      int errorStepX;
      int mainStepX;
      if(toX >= fromX)
      {
         errorStepX = 1;
         mainStepX = 1;
      }
      else
      {
         errorStepX = -1;
         mainStepX = -1;
      }
      int errorStepY;
      int mainStepY;
      if(toY >= fromY)
      {
         errorStepY = 1;
         mainStepY = 1;
      }
      else
      {
         errorStepY = -1;
         mainStepY = -1;
      }
      int major;
      int error;
      int minor;
      int steps;
      // The longer axis advances every step and the shorter one only when the error term fills.
      // From (56, 80) to (97, 80), dx is 41 and dy 0, so the move takes 41 steps along x.
      if(dx >= dy)
      {
         errorStepX = 0;
         mainStepY = 0;
         major = dx;
         error = dx / 2;
         minor = dy;
         steps = dx;
      }
      else
      {
         mainStepX = 0;
         errorStepY = 0;
         major = dy;
         error = dy / 2;
         minor = dx;
         steps = dy;
      }
      animX = x;
      animY = y;
      animErrorStepX = errorStepX;
      animErrorStepY = errorStepY;
      animStepX = mainStepX;
      animStepY = mainStepY;
      animError = error;
      animMajor = major;
      animMinor = minor;
      animRemaining = steps;
      animTarget = owner;
      this.animCount = count;
      // Moves to positions 0 and 1 take 16 steps per tick; moves to positions 2 and 3 take 32.
      switch(seatOf((byte) owner))
      {
      case 0:
         animSpeed = 16;
         break;
      case 1:
         animSpeed = 16;
         break;
      case 2:
         animSpeed = 32;
         break;
      default:
         animSpeed = 32;
         break;
      }
      animating = true;
   }

   private void stepAnimation()
   {
      if(!animating)
      {
         return;
      }
      for(int i = 0; i < animSpeed; i++)
      {
         // The error grows by the minor length each step; when it reaches the major length, the
         // minor axis steps once and the error drops back.
         animError += animMinor;
         if(animError >= animMajor)
         {
            animError -= animMajor;
            animX += animErrorStepX;
            animY += animErrorStepY;
         }
         animX += animStepX;
         animY += animStepY;
         animRemaining--;
      }
      animating = false;
      // A move ends once remaining reaches 0 or below. At 16 steps per tick, the 41-step move
      // above ends on its third tick.
      if(animRemaining > 0)
      {
         animating = true;
         return;
      }
      // When a move ends, its owner's count is updated and the next lower queue entry starts with
      // its usedCards value. An empty queue calls finishAnimation.
      players[animTarget].cardCount = animCount;
      animIndex--;
      if(animIndex >= 0)
      {
         usedCards = cardSequence[animIndex];
         animateCard(cardX[animIndex], cardY[animIndex], cardTargetX[animIndex], cardTargetY[animIndex], cardOwner[animIndex], cardCountAfter[animIndex]);
         return;
      }
      finishAnimation();
   }

   private void stopTurnTimer()
   {
      super.stopTimer(5);
      timerShown = false;
   }

   private void finishAnimation()
   {
      // Applies the latest board: every count, the shown hand from receivedHand, the discard with
      // its value and colour, then a sort. A card just drawn by the local player becomes the
      // cursor card.
      super.stopTimer(2);
      animating = false;
      players[0].cardCount = handCounts[0];
      players[1].cardCount = handCounts[1];
      players[2].cardCount = handCounts[2];
      players[3].cardCount = handCounts[3];
      for(int i = 0; i < handCounts[myIndex]; i++)
      {
         players[myIndex].cards[i] = receivedHand[i];
      }
      discardCard = topCard;
      setTopCard((byte) topCard);
      sortHand();
      if(drawnCard > 0)
      {
         selectCard(drawnCard);
         drawnCard = 0;
      }
   }

   private void writeString(String text)
   {
      // A short length followed by UTF-16 characters, the format readString expects.
      short length = (short) text.length();
      try
      {
         outStream.writeShort(length);
         outStream.writeChars(text);
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private String readString()
   {
      String text = "";
      try
      {
         // A short read returns the characters read so far.
         short length = inStream.readShort();
         for(int i = 0; i < length; i++)
         {
            text = new StringBuffer().append(text).append(inStream.readChar()).toString();
         }
         return text;
      }
      catch(Exception e) { }
      return text;
   }

   private void sendAction(int action, int card, int color)
   {
      switch(gameMode)
      {
      case 0:
         // Offline moves reach the engine through shared fields: action, card and colour for
         // engineAction, the pending call as unoFlag, and engineDelay 0 so the move runs on the
         // next pass instead of waiting out a human turn's 20000.
         this.action = action;
         chosenCard = (byte) card;
         chosenColor = (byte) color;
         unoFlag = unoCalled;
         engineDelay = 0;
         unoCalled = 0;
         activePlayer = -1;
         break;
      default:
         break;
      }
   }

   private void setTopCard(byte card)
   {
      // Cards outside 1 to 116, including 0, keep the previous top value and colour.
      if(card >= 1 && card <= 116)
      {
         byte value = CardTables.cardValue[card];
         byte color = CardTables.cardColor[card];
         topValue = value;
         topColor = color;
      }
   }

   private int canPlay(byte card)
   {
      // Cards 1 to 100 match by value or by colour. With a top card of value 5, any 5 plays, as
      // does any card of the top colour. Every branch also requires forcedCard to be 0 or this
      // card.
      if(card > 0 && card <= 100)
      {
         byte value = CardTables.cardValue[card];
         byte color = CardTables.cardColor[card];
         if((value == topValue || color == topColor) && (forcedCard == 0 || card == forcedCard))
         {
            return 1;
         }
      }
      // Cards 101 to 104 are allowed only when no card in the whole hand has the top colour.
      if(card >= 101 && card <= 104)
      {
         int hasColor = 0;
         for(int i = 0; i < players[myIndex].cardCount; i++)
         {
            if(CardTables.cardColor[players[myIndex].cards[i]] == topColor)
            {
               hasColor = 1;
            }
         }
         if(hasColor == 0 && (forcedCard == 0 || card == forcedCard))
         {
            return 1;
         }
      }
      // Cards 105 to 108 always match.
      if(card >= 105 && card <= 108 && (forcedCard == 0 || card == forcedCard))
      {
         return 1;
      }
      return 0;
   }

   private void selectCard(byte card)
   {
      int count = players[myIndex].cardCount;
      // If a card value appears more than once, the last position wins.
      for(int i = 0; i < count; i++)
      {
         byte held;
         if((held = players[myIndex].cards[i]) == card)
         {
            handCursor = i;
            cursorPlayable = canPlay(held);
         }
      }
   }

   private void sortHand()
   {
      if(sortMode == 0)
      {
         sortByValue();
         return;
      }
      sortByColor();
   }

   private void sortByValue()
   {
      int count = players[myIndex].cardCount;
      // Each card's value and colour are copied into parallel arrays that swap together.
      for(int i = 0; i < count; i++)
      {
         byte card = players[myIndex].cards[i];
         byte value = CardTables.cardValue[card];
         byte color = CardTables.cardColor[card];
         sortedCards[i] = card;
         sortValues[i] = value;
         sortColors[i] = color;
      }
      int done = 0;
      while(done == 0)
      {
         int changed = 0;
         // Adjacent pairs swap when out of order by value, then by colour. The inner loop rechecks
         // the pair, which is in order after one swap. Passes repeat until one makes no swap.
         for(int i = 0; i < count - 1; i++)
         {
            int swap = 1;
            while(swap == 1)
            {
               swap = 0;
               if(sortValues[i] > sortValues[i + 1])
               {
                  changed = 1;
                  swap = 1;
               }
               else if(sortValues[i] == sortValues[i + 1] && sortColors[i] > sortColors[i + 1])
               {
                  changed = 1;
                  swap = 1;
               }
               if(swap == 1)
               {
                  byte value = sortValues[i];
                  sortValues[i] = sortValues[i + 1];
                  sortValues[i + 1] = value;
                  byte color = sortColors[i];
                  sortColors[i] = sortColors[i + 1];
                  sortColors[i + 1] = color;
                  byte card = sortedCards[i];
                  sortedCards[i] = sortedCards[i + 1];
                  sortedCards[i + 1] = card;
               }
            }
         }
         if(changed == 0)
         {
            done = 1;
         }
      }
      // The sorted order is written back into the shown player's hand.
      for(int i = 0; i < count; i++)
      {
         players[myIndex].cards[i] = sortedCards[i];
      }
   }

   private void sortByColor()
   {
      int count = players[myIndex].cardCount;
      for(int i = 0; i < count; i++)
      {
         byte card = players[myIndex].cards[i];
         byte value = CardTables.cardValue[card];
         byte color = CardTables.cardColor[card];
         sortedCards[i] = card;
         sortValues[i] = value;
         sortColors[i] = color;
      }
      int done = 0;
      while(done == 0)
      {
         int changed = 0;
         for(int i = 0; i < count - 1; i++)
         {
            int swap = 1;
            while(swap == 1)
            {
               swap = 0;
               // Same passes as sortByValue, with colour as the first key.
               if(sortColors[i] > sortColors[i + 1])
               {
                  changed = 1;
                  swap = 1;
               }
               else if(sortColors[i] == sortColors[i + 1] && sortValues[i] > sortValues[i + 1])
               {
                  changed = 1;
                  swap = 1;
               }
               if(swap == 1)
               {
                  byte value = sortValues[i];
                  sortValues[i] = sortValues[i + 1];
                  sortValues[i + 1] = value;
                  byte color = sortColors[i];
                  sortColors[i] = sortColors[i + 1];
                  sortColors[i + 1] = color;
                  byte card = sortedCards[i];
                  sortedCards[i] = sortedCards[i + 1];
                  sortedCards[i + 1] = card;
               }
            }
         }
         if(changed == 0)
         {
            done = 1;
         }
      }
      for(int i = 0; i < count; i++)
      {
         players[myIndex].cards[i] = sortedCards[i];
      }
   }

   // The offline game runs a local engine thread that answers through the same message format as a server.
   private void startEngine()
   {
      for(int i = 0; i < 4; i++)
      {
         // Engine seats start from the display seats' names, avatars and flags.
         aiPlayers[i].set(1, players[i].name, players[i].avatar, players[i].human);
      }
      viewPlayer = 0;
      startSent = false;
      engineDelay = 0;
      enginePhase = 1;
      // A continued game replaces the seats, deck and phase with the saved ones and runs its next
      // phase after one pass.
      if(continueGame)
      {
         loadGame();
         engineDelay = 1;
      }
      // The first game starts the worker. Later games wake the loop parked on engineLock.
      if(gameThread == null)
      {
         engineActive = true;
         engineRunning = true;
         gameThread = super.startWorker(4);
         return;
      }
      engineActive = true;
      synchronized(engineLock)
      {
         engineLock.notify();
      }
   }

   private void engineLoop()
   {
      while(engineRunning)
      {
         // While paused, the loop waits on engineLock until startEngine notifies it.
         if(!engineActive)
         {
            synchronized(engineLock)
            {
               try
               {
                  engineLock.wait();
               }
               catch(InterruptedException e) { }
               continue;
            }
         }
         try
         {
            long start = System.currentTimeMillis();
            // engineDelay counts down only while the hand is uncovered and no star menu or help is
            // open, so computers do not move while the table is hidden.
            if(!waitingForPlayer && !starMenuShown && !starHelpShown)
            {
               engineDelay--;
            }
            // Each phase runs with engineDelay reset to 1, which the phase may raise.
            // engineNewGame sets 2, so the deal runs two passes later.
            if(engineDelay <= 0)
            {
               engineDelay = 1;
               switch(enginePhase)
               {
               case 1:
                  engineNewGame();
                  break;
               case 2:
                  engineDeal();
                  break;
               case 3:
                  engineTurn();
                  break;
               case 4:
                  engineAction();
                  break;
               default:
                  break;
               }
            }
            int elapsed;
            // Each pass lasts at least one second; the remaining time is slept.
            if((elapsed = (int)(System.currentTimeMillis() - start)) < 1000)
            {
               Thread.sleep(1000 - elapsed);
            }
         }
         catch(Exception e) { }
      }
      // Cleared when engineRunning turns false, so startEngine would start a new worker.
      gameThread = null;
   }

   private void sendStart()
   {
      try
      {
         // Layout matches readStartMessage: type 1, four names, four avatars, four scores, then
         // the board state.
         outBuffer.reset();
         outStream.writeByte(1);
         writeString(aiPlayers[0].name);
         writeString(aiPlayers[1].name);
         writeString(aiPlayers[2].name);
         writeString(aiPlayers[3].name);
         outStream.writeByte(aiPlayers[0].avatar);
         outStream.writeByte(aiPlayers[1].avatar);
         outStream.writeByte(aiPlayers[2].avatar);
         outStream.writeByte(aiPlayers[3].avatar);
         outStream.writeInt(aiPlayers[0].score);
         outStream.writeInt(aiPlayers[1].score);
         outStream.writeInt(aiPlayers[2].score);
         outStream.writeInt(aiPlayers[3].score);
         writeBoardState();
         outStream.flush();
         sendMessage(outBuffer.toByteArray());
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void engineNewGame()
   {
      // All scores reset, and the deal follows two passes later.
      engineDelay = 2;
      enginePhase = 2;
      reversed = 0;
      for(int i = 0; i < 4; i++)
      {
         aiPlayers[i].score = 0;
      }
      sendStart();
      startSent = true;
   }

   private void engineDeal()
   {
      // If a score has reached the target, a game-over message goes out instead of a deal.
      if(checkGameOver())
      {
         return;
      }
      // Four passes leave time for the deal animation; without animation, one pass is enough.
      engineDelay = 4;
      if(super.animationLevel == 0)
      {
         engineDelay = 1;
      }
      shuffleDeck();
      // Seven cards each, dealt one at a time in seat order.
      for(int i = 0; i < 7; i++)
      {
         aiPlayers[0].cards[i] = dealCard();
         aiPlayers[1].cards[i] = dealCard();
         aiPlayers[2].cards[i] = dealCard();
         aiPlayers[3].cards[i] = dealCard();
      }
      aiPlayers[0].cardCount = 7;
      aiPlayers[1].cardCount = 7;
      aiPlayers[2].cardCount = 7;
      aiPlayers[3].cardCount = 7;
      currentCard = deck[deckPos];
      if(CardTables.cardValue[currentCard] > 9)
      {
         // The first discard must be a number card.
         for(int i = 1; i < 100; i++)
         {
            byte card = deck[deckPos + i];
            if(CardTables.cardValue[card] < 10)
            {
               deck[deckPos + i] = currentCard;
               deck[deckPos] = card;
               break;
            }
         }
      }
      // The first discard becomes the engine's top card, and its value and colour drive
      // canServerPlay.
      serverTopCard = dealCard();
      serverPlayCount = 1;
      setServerTopCard(serverTopCard);
      for(int i = 0; i < 4; i++)
      {
         pendingPenalty[i] = 0;
      }
      // The first player is chosen at random.
      turnPlayer = randomInt(4);
      // The first turn offers a draw unless even a reshuffle leaves the deck empty.
      turnOptions[0] = drawActionType();
      turnOptions[1] = 4;
      drawnByServer = 0;
      enginePhase = 3;
      try
      {
         outBuffer.reset();
         outStream.writeByte(2);
         outStream.writeInt(aiPlayers[0].score);
         outStream.writeInt(aiPlayers[1].score);
         outStream.writeInt(aiPlayers[2].score);
         outStream.writeInt(aiPlayers[3].score);
         writeBoardState();
         outStream.flush();
         sendMessage(outBuffer.toByteArray());
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   /**
    * Writes the board fields that readBoardState reads back, in the same order. Only viewPlayer's
    * hand is included, so the UI never receives another player's cards. The second byte is
    * deckPos, the cards taken from the deck, which the UI reads as usedCards.
    */
   private void writeBoardState()
   {
      try
      {
         outStream.writeByte(reversed);
         outStream.writeByte(deckPos);
         outStream.writeByte(serverTopCard);
         outStream.writeByte(serverPlayCount);
         outStream.writeByte(aiPlayers[0].cardCount);
         outStream.writeByte(aiPlayers[1].cardCount);
         outStream.writeByte(aiPlayers[2].cardCount);
         outStream.writeByte(aiPlayers[3].cardCount);
         outStream.writeByte(viewPlayer);
         int count = aiPlayers[viewPlayer].cardCount;
         for(int i = 0; i < count; i++)
         {
            outStream.writeByte(aiPlayers[viewPlayer].cards[i]);
         }
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   private void engineTurn()
   {
      // The first turn of a continued game sends the start message and sets the display discard
      // directly, since no deal message came.
      if(continueGame && !startSent)
      {
         discardCard = topCard = serverTopCard;
         playCount = serverPlayCount;
         setTopCard((byte) discardCard);
         sendStart();
         startSent = true;
         continueGame = false;
         super.refresh();
      }
      // The game is saved at the start of every turn, so continuing resumes at this turn.
      saveGame();
      byte player = (byte) turnPlayer;
      enginePhase = 4;
      engineDelay = 1;
      int timeout = 10;
      // A human's turn shows that human's hand and waits 20000 passes with a 10000-second bar, so
      // only sendAction ends it. Computers get a 10-second bar.
      if(aiPlayers[player].human)
      {
         viewPlayer = turnPlayer;
         if(humanCount == 1)
         {
            engineDelay = 20000;
            timeout = 10000;
         }
         else
         {
            engineDelay = 20000;
            timeout = 10000;
         }
      }
      // A finished hand is detected before any penalty is applied.
      if(checkHandOver())
      {
         return;
      }
      // A waiting penalty takes the whole turn.
      if(pendingPenalty[player] > 0)
      {
         enginePenalty();
         return;
      }
      try
      {
         outBuffer.reset();
         outStream.writeByte(3);
         outStream.writeByte(player);
         outStream.writeByte(turnOptions[0]);
         outStream.writeByte(turnOptions[1]);
         outStream.writeInt(timeout);
         writeBoardState();
         outStream.flush();
         sendMessage(outBuffer.toByteArray());
      }
      catch(Exception e) { }
      // The computer chooses now; engineAction carries out the choice one pass later.
      if(!aiPlayers[player].human)
      {
         chooseAiAction();
      }
   }

   private void enginePenalty()
   {
      byte[] drawn = {0, 0, 0, 0};
      byte player = (byte) turnPlayer;
      int message;
      int cards;
      // Penalty 2 sends message 8 with two cards, 3 sends message 9 with four, 4 sends message 13
      // with two, and 1 sends message 7 with none.
      switch(pendingPenalty[player])
      {
      case 2:
         message = 8;
         cards = 2;
         break;
      case 3:
         message = 9;
         cards = 4;
         break;
      case 4:
         message = 13;
         cards = 2;
         break;
      default:
         message = 7;
         cards = 0;
         break;
      }
      int count = aiPlayers[player].cardCount;
      for(int i = 0; i < cards; i++)
      {
         // A 0 from an exhausted deck is reported in the message but not added to the hand.
         byte card = dealCard();
         if(card > 0)
         {
            aiPlayers[player].cards[count++] = card;
         }
         drawn[i] = card;
      }
      aiPlayers[player].cardCount = count;
      try
      {
         outBuffer.reset();
         outStream.writeByte(message);
         outStream.writeByte(player);
         outStream.writeByte(drawn[0]);
         outStream.writeByte(drawn[1]);
         outStream.writeByte(drawn[2]);
         outStream.writeByte(drawn[3]);
         writeBoardState();
         outStream.flush();
         sendMessage(outBuffer.toByteArray());
      }
      catch(Exception e) { }
      turnOptions[0] = drawActionType();
      turnOptions[1] = 4;
      drawnByServer = 0;
      enginePhase = 3;
      pendingPenalty[player] = 0;
      engineDelay = 3;
      // The penalised player loses the turn: the engine steps past them and runs the next turn
      // after three passes.
      stepForward();
   }

   private void engineAction()
   {
      byte player = (byte) turnPlayer;
      byte next = nextPlayer(player);
      byte card = 0;
      switch(action)
      {
      case 4:
         card = chosenCard;
         // An illegal play is turned into a pass.
         if(canServerPlay(player, card) == 0)
         {
            action = 6;
         }
         break;
      default:
         break;
      }
      // A catch steps the turn back to the player who reached one card without calling and gives
      // them penalty 4. The next turn applies it, and enginePenalty's stepForward returns the turn
      // to the catcher.
      if(action == 13)
      {
         engineDelay = 0;
         stepBack();
         pendingPenalty[turnPlayer] = 4;
         turnOptions[0] = drawActionType();
         turnOptions[1] = 4;
         drawnByServer = 0;
         enginePhase = 3;
         return;
      }
      if(action == 4)
      {
         // The first copy of the card is removed and the hand compacted; the card becomes the top
         // card.
         int i = 0;
         while(i < aiPlayers[player].cardCount)
         {
            if(aiPlayers[player].cards[i] != card)
            {
               i++;
               continue;
            }
            aiPlayers[player].cards[i] = 0;
            compactHand(player);
            serverTopCard = card;
            serverPlayCount++;
            break;
         }
         byte value;
         // Value 12 gives the next player a two-card penalty, 10 makes them skip, and 11 flips the
         // direction.
         if((value = CardTables.cardValue[card]) == 12)
         {
            pendingPenalty[next] = 2;
         }
         else if(value == 10)
         {
            pendingPenalty[next] = 1;
         }
         else if(value == 11)
         {
            reversed = reversed + 1 & 1;
         }
         // Draw-four cards go on the pile as 109 plus the colour; colour 2 gives 111, so the top
         // card carries the chosen colour. Without a valid colour, the message carries 101 and the
         // pile keeps the card as played. The next player always gets penalty 3.
         if(card >= 101 && card <= 104)
         {
            card = 101;
            if(chosenColor >= 0 && chosenColor <= 3)
            {
               card = (byte)(109 + chosenColor);
               serverTopCard = card;
            }
            pendingPenalty[next] = 3;
         }
         // Plain wilds go on the pile as 113 plus the colour, on the same terms.
         if(card >= 105 && card <= 108)
         {
            card = 105;
            if(chosenColor >= 0 && chosenColor <= 3)
            {
               card = (byte)(113 + chosenColor);
               serverTopCard = card;
            }
         }
      }
      // Both draw actions deal one card when the deck still has one.
      if(action == 5 || action == 12)
      {
         if((card = dealCard()) > 0)
         {
            aiPlayers[player].cards[aiPlayers[player].cardCount++] = card;
         }
         drawnByServer = card;
      }
      byte handSize = (byte) aiPlayers[player].cardCount;
      setServerTopCard(serverTopCard);
      try
      {
         outBuffer.reset();
         outStream.writeByte(action);
         outStream.writeByte(player);
         outStream.writeByte(card);
         outStream.writeByte(handSize);
         // Only plays carry the call byte, matching readPlayMessage.
         if(action == 4)
         {
            outStream.writeByte(unoFlag);
         }
         writeBoardState();
         outStream.flush();
         sendMessage(outBuffer.toByteArray());
      }
      catch(Exception e) { }
      if(action != 4 && action != 6 && action != 12)
      {
         // After an ordinary draw (5), a playable card gives the same player a new turn offering
         // play or pass (options 6 and 4). Otherwise a pass follows on the next pass of the loop.
         if(action == 5)
         {
            if(drawnByServer > 0)
            {
               if(canServerPlay(player, drawnByServer) == 0)
               {
                  action = 6;
                  enginePhase = 4;
                  engineDelay = 1;
                  return;
               }
               engineDelay = 2;
               turnOptions[0] = 6;
               turnOptions[1] = 4;
               enginePhase = 3;
               return;
            }
            action = 6;
            enginePhase = 4;
            engineDelay = 1;
         }
         return;
      }
      // Plays, passes and draws of type 12 end the turn; the next player gets a fresh turn two
      // passes later.
      engineDelay = 2;
      stepForward();
      turnOptions[0] = drawActionType();
      turnOptions[1] = 4;
      drawnByServer = 0;
      enginePhase = 3;
   }

   private boolean checkHandOver()
   {
      int total = 0;
      for(int winner = 0; winner < 4; winner++)
      {
         // A player with no cards wins the hand.
         if(aiPlayers[winner].cardCount == 0)
         {
            for(int other = 0; other < 4; other++)
            {
               if(winner != other)
               {
                  int cards = 0;
                  // Draw penalties still waiting are dealt first, so they count against the
                  // players holding them.
                  switch(pendingPenalty[other])
                  {
                  case 2:
                     cards = 2;
                     break;
                  case 3:
                     cards = 4;
                     break;
                  default:
                     break;
                  }
                  if(cards > 0)
                  {
                     for(int i = 0; i < cards; i++)
                     {
                        byte card = dealCard();
                        if(card > 0)
                        {
                           aiPlayers[other].cards[aiPlayers[other].cardCount++] = card;
                        }
                     }
                  }
               }
            }
            // The hand total sums the card points of every hand through valuePoints; the winner's
            // empty hand adds 0. Others holding 10, 25 and 0 points give the winner 35.
            for(int other = 0; other < 4; other++)
            {
               int points = 0;
               aiPlayers[other].handPoints = 0;
               int count = aiPlayers[other].cardCount;
               for(int i = 0; i < count; i++)
               {
                  byte card = aiPlayers[other].cards[i];
                  byte value = CardTables.cardValue[card];
                  points += CardTables.valuePoints[value];
               }
               total += points;
            }
            // Only the winner's handPoints is set to the total; the others keep 0.
            aiPlayers[winner].handPoints = total;
            aiPlayers[winner].score += total;
            // Set before the message, so that a player who confirms at once is not waited for.
            engineDelay = 10001;
            enginePhase = 2;
            try
            {
               outBuffer.reset();
               outStream.writeByte(10);
               outStream.writeByte(winner);
               outStream.writeInt(total);
               outStream.writeInt(aiPlayers[0].score);
               outStream.writeInt(aiPlayers[1].score);
               outStream.writeInt(aiPlayers[2].score);
               outStream.writeInt(aiPlayers[3].score);
               outStream.writeInt(aiPlayers[0].handPoints);
               outStream.writeInt(aiPlayers[1].handPoints);
               outStream.writeInt(aiPlayers[2].handPoints);
               outStream.writeInt(aiPlayers[3].handPoints);
               outStream.writeInt(10000);
               writeBoardState();
               outStream.flush();
               sendMessage(outBuffer.toByteArray());
            }
            catch(Exception e) { }
            saveGame();
            return true;
         }
      }
      return false;
   }

   private boolean checkGameOver()
   {
      int best = 0;
      byte leader = 0;
      // Only a strictly higher score takes the lead, so ties go to the lower index.
      for(int i = 0; i < 4; i++)
      {
         if(aiPlayers[i].score > best)
         {
            best = aiPlayers[i].score;
            leader = (byte) i;
         }
      }
      // With a target of 500 and scores 120, 510, 300, 90, player 1 leads and the game ends.
      if(best >= pointsTarget)
      {
         int humanWon = 0;
         // humanWon is reported for seat 0, the local player in offline play.
         if(leader == 0)
         {
            humanWon = 1;
         }
         engineDelay = 10000;
         enginePhase = 1;
         try
         {
            outBuffer.reset();
            outStream.writeByte(11);
            outStream.writeByte(leader);
            outStream.writeInt(aiPlayers[0].score);
            outStream.writeInt(aiPlayers[1].score);
            outStream.writeInt(aiPlayers[2].score);
            outStream.writeInt(aiPlayers[3].score);
            outStream.writeInt(best);
            outStream.writeInt(10000);
            outStream.writeByte(humanWon);
            outStream.flush();
            sendMessage(outBuffer.toByteArray());
         }
         catch(Exception e) { }
         return true;
      }
      return false;
   }

   private void stepBack()
   {
      // Masking with 3 wraps the index: stepping back from 0 gives 3.
      if(reversed == 0)
      {
         turnPlayer = turnPlayer - 1 & 3;
         return;
      }
      turnPlayer = turnPlayer + 1 & 3;
   }

   private void stepForward()
   {
      // Masking with 3 wraps the index: stepping forward from 3 gives 0.
      if(reversed == 0)
      {
         turnPlayer = turnPlayer + 1 & 3;
         return;
      }
      turnPlayer = turnPlayer - 1 & 3;
   }

   private byte nextPlayer(byte player)
   {
      byte next;
      // Player after the given one in the current direction, without changing turnPlayer.
      if(reversed == 0)
      {
         next = (byte)(player + 1 & 3);
      }
      else
      {
         next = (byte)(player - 1 & 3);
      }
      return next;
   }

   private void shuffleDeck()
   {
      // Each shuffle starts from savedDeck, the result of the previous one.
      for(int i = 0; i < 108; i++)
      {
         deck[i] = savedDeck[i];
      }
      for(int pass = 0; pass < 8; pass++)
      {
         // Each pass places every card at a random slot, moving on to the next empty slot with
         // wrap. All 108 cards are nonzero, so every slot fills.
         for(int i = 0; i < 108; i++)
         {
            tempDeck[i] = deck[i];
            deck[i] = 0;
         }
         for(int i = 0; i < 108; i++)
         {
            byte card = tempDeck[i];
            int slot = randomInt(108);
            while(deck[slot] != 0)
            {
               if(++slot >= 108)
               {
                  slot = 0;
               }
            }
            deck[slot] = card;
         }
         deckPos = 0;
      }
      serverTopCard = 0;
      serverPlayCount = 0;
      // The new order is kept for the next shuffle and for saveGame.
      for(int i = 0; i < 108; i++)
      {
         savedDeck[i] = deck[i];
      }
   }

   // Rebuilds the draw pile from every card not held by a player or on the discard pile.
   private void reshuffleDeck()
   {
      try
      {
         // Starts from cards 1 to 108 in order.
         for(int i = 0; i < 108; i++)
         {
            deck[i] = (byte)(i + 1);
         }
         for(int player = 0; player < 4; player++)
         {
            for(int i = 0; i < aiPlayers[player].cardCount; i++)
            {
               byte card = aiPlayers[player].cards[i];
               // Held cards are removed by position card - 1.
               deck[card - 1] = 0;
            }
         }
         byte top;
         // Recoloured wilds from 109 to 116 map back by 8; 111 becomes 103.
         if((top = this.serverTopCard) > 108)
         {
            top -= 8;
         }
         if(top > 0 && top <= 108)
         {
            deck[top - 1] = 0;
         }
         for(int pass = 0; pass < 8; pass++)
         {
            for(int i = 0; i < 108; i++)
            {
               tempDeck[i] = deck[i];
               deck[i] = 0;
            }
            for(int i = 0; i < 108; i++)
            {
               byte card = tempDeck[i];
               int slot = randomInt(108);
               while(deck[slot] != 0)
               {
                  if(++slot >= 108)
                  {
                     slot = 0;
                  }
               }
               deck[slot] = card;
            }
         }
         for(int i = 0; i < 108; i++)
         {
            tempDeck[i] = deck[i];
            deck[i] = 0;
         }
         // Available cards are packed at the end, so deckPos marks the first of them. With 21
         // cards held or on the pile, 87 remain and deckPos becomes 21.
         int position = 108;
         for(int i = 0; i < 108; i++)
         {
            if(tempDeck[i] > 0)
            {
               position--;
               deck[position] = tempDeck[i];
            }
         }
         deckPos = position;
         serverPlayCount = 1;
         return;
      }
      catch(Exception e)
      {
         return;
      }
   }

   /**
    * Returns the next nonzero card and also leaves it in currentCard, which the painter also
    * writes, so callers read the return value. Returns 0 when even a reshuffle leaves no card.
    */
   private byte dealCard()
   {
      int found = 0;
      if(deckPos >= 108)
      {
         reshuffleDeck();
      }
      if(deckPos < 108)
      {
         while(found == 0)
         {
            // Zero slots are skipped, so a card removed by reshuffleDeck is never dealt.
            currentCard = deck[deckPos++];
            if(currentCard > 0)
            {
               found = 1;
            }
         }
      }
      else
      {
         currentCard = 0;
      }
      return currentCard;
   }

   private void setServerTopCard(byte card)
   {
      // No range check is made; the engine always passes its own top card.
      byte value = CardTables.cardValue[card];
      byte color = CardTables.cardColor[card];
      serverTopValue = value;
      serverTopColor = color;
   }

   private int canServerPlay(byte player, byte card)
   {
      // Same rules as canPlay, without the forced-card restriction, checked against the engine's
      // hands.
      if(card > 0 && card <= 100)
      {
         byte value = CardTables.cardValue[card];
         byte color = CardTables.cardColor[card];
         if(value == serverTopValue || color == serverTopColor)
         {
            return 1;
         }
      }
      if(card >= 101 && card <= 104)
      {
         int hasColor = 0;
         for(int i = 0; i < aiPlayers[player].cardCount; i++)
         {
            if(CardTables.cardColor[aiPlayers[player].cards[i]] == serverTopColor)
            {
               hasColor = 1;
            }
         }
         if(hasColor == 0)
         {
            return 1;
         }
      }
      if(card >= 105 && card <= 108)
      {
         return 1;
      }
      return 0;
   }

   private void compactHand(int player)
   {
      int count = 0;
      // Moves nonzero cards to the front and recounts, clearing the tail.
      for(int i = 0; i < 108; i++)
      {
         byte card = aiPlayers[player].cards[i];
         aiPlayers[player].cards[i] = 0;
         if(card > 0)
         {
            aiPlayers[player].cards[count++] = card;
         }
      }
      aiPlayers[player].cardCount = count;
   }

   private void sendMessage(byte[] message)
   {
      // The message is copied into receiveBuffer and posted as key -100, which gameKey routes to
      // handleNetMessage(null).
      System.arraycopy(message, 0, receiveBuffer, 0, message.length);
      super.handleKey(-100);
   }

   private void chooseAiAction()
   {
      int player = this.turnPlayer;
      chosenCard = 0;
      chosenColor = 0;
      // When a catch is open, a computer catches three times in four.
      if(canCatchUno && randomInt(4) != 0)
      {
         action = 13;
         return;
      }
      chooseAiCard(player);
      if(chosenCard > 0)
      {
         // A wild chosen without a colour gets a random one.
         if(chosenCard >= 101 && chosenColor == 0)
         {
            chosenColor = (byte) randomInt(4);
         }
         action = 4;
         int callUno = 0;
         // With two cards, the computer calls before playing one of them, forgetting once in
         // twenty.
         if(aiPlayers[player].cardCount == 2)
         {
            callUno = 1;
            if(randomInt(20) == 0)
            {
               callUno = 0;
            }
         }
         unoCalled = (byte) callUno;
         unoFlag = (byte) callUno;
         return;
      }
      // With nothing to play, the computer draws when the turn allows it and passes otherwise.
      if(turnOptions[0] == 5)
      {
         action = drawActionType();
         return;
      }
      action = 6;
   }

   private void chooseAiCard(int player)
   {
      byte bestColor = -1;
      byte bestColorCount = 0;
      // Clears the tallies for all five colour slots before counting.
      for(byte i = 0; i <= 4; i++)
      {
         colorCounts[i] = 0;
         bestNumber[i] = 0;
         bestNumberCard[i] = 0;
         bestValue[i] = 0;
         bestValueCard[i] = 0;
      }
      skipCard = 0;
      reverseCard = 0;
      drawTwoCard = 0;
      wildDrawFourCard = 0;
      for(int i = 0; i < aiPlayers[player].cardCount; i++)
      {
         currentCard = aiPlayers[player].cards[i];
         if(currentCard > 0)
         {
            byte value = CardTables.cardValue[currentCard];
            byte color = CardTables.cardColor[currentCard];
            colorCounts[color]++;
            if(color >= 0 && color <= 3)
            {
               if(value >= 0 && value <= 14 && value >= bestValue[color])
               {
                  bestValue[color] = value;
                  bestValueCard[color] = currentCard;
               }
               // bestColor is the colour holding the most cards; ties go to the later card.
               if(colorCounts[color] >= bestColorCount)
               {
                  bestColorCount = colorCounts[color];
                  bestColor = color;
               }
            }
            // Tracks the highest number card, 0 to 9, per colour.
            if(value >= 0 && value <= 9 && value >= bestNumber[color])
            {
               bestNumber[color] = value;
               bestNumberCard[color] = currentCard;
            }
            // Records skip, reverse and draw-two cards of the top colour.
            switch(value)
            {
            case 10:
               if(color == serverTopColor)
               {
                  skipCard = currentCard;
               }
               break;
            case 11:
               if(color == serverTopColor)
               {
                  reverseCard = currentCard;
               }
               break;
            case 12:
               if(color == serverTopColor)
               {
                  drawTwoCard = currentCard;
               }
               break;
            case 13:
               {
                  // A draw-four is legal only when no card in the hand has the top colour.
                  int hasColor = 0;
                  for(int j = 0; j < aiPlayers[player].cardCount; j++)
                  {
                     if(CardTables.cardColor[aiPlayers[player].cards[j]] == serverTopColor)
                     {
                        hasColor = 1;
                     }
                  }
                  if(hasColor == 0)
                  {
                     wildDrawFourCard = currentCard;
                  }
                  break;
               }
            default:
               break;
            }
         }
      }
      byte next;
      byte previous;
      if(reversed == 0)
      {
         next = (byte)(player + 1 & 3);
         previous = (byte)(player - 1 & 3);
      }
      else
      {
         next = (byte)(player - 1 & 3);
         previous = (byte)(player + 1 & 3);
      }
      // When the next player holds fewer than 3 cards, the computer prefers a draw two, then a
      // skip, then a draw four in its most-held colour, then a reverse if the next player has
      // fewer cards than the previous one.
      if(aiPlayers[next].cardCount < 3)
      {
         if(drawTwoCard > 0)
         {
            chosenCard = drawTwoCard;
            return;
         }
         if(skipCard > 0)
         {
            chosenCard = skipCard;
            return;
         }
         if(wildDrawFourCard > 0)
         {
            chosenCard = wildDrawFourCard;
            chosenColor = bestColor;
            return;
         }
         if(reverseCard > 0 && aiPlayers[next].cardCount < aiPlayers[previous].cardCount)
         {
            chosenCard = reverseCard;
            return;
         }
      }
      // If any opponent holds two or fewer cards, the highest playable card with a value from 14
      // down to 11 is preferred.
      int threatened = 0;
      for(int i = 0; i < 4; i++)
      {
         if(i != player && aiPlayers[i].cardCount <= 2)
         {
            threatened = 1;
         }
      }
      if(threatened > 0)
      {
         for(int value = 14; value > 10; value--)
         {
            if(findValueCard((byte) player, (byte) value) == 1)
            {
               chosenCard = currentCard;
               if(currentCard >= 101)
               {
                  if(bestColor >= 0)
                  {
                     chosenColor = bestColor;
                     return;
                  }
                  chosenColor = (byte) randomInt(4);
               }
               return;
            }
         }
      }
      // Otherwise the highest-value card of the top colour is played.
      if(colorCounts[serverTopColor] > 0)
      {
         chosenCard = bestValueCard[serverTopColor];
         return;
      }
      // Otherwise a same-value card of another colour is played when that colour has more than 2
      // cards in hand.
      for(int i = 0; i < aiPlayers[player].cardCount; i++)
      {
         currentCard = aiPlayers[player].cards[i];
         if(currentCard > 0)
         {
            byte value = CardTables.cardValue[currentCard];
            byte color;
            if((color = CardTables.cardColor[currentCard]) != serverTopColor && value == serverTopValue && colorCounts[color] > 2)
            {
               chosenCard = currentCard;
               return;
            }
         }
      }
      if(colorCounts[serverTopColor] > 0)
      {
         chosenCard = bestValueCard[serverTopColor];
         return;
      }
      // Finally the first playable card. If there is none, chosenCard stays 0, and chooseAiAction
      // draws or passes.
      for(int i = 0; i < aiPlayers[player].cardCount; i++)
      {
         currentCard = aiPlayers[player].cards[i];
         if(canServerPlay((byte) player, currentCard) == 1)
         {
            chosenCard = currentCard;
            if(currentCard >= 101)
            {
               if(bestColor >= 0)
               {
                  chosenColor = bestColor;
               }
               else
               {
                  chosenColor = (byte) randomInt(4);
               }
            }
            action = 4;
            return;
         }
      }
   }

   private int findValueCard(byte player, byte value)
   {
      // On success currentCard holds the card found, and tryCard has set chosenCard.
      for(int i = 0; i < aiPlayers[player].cardCount; i++)
      {
         currentCard = aiPlayers[player].cards[i];
         if(CardTables.cardValue[currentCard] == value && tryCard(player, currentCard) == 1)
         {
            return 1;
         }
      }
      return 0;
   }

   private int tryCard(byte player, byte card)
   {
      int playable;
      // A playable wild gets a random colour here; chooseAiCard may replace it with bestColor.
      if((playable = canServerPlay(player, card)) == 1)
      {
         chosenCard = currentCard;
         if(currentCard >= 101)
         {
            chosenColor = (byte) randomInt(4);
         }
      }
      return playable;
   }

   private boolean hasSavedGame()
   {
      try
      {
         gameStore = RecordStore.openRecordStore("SaveGame", false);
         if(gameStore == null)
         {
            return false;
         }
         if(gameStore.getNumRecords() == 0)
         {
            gameStore.closeRecordStore();
            return false;
         }
         // A one-byte record is the marker that clearSavedGame writes.
         if(gameStore.getRecord(1).length == 1)
         {
            gameStore.closeRecordStore();
            return false;
         }
         gameStore.closeRecordStore();
         return true;
      }
      catch(Exception e)
      {
         try
         {
            if(gameStore != null)
            {
               gameStore.closeRecordStore();
            }
         }
         catch(Exception closeError) { }
         return false;
      }
   }

   private boolean clearSavedGame()
   {
      try
      {
         // Opens without creating, then writes the one-byte marker.
         gameStore = RecordStore.openRecordStore("SaveGame", false);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         stream.writeByte(1);
         stream.close();
         byte[] data = buffer.toByteArray();
         if(gameStore.getNumRecords() == 0)
         {
            gameStore.addRecord(data, 0, data.length);
         }
         else
         {
            gameStore.setRecord(1, data, 0, data.length);
         }
         gameStore.closeRecordStore();
         return true;
      }
      catch(RecordStoreException e)
      {
         try
         {
            gameStore.closeRecordStore();
         }
         catch(Exception closeError) { }
         // A record store failure, such as a store that does not exist, counts as nothing to
         // clear.
         return true;
      }
      catch(Exception e)
      {
         try
         {
            gameStore.closeRecordStore();
         }
         catch(Exception closeError) { }
         return false;
      }
   }

   private boolean saveGame()
   {
      // Guests never save a game.
      if(guestMode)
      {
         return false;
      }
      try
      {
         gameStore = RecordStore.openRecordStore("SaveGame", true);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(buffer);
         // Per player: name length byte and characters, avatar, human flag, score, hand points,
         // card count and cards.
         for(int player = 0; player < 4; player++)
         {
            byte length = (byte) aiPlayers[player].name.length();
            stream.writeByte(length);
            for(int i = 0; i < length; i++)
            {
               stream.writeChar(aiPlayers[player].name.charAt(i));
            }
            stream.writeByte(aiPlayers[player].avatar);
            stream.writeBoolean(aiPlayers[player].human);
            stream.writeInt(aiPlayers[player].score);
            stream.writeInt(aiPlayers[player].handPoints);
            stream.writeInt(aiPlayers[player].cardCount);
            for(int i = 0; i < aiPlayers[player].cardCount; i++)
            {
               stream.writeByte(aiPlayers[player].cards[i]);
            }
         }
         // savedDeck and deck are written as interleaved pairs.
         for(int i = 0; i < 108; i++)
         {
            stream.writeByte(savedDeck[i]);
            stream.writeByte(deck[i]);
         }
         // Engine state follows in exactly the order loadGame reads it, so a change to either
         // method must change both.
         stream.writeInt(deckPos);
         stream.writeByte(serverTopCard);
         stream.writeByte(serverPlayCount);
         stream.writeInt(engineDelay);
         stream.writeInt(enginePhase);
         stream.writeInt(viewPlayer);
         stream.writeInt(turnPlayer);
         stream.writeInt(action);
         stream.writeByte(drawnByServer);
         stream.writeByte(chosenCard);
         stream.writeByte(chosenColor);
         stream.writeInt(serverTopValue);
         stream.writeInt(serverTopColor);
         for(int i = 0; i < 4; i++)
         {
            stream.writeInt(pendingPenalty[i]);
         }
         for(int i = 0; i < 2; i++)
         {
            stream.writeInt(turnOptions[i]);
         }
         stream.writeInt(reversed);
         stream.writeByte(pointsIndex);
         stream.close();
         byte[] data = buffer.toByteArray();
         if(gameStore.getNumRecords() == 0)
         {
            gameStore.addRecord(data, 0, data.length);
         }
         else
         {
            gameStore.setRecord(1, data, 0, data.length);
         }
         gameStore.closeRecordStore();
         return true;
      }
      catch(Exception e)
      {
         try
         {
            gameStore.closeRecordStore();
         }
         catch(Exception closeError) { }
         return false;
      }
   }

   private boolean loadGame()
   {
      if(!hasSavedGame())
      {
         return false;
      }
      try
      {
         gameStore = RecordStore.openRecordStore("SaveGame", false);
         byte[] record = gameStore.getRecord(1);
         gameStore.closeRecordStore();
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
         for(int player = 0; player < 4; player++)
         {
            byte length = stream.readByte();
            // Names are rebuilt character by character from the length byte written by saveGame.
            aiPlayers[player].name = "";
            for(int i = 0; i < length; i++)
            {
               aiPlayers[player].name = new StringBuffer().append(aiPlayers[player].name).append(stream.readChar()).toString();
            }
            aiPlayers[player].avatar = stream.readByte();
            aiPlayers[player].human = stream.readBoolean();
            aiPlayers[player].score = stream.readInt();
            aiPlayers[player].handPoints = stream.readInt();
            aiPlayers[player].cardCount = stream.readInt();
            for(int i = 0; i < aiPlayers[player].cardCount; i++)
            {
               aiPlayers[player].cards[i] = stream.readByte();
            }
         }
         for(int i = 0; i < 108; i++)
         {
            savedDeck[i] = stream.readByte();
            deck[i] = stream.readByte();
         }
         deckPos = stream.readInt();
         serverTopCard = stream.readByte();
         serverPlayCount = stream.readByte();
         engineDelay = stream.readInt();
         enginePhase = stream.readInt();
         viewPlayer = stream.readInt();
         turnPlayer = stream.readInt();
         action = stream.readInt();
         drawnByServer = stream.readByte();
         chosenCard = stream.readByte();
         chosenColor = stream.readByte();
         serverTopValue = stream.readInt();
         serverTopColor = stream.readInt();
         for(int i = 0; i < 4; i++)
         {
            pendingPenalty[i] = stream.readInt();
         }
         for(int i = 0; i < 2; i++)
         {
            turnOptions[i] = stream.readInt();
         }
         reversed = stream.readInt();
         // The target is restored from the saved index, overriding the one from the options.
         pointsIndex = stream.readByte();
         pointsTarget = pointOptions[pointsIndex];
         stream.close();
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }

   private void showExitDialog()
   {
      dialogLine1 = "Are you sure";
      dialogLine2 = "you want to";
      dialogLine3 = "exit?";
      dialogTitle = "EXIT GAME";
      setDialogKeys(3, 4);
      dialogScroll = null;
      dialogShown = true;
      dialogType = 2;
   }

   // 5 means a draw is possible, 6 means only passing is left.
   private int drawActionType()
   {
      int type = 5;
      if(deckPos >= 108)
      {
         reshuffleDeck();
         if(deckPos >= 108)
         {
            type = 6;
         }
      }
      return type;
   }

   private static String stripTag(String name)
   {
      int index;
      // A name is cut at its first "(" unless the bracket opens the name: "Sam(2)" becomes "Sam",
      // while "(x)" stays whole.
      if((index = name.indexOf("(")) > 0)
      {
         return name.substring(0, index);
      }
      return name;
   }

   private void compactMyHand(int player)
   {
      // Display-side counterpart of compactHand, working on players.
      int count = 0;
      for(int i = 0; i < 108; i++)
      {
         byte card = players[player].cards[i];
         players[player].cards[i] = 0;
         if(card > 0)
         {
            players[player].cards[count++] = card;
         }
      }
      players[player].cardCount = count;
   }

   private void animatePlay(byte player, byte position, byte handSize)
   {
      // The local player's own plays are not animated, since removeCard already showed them.
      if(player == myIndex)
      {
         return;
      }
      animIndex = 0;
      cardX[0] = CardTables.pileX[position];
      cardY[0] = CardTables.pileY[position];
      // The move ends on the discard position that paintGame uses, (97, 80).
      cardTargetX[0] = 97;
      cardTargetY[0] = 80;
      cardOwner[0] = player;
      cardCountAfter[0] = handSize;
      cardSequence[0] = (byte) usedCards;
      animateCard(cardX[animIndex], cardY[animIndex], cardTargetX[animIndex], cardTargetY[animIndex], cardOwner[animIndex], cardCountAfter[animIndex]);
      // With animation on, timer 2 drives the move. Otherwise it ends at once, applying the
      // owner's new count.
      if(super.animationLevel != 0 && player != myIndex)
      {
         super.scheduleTimer(2, 50);
         return;
      }
      animIndex = 0;
      animSpeed = 0;
      animRemaining = 0;
      stepAnimation();
   }

   private void removeCard(byte card)
   {
      int i = 0;
      // Removes the first copy of the card and updates the discard, so the table shows the play
      // before the engine answers.
      while(i < players[myIndex].cardCount)
      {
         if(players[myIndex].cards[i] != card)
         {
            i++;
            continue;
         }
         players[myIndex].cards[i] = 0;
         compactMyHand(myIndex);
         discardCard = card;
         topCard = card;
         break;
      }
      int count;
      // Keeps the cursor inside the hand. Playing the last of 5 cards with the cursor at 4 moves
      // it to 3; an empty hand resets it to 0.
      if((count = players[myIndex].cardCount) > 0)
      {
         if(handCursor >= count)
         {
            handCursor = count - 1;
            currentCard = players[myIndex].cards[handCursor];
            cursorPlayable = canPlay(currentCard);
            return;
         }
      }
      else
      {
         handCursor = 0;
      }
   }
}

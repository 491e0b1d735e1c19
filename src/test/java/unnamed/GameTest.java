/*
 * Drives whole games through key presses on a started Phone and checks the fields the UI and the
 * engine leave behind: a deal and one turn against the computer, the hand-over and game-over
 * screens, leaving and resuming after a restart, a two-human game passed between seats, and the
 * keys used during play. Each test starts its own Phone and waits on lastMessage or a shown flag
 * before checking, because the game moves on by itself. Hands are compared as sorted copies, since
 * the UI's and the engine's lists can hold the same cards in different orders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.CLEAR;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.POUND;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.STAR;
import static unnamed.Phone.UP;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 8, 9, 10 and 12: a game against the computer, resume, hot-seat, the in-game keys. */
public class GameTest {
    @Test
    public void dealThenOneTurnAgainstTheComputer() throws Exception {
        Phone phone = Phone.start("game");
        phone.toMainMenuAsGuest();
        phone.press(FIRE, FIRE);
        // Message 2 marks the deal.
        Phone.waitFor("the deal", () -> phone.num("lastMessage") == 2);
        for (int player = 0; player < 4; player++) {
            assertEquals(7, phone.num("aiPlayers." + player + ".cardCount"));
            assertEquals("with animation off the hands are shown at once", 7, phone.num("players." + player + ".cardCount"));
        }
        assertTrue("a number card starts the pile", value(phone, phone.num("topCard")) < 10);
        // Four hands of 7 take 28 cards and one more starts the pile: 29.
        assertEquals("the deal took 29 cards from the draw pile", 29, phone.num("usedCards"));
        Phone.waitFor("own turn", phone::myTurn);
        int me = phone.num("myIndex");
        int count = phone.num("aiPlayers." + me + ".cardCount");
        // RIGHT moves the cursor until leftKey reads 9, the case the branch below plays with FIRE;
        // with at most one press per card, a hand with nothing playable falls through to the DRAW
        // branch.
        for (int i = 0; i < count && phone.num("leftKey") != 9; i++) {
            phone.press(RIGHT);
        }
        if (phone.num("leftKey") == 9) {
            int card = phone.num("players." + me + ".cards." + phone.num("handCursor"));
            phone.press(FIRE);
            if (card > 100) {
                assertTrue("a wild opens the colour picker", phone.is("wildPending"));
                // UP picks colour 0 in the picker, so the pile shows the first id of the
                // chosen-colour range: 109 for a draw four, 113 for a plain wild.
                phone.press(UP);
                card = card <= 104 ? 109 : 113;
            }
            int played = card;
            // Message 4 is a play; message 5 below is a draw.
            Phone.waitFor("the play", () -> phone.num("lastMessage") == 4);
            assertEquals(played, phone.num("serverTopCard"));
            assertEquals(count - 1, phone.num("aiPlayers." + me + ".cardCount"));
        } else {
            assertEquals("DRAW is offered when no card fits", 8, phone.num("rightKey"));
            phone.press(SOFT_RIGHT);
            Phone.waitFor("the draw", () -> phone.num("lastMessage") == 5);
            assertEquals(count + 1, phone.num("aiPlayers." + me + ".cardCount"));
        }
    }

    @Test
    public void handOverThenGameOverAsksToPlayAgain() throws Exception {
        Phone phone = Phone.start("gameOver");
        phone.toMainMenuAsGuest();
        phone.newGame();
        endTheGame(phone);
        // SOFT_LEFT on game over starts another game with a new deal and scores back at 0;
        // SOFT_RIGHT at the second game over leaves to screen 5.
        phone.press(SOFT_LEFT);
        Phone.waitFor("a new game", () -> phone.num("lastMessage") == 2);
        assertEquals(0, phone.num("players.1.score"));
        Phone.waitFor("own turn", phone::myTurn);
        endTheGame(phone);
        phone.press(SOFT_RIGHT);
        assertEquals(5, phone.num("currentScreen"));
    }

    /** Player 1, at the win points, goes out: the hand ends at the next turn, the game at the next deal. */
    private static void endTheGame(Phone phone) throws Exception {
        // Seat 1 at pointsTarget with no cards wins the hand, and with its score at least the
        // target, the game.
        phone.set("aiPlayers.1.score", phone.num("pointsTarget"));
        phone.set("aiPlayers.1.cardCount", 0);
        phone.press(SOFT_RIGHT);
        Phone.waitFor("the hand over", () -> phone.is("handOverShown"));
        assertEquals(1, phone.num("handWinner"));
        assertEquals(phone.num("players.1.handPoints"), phone.num("handWinnerPoints"));
        assertTrue(phone.num("handWinnerPoints") > 0);
        phone.press(SOFT_LEFT);
        Phone.waitFor("the game over", () -> phone.is("gameOverShown"));
        assertEquals(1, phone.num("gameWinner"));
        // On game over the soft keys read 3 and 4, the choices the caller presses next.
        assertEquals(3, phone.num("leftKey"));
        assertEquals(4, phone.num("rightKey"));
    }

    @Test
    public void leftGameResumesAfterARestart() throws Exception {
        Phone phone = Phone.start("resume");
        phone.toMainMenuAsUser();
        phone.newGame();
        int me = phone.num("myIndex");
        byte[] hand = hand(phone, "players", me);
        int top = phone.num("topCard");
        // STAR opens the in-game menu; three DOWNs and FIRE reach its leave row and return to
        // screen 5.
        phone.press(STAR, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, phone.num("currentScreen"));
        Phone again = phone.restart();
        again.press(FIRE);
        // Resume Game, row 1 of the play menu, is enabled after the restart, so one DOWN reaches
        // it and FIRE resumes.
        assertTrue(again.is("optionMenu.rowEnabled.1"));
        again.press(DOWN, FIRE);
        Phone.waitFor("own turn", again::myTurn);
        assertEquals(me, again.num("myIndex"));
        assertEquals(top, again.num("topCard"));
        assertTrue(Arrays.equals(hand, hand(again, "players", me)));
    }

    @Test
    public void twoHumansPlayHotSeat() throws Exception {
        Phone phone = Phone.start("hotSeat");
        phone.toMainMenuAsGuest();
        phone.press(FIRE, DOWN, FIRE, '1');
        assertEquals(14, phone.num("currentScreen"));
        phone.press(RIGHT, SOFT_LEFT);
        assertTrue(phone.is("playerIsHuman.1"));
        phone.press(SOFT_LEFT, UP, FIRE);
        // Message 3 is a turn.
        Phone.waitFor("a turn", () -> phone.num("lastMessage") == 3);
        // A skip or draw penalty on player 1 also hides the hand behind "Press A Key", and then
        // passes player 1 by, so the humans keep playing until player 1's own turn.
        boolean handedToPlayer1 = false;
        while (phone.num("myIndex") != 1 || !phone.myTurn()) {
            if (phone.is("waitingForPlayer")) {
                // Marks that the "Press A Key" wait came while myIndex was already 1, so that hand
                // stayed hidden until the key.
                handedToPlayer1 |= phone.num("myIndex") == 1;
                phone.press(FIRE);
                assertFalse(phone.is("waitingForPlayer"));
            } else if (phone.myTurn()) {
                // Any other seat's own turn is ended by drawing and passing until seat 1's turn
                // comes round.
                phone.drawAndPass();
            }
            Thread.sleep(50);
        }
        assertTrue("the hand was hidden until player 1 pressed a key", handedToPlayer1);
        // With seat 1 on screen, the UI's hand holds the same cards as the engine's hand for that
        // seat.
        assertTrue(Arrays.equals(hand(phone, "players", 1), hand(phone, "aiPlayers", 1)));
    }

    @Test
    public void inGameKeys() throws Exception {
        Phone phone = Phone.start("keys");
        phone.toMainMenuAsGuest();
        phone.newGame();
        phone.press(STAR);
        assertTrue(phone.is("starMenuShown"));
        phone.press(DOWN, RIGHT);
        // DOWN reaches the animation row and RIGHT steps it to on.
        assertEquals("animation on", 1, phone.num("animationLevel"));
        phone.press(SOFT_RIGHT);
        assertFalse(phone.is("starMenuShown"));
        // Cancelling with SOFT_RIGHT puts the options back as they were when the menu opened.
        assertEquals("cancel restores the options", 0, phone.num("animationLevel"));
        phone.press(STAR, DOWN, FIRE);
        assertTrue("the menu kept its row: Control opens the help", phone.is("starHelpShown"));
        phone.press(FIRE);
        assertFalse(phone.is("starHelpShown"));
        phone.press(POUND);
        assertEquals(1, phone.num("scoreView"));
        phone.press(POUND);
        assertEquals(0, phone.num("scoreView"));
        int me = phone.num("myIndex");
        phone.press('0');
        // '0' sets sortMode 0, which the loop checks as values that never go down.
        assertEquals(0, phone.num("sortMode"));
        byte[] hand = Arrays.copyOf((byte[]) phone.get("players." + me + ".cards"), phone.num("players." + me + ".cardCount"));
        for (int i = 1; i < hand.length; i++) {
            assertTrue("sorted by value", value(phone, hand[i - 1]) <= value(phone, hand[i]));
        }
        phone.press('9');
        // '9' moves the cursor to the last card and '7' back to the first.
        assertEquals(hand.length - 1, phone.num("handCursor"));
        phone.press('7');
        assertEquals(0, phone.num("handCursor"));
        // The count is set to two so that '1' counts as the last-card call.
        phone.set("players." + me + ".cardCount", 2);
        phone.press('1');
        assertEquals("the last-card call is made with two cards", 1, phone.num("unoCalled"));
        phone.set("canCatchUno", true);
        // The seat before this one in play order: me + 3 mod 4 when not reversed, me + 1 when
        // reversed; e.g. me = 0 gives 3.
        int previous = (phone.num("reversed") == 0 ? me + 3 : me + 1) & 3;
        int cards = phone.num("aiPlayers." + previous + ".cardCount");
        phone.press('1');
        Phone.waitFor("the challenge", () -> phone.num("lastMessage") == 13);
        assertEquals("a missed last-card call costs two cards", cards + 2, phone.num("aiPlayers." + previous + ".cardCount"));
        // CLEAR opens the exit dialog; SOFT_RIGHT closes it and moves to screen 12.
        phone.press(CLEAR);
        assertEquals("EXIT GAME", phone.get("dialogTitle"));
        phone.press(SOFT_RIGHT);
        assertFalse(phone.is("dialogShown"));
        assertEquals(12, phone.num("currentScreen"));
    }

    static int value(Phone phone, int card) throws Exception {
        return ((byte[]) phone.statik("CardTables", "cardValue"))[card];
    }

    /** A hand in the order of card ids: the UI's ("players") or the engine's ("aiPlayers"). */
    static byte[] hand(Phone phone, String side, int player) throws Exception {
        byte[] cards = Arrays.copyOf((byte[]) phone.get(side + "." + player + ".cards"), phone.num(side + "." + player + ".cardCount"));
        // Sorting makes the comparison independent of sortMode and of the order each side keeps
        // its cards in.
        Arrays.sort(cards);
        return cards;
    }
}

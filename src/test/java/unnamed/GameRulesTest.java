/*
 * Checks card matching, action cards, the last-card challenge, scoring, game end, deck rebuilding,
 * saving and the computer's choice of card by writing engine fields through one shared Phone,
 * calling engine methods by name, and reading back fields and the message in receiveBuffer. The
 * Phone is started and brought to the main menu as a user once; before each test freshTable
 * reshuffles, resets turn, direction, penalties and the forced card, gives every seat one card and
 * puts a card on the pile. The helpers turn colour and value into card ids, write hands and the
 * pile, and run a play through engineAction, so each test is a run of table states followed by
 * checked outcomes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, through the local engine's and the UI's own methods on a table set
 * up by hand, while no game runs.
 */
public class GameRulesTest {
    /**
     * One Phone serves every test; freshTable, not a new Phone, is what separates them.
     */
    static Phone phone;

    @BeforeClass
    public static void startAsAUser() throws Exception {
        phone = Phone.start("rules");
        phone.toMainMenuAsUser();
    }

    @Before
    public void freshTable() throws Exception {
        phone.call("shuffleDeck");
        phone.set("reversed", 0);
        phone.set("turnPlayer", 0);
        // A fresh int[4] clears any penalty still owed, one slot per seat.
        phone.set("pendingPenalty", new int[4]);
        // Byte 0 is no card, so no drawn card is forced.
        phone.set("forcedCard", (byte) 0);
        for (int player = 0; player < 4; player++) {
            phone.set("aiPlayers." + player + ".score", 0);
            // Every seat holds card(3, 1) = 75 + 2 = 77, so no hand is empty and the counts in the
            // tests start at 1.
            hand(player, card(3, 1));
        }
        // card(0, 5) is id 10, a colour-0 five; the matching tests are written against it.
        top(card(0, 5));
    }

    /** The id of a coloured card: colour 0..3, value 0..12. */
    static int card(int colour, int value) {
        // Within a colour the 0 has one id and each other value two ids in a row; this returns the
        // first of the pair. Example: card(2, 2) = 50 + 4 = 54, which CardTables maps to value (53
        // % 25 + 1) >> 1 = 2 and colour 53 / 25 = 2.
        return 25 * colour + (value == 0 ? 1 : 2 * value);
    }

    static void hand(int player, int... cards) throws Exception {
        byte[] data = (byte[]) phone.get("aiPlayers." + player + ".cards");
        // Zeroes the whole array first so cards from an earlier, longer hand do not stay beyond
        // the new count.
        Arrays.fill(data, (byte) 0);
        for (int i = 0; i < cards.length; i++) {
            data[i] = (byte) cards[i];
        }
        // hand(player) with no cards gives an empty hand, which is how the hand-over test makes a
        // winner.
        phone.set("aiPlayers." + player + ".cardCount", cards.length);
    }

    static int count(int player) throws Exception {
        return phone.num("aiPlayers." + player + ".cardCount");
    }

    static void top(int card) throws Exception {
        phone.set("serverTopCard", (byte) card);
        phone.call("setServerTopCard", (byte) card);
    }

    /** turnPlayer plays the card, choosing the colour for a wild. */
    static void play(int card, int colour) throws Exception {
        // Action 4 plays chosenCard; chosenColor is used for a wild, and a card that does not fit
        // turns the play into a pass (message 6).
        phone.set("action", 4);
        phone.set("chosenCard", (byte) card);
        phone.set("chosenColor", (byte) colour);
        phone.call("engineAction");
    }

    static int lastMessage() throws Exception {
        // Element 0 holds the latest message type; the game-over test also reads element 1 for the
        // leader.
        return phone.num("receiveBuffer.0");
    }

    @Test
    public void cardsFitByColourOrValueAndWildDrawFourOnlyWithoutTheColour() throws Exception {
        phone.call("setTopCard", (byte) card(0, 5));
        // canPlay checks the UI's hand in players, while canServerPlay below checks the engine's
        // hand in aiPlayers, the one hand() writes.
        byte[] mine = (byte[]) phone.get("players.0.cards");
        mine[0] = (byte) card(2, 2);
        mine[1] = (byte) card(0, 7);
        phone.set("players.0.cardCount", 2);
        assertEquals("same value", 1, canPlay(card(3, 5)));
        assertEquals("same colour", 1, canPlay(card(0, 7)));
        assertEquals(0, canPlay(card(2, 2)));
        assertEquals("a wild always fits", 1, canPlay(105));
        // The pile is colour 0 and card(0, 7) in hand is colour 0 too, so wild draw four (101) is
        // refused; once that card is replaced by 101 the hand holds no colour 0 and it fits.
        assertEquals("not while holding the colour", 0, canPlay(101));
        mine[1] = 101;
        assertEquals(1, canPlay(101));
        phone.set("forcedCard", (byte) card(3, 5));
        assertEquals("after a draw only the drawn card", 0, canPlay(105));
        assertEquals(1, canPlay(card(3, 5)));
        phone.set("forcedCard", (byte) 0);
        // Id 111 is wild draw four with colour (111 - 109) % 4 = 2 chosen, so a colour-2 nine
        // matches.
        phone.call("setTopCard", (byte) 111);
        assertEquals("the colour chosen for a wild", 1, canPlay(card(2, 9)));

        top(card(1, 3));
        // The same rules on the engine side with card(1, 3) = 31 on the pile: card(1, 8) in hand
        // blocks 101, card(2, 8) does not.
        hand(0, card(1, 8), 101);
        assertEquals(1, canServerPlay(card(1, 8)));
        assertEquals(1, canServerPlay(card(2, 3)));
        assertEquals(0, canServerPlay(card(2, 4)));
        assertEquals(0, canServerPlay(101));
        assertEquals(1, canServerPlay(105));
        hand(0, card(2, 8), 101);
        assertEquals(1, canServerPlay(101));
    }

    private static int canPlay(int card) throws Exception {
        return (Integer) phone.call("canPlay", (byte) card);
    }

    private static int canServerPlay(int card) throws Exception {
        return (Integer) phone.call("canServerPlay", (byte) 0, (byte) card);
    }

    @Test
    public void actionCardsActOnTheNextPlayerAndReverseTurnsTheOrder() throws Exception {
        // Each play leaves card(3, 3) in the hand so that no hand empties and ends the hand.
        hand(0, card(0, 12), card(3, 3));
        play(card(0, 12), 0);
        assertEquals(card(0, 12), phone.num("serverTopCard"));
        // The card goes on the pile at once, but its effect waits for engineTurn on the next
        // player.
        assertEquals(1, phone.num("turnPlayer"));
        phone.call("engineTurn");
        assertEquals("draw two", 8, lastMessage());
        // Player 1 had the one card from freshTable, plus two.
        assertEquals(3, count(1));
        assertEquals("and the turn is lost", 2, phone.num("turnPlayer"));

        hand(2, card(0, 10), card(3, 3));
        play(card(0, 10), 0);
        phone.call("engineTurn");
        assertEquals("skip", 7, lastMessage());
        assertEquals(1, count(3));
        // Player 3 is skipped with its count still 1, and the turn goes from 2 past 3 to 0.
        assertEquals(0, phone.num("turnPlayer"));

        hand(0, card(0, 11), card(3, 3));
        play(card(0, 11), 0);
        assertEquals(1, phone.num("reversed"));
        // After reverse, play runs backwards: from 0 the next seat is 3.
        assertEquals("reverse", 3, phone.num("turnPlayer"));

        hand(3, 101, card(3, 3));
        top(card(1, 4));
        play(101, 2);
        // 101 with colour 2 goes on the pile as 109 + 2 = 111.
        assertEquals("the chosen colour", 111, phone.num("serverTopCard"));
        assertEquals(2, phone.num("turnPlayer"));
        phone.call("engineTurn");
        assertEquals("wild draw four", 9, lastMessage());
        // Player 2 draws four, 1 + 4 = 5, and loses the turn to 1.
        assertEquals(5, count(2));
        assertEquals(1, phone.num("turnPlayer"));

        hand(1, 105, card(3, 3));
        play(105, 3);
        // 105 with colour 3 becomes 113 + 3 = 116.
        assertEquals(116, phone.num("serverTopCard"));
        assertEquals(0, phone.num("turnPlayer"));

        hand(0, card(2, 7), card(3, 3));
        play(card(2, 7), 0);
        // card(2, 7) matches neither colour 3 nor value 14 of id 116; both cards stay in the hand,
        // so this pass draws nothing.
        assertEquals("a card that does not fit is a pass", 6, lastMessage());
        assertEquals(2, count(0));
    }

    @Test
    public void aCaughtMissingLastCardCallCostsThePreviousPlayerTwoCards() throws Exception {
        // Action 13 by seat 2 challenges the previous seat, 1 while not reversed; turnPlayer moves
        // to 1 for the penalty and comes back to 2 after engineTurn.
        phone.set("turnPlayer", 2);
        phone.set("action", 13);
        phone.call("engineAction");
        assertEquals(1, phone.num("turnPlayer"));
        phone.call("engineTurn");
        assertEquals(13, lastMessage());
        assertEquals(3, count(1));
        assertEquals("the catcher still plays", 2, phone.num("turnPlayer"));
    }

    @Test
    public void handOverScoresTheOtherHandsForTheWinner() throws Exception {
        hand(0, card(0, 5), 105);
        hand(1, card(0, 10));
        hand(2);
        // Seat 2 wins with an empty hand; the others hold 5 + 50 = 55, 20 and 9 points by
        // valuePoints, 84 in all.
        hand(3, card(3, 9));
        phone.set("aiPlayers.2.score", 30);
        assertTrue((Boolean) phone.call("checkHandOver"));
        assertEquals(10, lastMessage());
        assertEquals(55 + 20 + 9, phone.num("aiPlayers.2.handPoints"));
        assertEquals(30 + 84, phone.num("aiPlayers.2.score"));
        assertEquals(0, phone.num("aiPlayers.0.handPoints"));

        hand(2);
        // A pendingPenalty entry of 3 on seat 3 is still dealt: its count goes from 1 to 5, four
        // cards, before the hand is scored.
        phone.set("pendingPenalty", new int[]{0, 0, 0, 3});
        phone.call("checkHandOver");
        assertEquals("a draw four still owed is dealt first", 5, count(3));
        hand(2, card(1, 1));
        assertFalse((Boolean) phone.call("checkHandOver"));
    }

    @Test
    public void gameEndsWhenTheLeaderReachesTheWinPoints() throws Exception {
        int target = phone.num("pointsTarget");
        // One point short of pointsTarget does not end the game; target + 10 does, with message 11
        // and seat 2 as the leader.
        phone.set("aiPlayers.1.score", target - 1);
        assertFalse((Boolean) phone.call("checkGameOver"));
        phone.set("aiPlayers.2.score", target + 10);
        assertTrue((Boolean) phone.call("checkGameOver"));
        assertEquals(11, lastMessage());
        assertEquals("the leader", 2, phone.num("receiveBuffer.1"));
        assertEquals("a new game follows", 1, phone.num("enginePhase"));
    }

    @Test
    public void anEmptyDeckIsRebuiltFromTheCardsOutOfPlay() throws Exception {
        byte[] deck = ((byte[]) phone.get("deck")).clone();
        Arrays.sort(deck);
        // Ids 1..108 each appear once; the chosen-colour ids 109..116 are never in the deck.
        for (int i = 0; i < 108; i++) {
            assertEquals("a new deck holds the 108 cards", i + 1, deck[i]);
        }
        for (int player = 0; player < 4; player++) {
            hand(player, 5 * player + 1, 5 * player + 2, 5 * player + 3, 5 * player + 4, 5 * player + 5);
        }
        top(21);
        // deckPos 108 is past the last card, so dealCard must rebuild. Seats hold ids 1..20 and 21
        // is on the pile, 21 cards in play, leaving 108 - 21 = 87; the asserted deckPos of 22 is
        // 21 + 1 after one deal.
        phone.set("deckPos", 108);
        int card = (Byte) phone.call("dealCard");
        assertTrue("a card out of play", card > 21);
        assertEquals(22, phone.num("deckPos"));

        int[] all = new int[107];
        for (int i = 0; i < 107; i++) {
            all[i] = i + 1;
        }
        // 107 cards in one hand and id 108 on the pile leave nothing out of play, so dealCard
        // returns 0, no card.
        hand(0, all);
        top(108);
        phone.set("deckPos", 108);
        assertEquals("no card left to draw", 0, (byte) (Byte) phone.call("dealCard"));
        assertEquals("only passing is left", 6, phone.call("drawActionType"));
    }

    @Test
    public void aSavedGameLoadsBackTheSameTable() throws Exception {
        hand(2, card(1, 4), 101, card(3, 12));
        phone.set("aiPlayers.3.score", 40);
        phone.set("turnPlayer", 3);
        phone.set("reversed", 1);
        phone.set("pendingPenalty", new int[]{0, 0, 3, 0});
        phone.set("deckPos", 40);
        byte[] deck = ((byte[]) phone.get("deck")).clone();
        assertTrue((Boolean) phone.call("saveGame"));
        // freshTable reshuffles and resets the fields, so the checks below can only pass through
        // loadGame; deckPos 0 also differs from the saved 40.
        freshTable();
        phone.set("deckPos", 0);
        assertTrue((Boolean) phone.call("loadGame"));
        assertEquals(3, count(2));
        assertEquals(101, phone.num("aiPlayers.2.cards.1"));
        assertEquals(40, phone.num("aiPlayers.3.score"));
        assertEquals(3, phone.num("turnPlayer"));
        assertEquals(1, phone.num("reversed"));
        assertEquals(3, phone.num("pendingPenalty.2"));
        assertEquals(40, phone.num("deckPos"));
        assertEquals(card(0, 5), phone.num("serverTopCard"));
        assertArrayEquals(deck, (byte[]) phone.get("deck"));
    }

    @Test
    public void computerPlaysByItsOrderOfChoice() throws Exception {
        hand(0, card(1, 1), card(1, 2), card(1, 3));
        hand(3, card(1, 1), card(1, 2), card(1, 3));
        hand(1, card(0, 9), card(0, 12), card(3, 5));
        hand(2, card(1, 1), card(1, 2));
        // With card(0, 5) on the pile and play not reversed, seat 2 comes after seat 1 and holds
        // two cards, so seat 1 picks its draw two, card(0, 12).
        phone.call("chooseAiCard", 1);
        assertEquals("hurt a next player low on cards", card(0, 12), phone.num("chosenCard"));

        hand(2, card(1, 1), card(1, 2), card(1, 3));
        hand(1, card(0, 9), card(0, 3), card(3, 5));
        phone.call("chooseAiCard", 1);
        // With seat 2 back at three cards, the higher colour-0 card, the nine, is picked over the
        // three and over card(3, 5).
        assertEquals("the highest card of the top colour", card(0, 9), phone.num("chosenCard"));

        hand(1, card(3, 5), card(3, 1), card(3, 2), card(2, 8));
        phone.call("chooseAiCard", 1);
        // Colour 3 is held three times, so the colour-3 five, which matches the pile's value, is
        // picked.
        assertEquals("the same value in a colour held more than twice", card(3, 5), phone.num("chosenCard"));

        hand(1, card(2, 8), card(2, 3), 105);
        phone.call("chooseAiCard", 1);
        // Neither colour-2 card matches colour 0 or value 5, so the wild goes, and colour 2, held
        // twice, becomes its colour.
        assertEquals("any card that fits", 105, phone.num("chosenCard"));
        assertEquals("the wild takes the colour held most", 2, phone.num("chosenColor"));
    }
}

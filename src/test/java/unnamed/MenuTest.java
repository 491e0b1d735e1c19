/*
 * Walks the menus with key presses through Phone and checks the screen number, the cursor row and
 * the stored values after each step. Several tests end with Phone.restart, which starts the game
 * again on the same record stores, to show that OK stores a choice and back discards it. Screen 5
 * is the main menu, as Phone checks after login. The other screen numbers are learned here from
 * the key path that reaches each one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 6, 7, 11, 13, 14, 15 and 16: the menus. */
public class MenuTest {
    @Test
    public void mainMenuOpensEachScreenAndExitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start("main");
        phone.toMainMenuAsGuest();
        // Screens opened by main-menu rows 0 to 4: the play menu, stats, settings, help and about.
        int[] screens = {15, 8, 9, 7, 10};
        for (int row = 0; row < screens.length; row++) {
            // The cursor is on row 0 at the start of each pass, because the loop further down
            // walks it back up.
            for (int i = 0; i < row; i++) {
                phone.press(DOWN);
            }
            phone.press(FIRE);
            assertEquals(screens[row], phone.num("currentScreen"));
            phone.press(SOFT_RIGHT);
            assertEquals(5, phone.num("currentScreen"));
            // Back returns the main menu to the row that was left, so the up presses in the loop
            // restore row 0.
            assertEquals("the menu comes back on the row that opened it", row, phone.num("optionMenu.selectedRow"));
            for (int i = 0; i < row; i++) {
                phone.press(UP);
            }
        }
        // Soft right on the main menu asks whether to exit, and a second soft right answers no.
        phone.press(SOFT_RIGHT);
        assertEquals("EXIT GAME", phone.get("dialogTitle"));
        phone.press(SOFT_RIGHT);
        assertFalse(phone.is("dialogShown"));
        // Up from the top row reaches the row that opens the same exit dialog, and soft left then
        // says yes.
        phone.press(UP, FIRE);
        assertTrue(phone.is("dialogShown"));
        phone.press(SOFT_LEFT);
        assertTrue(phone.is("stopped"));
        // After destroy, the emulator's current MIDlet is no longer this game.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void playMenuGreysOutResumeForAGuest() throws Exception {
        Phone phone = Phone.start("playMenu");
        phone.toMainMenuAsGuest();
        phone.press(FIRE);
        assertEquals(15, phone.num("currentScreen"));
        // Row 1, Resume Game, is disabled while playing as a guest.
        assertFalse(phone.is("optionMenu.rowEnabled.1"));
        phone.press(DOWN);
        assertEquals("the cursor skips Resume Game", 2, phone.num("optionMenu.selectedRow"));
        phone.press(FIRE);
        // Row 2 opens screen 13; back, then down to row 3 and fire, open the win-points screen 16.
        assertEquals(13, phone.num("currentScreen"));
        phone.press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(16, phone.num("currentScreen"));
    }

    @Test
    public void winPointsStepOkStoresBackRestores() throws Exception {
        Phone phone = Phone.start("points");
        phone.toMainMenuAsGuest();
        // Up from row 0 of the play menu wraps to its last row, which opens screen 16.
        phone.press(FIRE, UP, FIRE);
        assertEquals(16, phone.num("currentScreen"));
        phone.press(RIGHT);
        // The target starts at 500, as back later restores, and one step right gives 750.
        assertEquals(750, phone.num("pointsTarget"));
        phone.press(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals("stops at the lowest", 100, phone.num("pointsTarget"));
        // Back leaves without storing, so the target returns to the 500 it had on entry.
        phone.press(SOFT_RIGHT);
        assertEquals(15, phone.num("currentScreen"));
        assertEquals(500, phone.num("pointsTarget"));
        phone.press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("stops at the highest", 5000, phone.num("pointsTarget"));
        // One left from 5000 gives 2500, which OK stores and the restart reads back.
        phone.press(LEFT, SOFT_LEFT);
        Phone again = phone.restart();
        assertEquals(2500, again.num("pointsTarget"));
    }

    @Test
    public void statsResetClearsAndStoresThem() throws Exception {
        Phone phone = Phone.start("stats");
        phone.toMainMenuAsUser();
        // The stats are written straight into the fields, so the stats screen shows them from
        // memory.
        phone.set("gamesPlayed", 4);
        phone.set("totalScore", 120);
        phone.press(DOWN, FIRE);
        assertEquals(8, phone.num("currentScreen"));
        assertEquals(4, phone.num("gamesPlayed"));
        phone.press(SOFT_LEFT);
        assertEquals("RESET SCORES", phone.get("dialogTitle"));
        // Soft right answers no to the reset question.
        phone.press(SOFT_RIGHT);
        assertEquals("NO keeps them", 4, phone.num("gamesPlayed"));
        // Soft left opens the reset question again and soft left answers yes.
        phone.press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(0, phone.num("gamesPlayed"));
        assertEquals(0, phone.num("totalScore"));
        // gamesWon is stored as 3; the second reset from the still-open stats screen must store
        // the zeros, since the restart reads 0.
        phone.set("gamesWon", 3);
        phone.call("savePlayer");
        phone.press(SOFT_LEFT, SOFT_LEFT);
        Phone again = phone.restart();
        assertEquals(0, again.num("gamesWon"));
    }

    @Test
    public void guestStatsStayInMemory() throws Exception {
        Phone phone = Phone.start("guestStats");
        phone.toMainMenuAsGuest();
        phone.set("handsWon", 2);
        phone.press(DOWN, FIRE);
        // Opening stats as a guest clears the value set in memory just before.
        assertEquals("a guest's stats start from nothing", 0, phone.num("handsWon"));
        phone.set("handsWon", 2);
        // savePlayer reports false when nothing was stored.
        assertFalse("nothing is stored for a guest", (Boolean) phone.call("savePlayer"));
    }

    @Test
    public void settingsApplyAtOnceOkStoresBackRestores() throws Exception {
        Phone phone = Phone.start("settings");
        phone.toMainMenuAsUser();
        phone.press(DOWN, DOWN, FIRE);
        assertEquals(9, phone.num("currentScreen"));
        // Row 3's second choice is built from the logged-in user's name.
        assertEquals("Always Adgjmp", phone.get("optionMenu.items.3.1"));
        assertFalse("the emulator cannot vibrate", phone.is("optionMenu.rowEnabled.1"));
        // A change applies as soon as it is made: volume is 1 before any OK.
        phone.press(RIGHT);
        assertEquals(1, phone.statik("BaseCanvas", "volume"));
        phone.press(DOWN, RIGHT);
        // Down skips the disabled vibration row, and right there sets animation level 1.
        assertEquals("the cursor skips vibration", 2, phone.num("optionMenu.selectedRow"));
        assertEquals(1, phone.num("animationLevel"));
        // Back undoes both changes that were applied at once.
        phone.press(SOFT_RIGHT);
        assertEquals(5, phone.num("currentScreen"));
        assertEquals(0, phone.statik("BaseCanvas", "volume"));
        assertEquals(0, phone.num("animationLevel"));
        // Reopens settings, sets volume, moves down past vibration to row 3, chooses asking at
        // each start, and OK stores it.
        phone.press(FIRE, RIGHT, DOWN, DOWN, RIGHT, SOFT_LEFT);
        assertEquals("play as: ask each time", 2, phone.num("playAsChoice"));
        // Three downs from row 0 reach row 4, because row 1 is skipped, and fire opens the avatar
        // screen 23.
        phone.press(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(23, phone.num("currentScreen"));
        // Left changes the avatar and soft left returns to settings with avatar 10 for player 0.
        phone.press(LEFT, SOFT_LEFT);
        assertEquals(9, phone.num("currentScreen"));
        assertEquals(10, phone.num("playerAvatars.0"));
        Phone again = phone.restart();
        // The stored answer to ask each time sends the next start to login, screen 2.
        assertEquals("asks at login", 2, again.num("currentScreen"));
        assertEquals(1, again.statik("BaseCanvas", "volume"));
        assertEquals(10, again.num("playerAvatars.0"));
    }

    @Test
    public void helpTopicsOpenAScrollingText() throws Exception {
        Phone phone = Phone.start("help");
        phone.toMainMenuAsGuest();
        phone.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, phone.num("currentScreen"));
        // Down and fire open help topic 1 in screen 11, whose dialog holds that topic's text.
        phone.press(DOWN, FIRE);
        assertEquals(11, phone.num("currentScreen"));
        assertEquals(((String[]) phone.statik("MenuText", "helpTexts"))[1], phone.get("dialog.text"));
        phone.press(SOFT_RIGHT);
        assertEquals("back on the topic", 1, phone.num("optionMenu.selectedRow"));
        // Up to topic 0 and fire open it, and two downs scroll two lines; one up scrolls back one.
        phone.press(UP, FIRE, DOWN, DOWN);
        assertEquals(2, phone.num("dialog.topLine"));
        phone.press(UP);
        assertEquals(1, phone.num("dialog.topLine"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone phone = Phone.start("about");
        phone.toMainMenuAsGuest();
        phone.press(UP, UP, FIRE);
        assertEquals(10, phone.num("currentScreen"));
        // The version text is compared whole.
        assertEquals("v 1.0.0", phone.get("versionText"));
        phone.press(SOFT_LEFT);
        assertEquals(5, phone.num("currentScreen"));
    }
}

/*
 * Checks the first steps of a start in the order a new phone meets them: the splash and its
 * loading, the sound question, login, entering a new user and the play-as question. Each test
 * begins on a fresh store, and the tests that restart show which answers are stored and which
 * screen a stored answer leads to at the next start. The screens follow that flow as numbers: 0
 * splash, 1 sound question, 2 login, 3 name entry, 4 play-as question, 5 main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;

import org.junit.Test;

/** Jobs 1 to 5: the start, the sound question, login, a new user and the play-as question. */
public class StartTest {
    @Test
    public void splashLoadsThenAsksForSoundAfterThreeSeconds() throws Exception {
        Phone phone = Phone.start("splash");
        assertEquals(0, phone.num("currentScreen"));
        // The clock starts after the first check, so more than 2 s before screen 1 shows that the
        // splash held on without a key.
        long start = System.currentTimeMillis();
        Phone.waitFor("sound question", () -> phone.num("currentScreen") == 1);
        assertTrue(System.currentTimeMillis() - start > 2000);
        // When the sound question shows, the static load progress equals the instance's step
        // count, so loading has finished.
        assertEquals(phone.num("loadSteps"), (int) (Integer) phone.statik("GameScreen", "loadProgress"));
        assertNotNull(phone.get("fonts.3"));
        assertNotNull(phone.get("defaultAvatar"));
        assertTrue((Boolean) phone.statik("BaseCanvas", "soundsLoaded"));
    }

    @Test
    public void aKeyEndsTheSplashOnceLoaded() throws Exception {
        Phone phone = Phone.start("splashKey");
        phone.press(FIRE);
        // A key during loading does not leave the splash at once.
        assertEquals("a key while loading only marks the splash to end", 0, phone.num("currentScreen"));
        Phone.waitFor("sound question", () -> phone.num("currentScreen") == 1);
        // Both flags set before the timer would have run out show that the key ended the splash.
        assertTrue("ended before the 3 s timer", phone.is("loadingDone") && phone.is("splashDone"));
    }

    @Test
    public void soundAnswerIsStored() throws Exception {
        Phone phone = Phone.start("sound");
        phone.skipSplash();
        // Soft left answers yes to sound, which sets volume 1 and moves on to login.
        phone.press(SOFT_LEFT);
        assertEquals(2, phone.num("currentScreen"));
        assertEquals(1, phone.statik("BaseCanvas", "volume"));
        Phone again = phone.restart();
        assertEquals("stored options skip the question", 2, again.num("currentScreen"));
        assertEquals(1, again.statik("BaseCanvas", "volume"));
    }

    @Test
    public void loginOffersEnterIdOrGuest() throws Exception {
        Phone phone = Phone.start("login");
        phone.skipSplash();
        // Soft right answers no to sound; the login menu's first row is Enter ID.
        phone.press(SOFT_RIGHT);
        assertEquals("Enter ID", phone.get("optionMenu.items.0.0"));
        phone.press(SOFT_LEFT);
        assertEquals(3, phone.num("currentScreen"));
        // Back from name entry returns to login.
        phone.press(SOFT_RIGHT);
        assertEquals(2, phone.num("currentScreen"));
        // Down to the guest row and soft left confirms, which leads to the play-as question on
        // screen 4.
        phone.press(DOWN, SOFT_LEFT);
        assertEquals(4, phone.num("currentScreen"));
        assertTrue(phone.is("guestMode"));
        assertEquals("Guest", phone.get("playerNames.0"));
    }

    @Test
    public void newUserIsStoredAndShortNamesAreRefused() throws Exception {
        Phone phone = Phone.start("user");
        phone.skipSplash();
        // Only two letters and then OK bring up an error dialog.
        phone.press(SOFT_RIGHT, SOFT_LEFT, '2', '3', SOFT_LEFT);
        assertTrue(phone.is("dialogShown"));
        assertEquals("ERROR!", phone.get("dialogTitle"));
        phone.press(FIRE);
        assertFalse("a key closes the error", phone.is("dialogShown"));
        phone.press(SOFT_LEFT);
        // The second refusal is left to close by itself.
        Phone.waitFor("the error to close by itself", () -> !phone.is("dialogShown"));
        // Typing goes on from the two kept letters to Adgjmp; down and right pick avatar 12 before
        // OK.
        phone.press('4', '5', '6', '7', DOWN, RIGHT, SOFT_LEFT);
        assertEquals(4, phone.num("currentScreen"));
        Phone again = phone.restart();
        assertEquals(2, again.num("currentScreen"));
        // The login's first row now offers to play as the stored user.
        assertEquals("Play As Adgjmp", again.get("optionMenu.items.0.0"));
        assertEquals(12, again.num("playerAvatars.0"));
    }

    @Test
    public void playAsAnswerDecidesTheNextStart() throws Exception {
        Phone phone = Phone.start("always");
        phone.toMainMenuAsUser();
        Phone again = phone.restart();
        assertEquals("YES goes straight to the main menu", 5, again.num("currentScreen"));
        assertFalse(again.is("guestMode"));

        phone = Phone.start("ask");
        phone.skipSplash();
        // The same user as in toMainMenuAsUser, but the last soft right answers no to the play-as
        // question.
        phone.press(SOFT_RIGHT, SOFT_LEFT, '2', '3', '4', '5', '6', '7', SOFT_LEFT, SOFT_RIGHT);
        assertEquals(5, phone.num("currentScreen"));
        again = phone.restart();
        assertEquals("NO asks at login", 2, again.num("currentScreen"));
    }
}

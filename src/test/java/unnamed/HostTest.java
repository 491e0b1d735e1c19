/*
 * Drives the game through Phone, which starts it in MicroEmulator and reaches its fields by
 * reflection, to check sound, vibration, the host's pause, resume and destroy calls, key handling
 * during a concurrent redraw, and what the record stores keep across a restart. Each test starts
 * its own phone on a fresh store name, and a new start stops the phone before it. The only state
 * the tests share is the static vibration counter, which the vibration test zeroes before
 * counting. Anything that depends on the game's own threads is polled with Phone.waitFor instead
 * of being asserted at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.UP;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

/** Jobs 17, 18 and 19: sound and vibration, the host's pause, resume and end, what is stored. */
public class HostTest {
    /** A phone that can vibrate, which the emulator's own device cannot. */
    public static class VibratingDevice extends J2SEDevice {
        /**
         * Static because the emulator builds the device itself from the class name given after
         * --device, so the test can reach the count only through the class; it keeps its value
         * from phone to phone until it is reset.
         */
        static final AtomicInteger vibrations = new AtomicInteger();

        public boolean vibrate(int duration) {
            // Only a positive duration is counted, so a zero-length call does not pass for a
            // vibration.
            if (duration > 0) {
                vibrations.incrementAndGet();
            }
            // Answering true tells the caller that this phone vibrates; the vibration test expects
            // the settings to offer the vibration row on this device.
            return true;
        }
    }

    @Test
    public void soundOnPlaysThroughTheNokiaSoundAndSoundOffPlaysNothing() throws Exception {
        Phone phone = Phone.start("soundOn");
        phone.skipSplash();
        // Soft left answers yes to sound, soft left picks Enter ID, keys 2 to 7 type the name, and
        // soft left confirms it.
        phone.press(SOFT_LEFT, SOFT_LEFT, '2', '3', '4', '5', '6', '7', SOFT_LEFT);
        // Sound 11 reaching gain 55 is taken as the confirmation having played; the value is
        // polled because playback runs on the sound thread.
        Phone.waitFor("the confirm sound", () -> phone.num("soundPlayer.sounds.11.gain") == 55);
        // Sound 10 holds the sound thread in its playback until sound 12 has been asked for.
        CountDownLatch playing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The listener interface must come from the loader that loaded the game, or the proxy
        // would not be of the type setSoundListener takes.
        ClassLoader loader = phone.game.getClass().getClassLoader();
        Class<?> listener = Class.forName("com.nokia.mid.sound.SoundListener", true, loader);
        // The proxy handles any call made on it, whatever the method, by signalling that the
        // callback was reached and then blocking for up to 10 s until it is released.
        Phone.invoke(phone.get("soundPlayer.sounds.10"), "setSoundListener", Proxy.newProxyInstance(loader, new Class<?>[]{listener}, (proxy, method, args) -> {
            playing.countDown();
            release.await(10, TimeUnit.SECONDS);
            return null;
        }));
        phone.call("queueSound", 10, 1);
        // Sound 12 is queued only once the sound thread is inside sound 10's callback, so the
        // request truly arrives during another sound's playback.
        assertTrue(playing.await(10, TimeUnit.SECONDS));
        phone.call("queueSound", 12, 1);
        // Releasing the callback only after queuing means the thread must pick up sound 12 once
        // sound 10 ends; a lost request would make the next wait time out.
        release.countDown();
        Phone.waitFor("the sound asked for during another", () -> phone.num("soundPlayer.sounds.12.gain") == 55);

        Phone silent = Phone.start("soundOff");
        silent.skipSplash();
        // Soft right answers no to sound; the rest types the same new user, ending on screen 4.
        silent.press(Phone.SOFT_RIGHT, SOFT_LEFT, '2', '3', '4', '5', '6', '7', SOFT_LEFT);
        assertEquals(4, silent.num("currentScreen"));
        // Gives any sound the confirmation might have queued time to play before the loop checks
        // that sounds 0 to 15 all still have gain 0.
        Thread.sleep(300);
        for (int sound = 0; sound < 16; sound++) {
            assertEquals(0, silent.num("soundPlayer.sounds." + sound + ".gain"));
        }
    }

    @Test
    public void ownTurnVibratesWhenVibrationIsOn() throws Exception {
        // The device option replaces the default resizable screen, and Phone.launch clears the
        // emulator's remembered device so that this class is used.
        Phone phone = Phone.start("vibrate", "--device", VibratingDevice.class.getName());
        phone.toMainMenuAsGuest();
        // Two downs and fire open settings from the main menu, where row 1 is the vibration row.
        phone.press(DOWN, DOWN, FIRE);
        assertTrue("a phone that vibrates offers the row", phone.is("optionMenu.rowEnabled.1"));
        // Down to the vibration row, right switches it on, and soft left stores the settings and
        // leaves.
        phone.press(DOWN, RIGHT, SOFT_LEFT);
        assertTrue(phone.is("vibrationOn"));
        // Zeroed after setup so that only vibrations caused by the game from here on count.
        VibratingDevice.vibrations.set(0);
        // The main menu comes back on the settings row, so two ups return the cursor to row 0
        // before newGame.
        phone.press(UP, UP);
        phone.newGame();
        Phone.waitFor("a vibration", () -> VibratingDevice.vibrations.get() > 0);
    }

    @Test
    public void hostPausesResumesAndEndsTheGame() throws Exception {
        Phone phone = Phone.start("pause");
        phone.toMainMenuAsGuest();
        phone.access().pauseApp();
        assertTrue(phone.is("timersPaused"));
        int ticks = phone.num("menuTimeout");
        Thread.sleep(1500);
        // menuTimeout counts down on the timer thread while the main menu shows, so an unchanged
        // value after 1.5 s shows the timers are held.
        assertEquals("the menu timer stands still", ticks, phone.num("menuTimeout"));
        Graphics graphics = (Graphics) phone.get("graphics");
        graphics.setColor(0);
        // Blackens the screen through the game's own Graphics so the pixel check after startApp
        // can tell whether the screen was redrawn.
        graphics.fillRect(0, 0, 176, 200);
        phone.access().startApp();
        assertFalse(phone.is("timersPaused"));
        int[] pixel = new int[1];
        ((Image) phone.get("offscreenBuffer")).getRGB(pixel, 0, 1, 10, 100, 1, 1);
        // A pixel at (10, 100) that is no longer opaque black shows that startApp repainted the
        // screen before it returned.
        assertNotEquals("redrawn", 0xff000000, pixel[0]);
        Phone.waitFor("the menu timer", () -> phone.num("menuTimeout") < ticks);
        // The host resumes while the timer loop is on its way to its wait for the paused timers.
        Object timerLock = phone.get("timerLock");
        Thread timers = (Thread) phone.get("workerThread");
        // While the test holds timerLock the timer loop cannot get into its wait, so both the
        // pause and the resume happen before the loop can act on the pause.
        synchronized (timerLock) {
            phone.access().pauseApp();
            // BLOCKED means the worker is stuck trying to enter a block synchronized on a monitor,
            // here the timerLock the test holds.
            Phone.waitFor("the timer loop at its wait", () -> timers.getState() == Thread.State.BLOCKED);
            phone.access().startApp();
        }
        int left = phone.num("menuTimeout");
        // If the loop went on to wait for a pause that the resume had already lifted, the
        // countdown would stop and this wait would time out.
        Phone.waitFor("the menu timer after a quick resume", () -> phone.num("menuTimeout") < left);
        phone.access().destroyApp(true);
        assertTrue(phone.is("stopped"));
    }

    @Test
    public void keysGetThroughWhileAnotherThreadRedraws() throws Exception {
        Phone phone = Phone.start("redraw");
        phone.toMainMenuAsGuest();
        // An array so that the lambda can read a flag the test thread sets.
        boolean[] done = {false};
        // Calls refresh in a tight loop so that a redraw is almost always running while the keys
        // arrive.
        Thread engine = new Thread(() -> {
            try {
                while (!done[0]) {
                    phone.call("refresh");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        engine.start();
        try {
            // Alternating down and up moves the menu cursor back and forth; press waits for each
            // batch of keys, so a deadlock between key handling and redrawing makes it fail after
            // 10 s.
            for (int i = 0; i < 200; i++) {
                phone.press(i % 2 == 0 ? DOWN : UP);
            }
        } finally {
            // Set in finally so the redraw thread stops even when a press fails.
            done[0] = true;
        }
        // The bounded join keeps a stuck redraw from hanging the test, and a thread still alive
        // afterwards fails it.
        engine.join(10000);
        assertFalse(engine.isAlive());
    }

    @Test
    public void optionsPlayerStatsAndSavedGameSurviveARestart() throws Exception {
        Phone phone = Phone.start("restart");
        phone.toMainMenuAsUser();
        // In settings, right sets volume 1, down and right set animation level 1 (skipping the
        // vibration row), and soft left stores both.
        phone.press(DOWN, DOWN, FIRE, RIGHT, DOWN, RIGHT, SOFT_LEFT);
        phone.set("gamesWon", 2);
        phone.call("savePlayer");
        phone.call("saveGame");
        // restart stops the game and starts it again on the same record stores, past the splash.
        Phone again = phone.restart();
        // Screen 5 straight after the splash shows that the stored play-as answer skipped the
        // login.
        assertEquals(5, again.num("currentScreen"));
        assertEquals(1, again.statik("BaseCanvas", "volume"));
        assertEquals(1, again.num("animationLevel"));
        assertEquals("Adgjmp", again.get("playerNames.0"));
        assertEquals(2, again.num("gamesWon"));
        assertTrue((Boolean) again.call("hasSavedGame"));
    }
}

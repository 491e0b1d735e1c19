/*
 * Provides a full-screen game canvas base that turns device key codes into the game's own key
 * codes and owns the game's sound and vibration. loadSounds creates a SoundPlayer and fills it
 * once; sounds are then played or stopped by index. Vibration goes through the Display of the
 * midlet field, so that field has to be set before vibrate or cancelVibrate is called. The static
 * volume, vibrateMillis and soundsLoaded values are shared by every canvas, and SoundPlayer reads
 * volume when it sets gain.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends GameCanvas {
    public MIDlet midlet;
    public static int vibrateMillis;
    public static int volume;
    public static boolean soundsLoaded;
    public boolean vibrationOn;
    private SoundPlayer soundPlayer;
    public static final String[] SOUND_FILES;

    public BaseCanvas() {
        super(false);
        vibrationOn = false;
        setFullScreenMode(true);
    }

    /**
     * Reports a fixed height of 208 pixels whatever the real screen size, so layout code using
     * getHeight sees the same value on every device.
     */
    public final int getHeight() {
        return 208;
    }

    /**
     * Number keys 0-9 map to 32-41, so subtracting 32 gives the digit, as TextInput does; star and
     * pound become 30 and 31. Any other key is then tried as a game action, giving -23 up, -20
     * down, -21 left, -22 right and -24 fire; anything left over is returned unchanged.
     */
    public final int mapKey(int key) {
        switch (key) {
            case -6:
                return -1;
            case -7:
                return -2;
            case -8:
                return -3;
            case KEY_POUND:
                return 31;
            case KEY_STAR:
                return 30;
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 33;
            case KEY_NUM2:
                return 34;
            case KEY_NUM3:
                return 35;
            case KEY_NUM4:
                return 36;
            case KEY_NUM5:
                return 37;
            case KEY_NUM6:
                return 38;
            case KEY_NUM7:
                return 39;
            case KEY_NUM8:
                return 40;
            case KEY_NUM9:
                return 41;
        }
        switch (getGameAction(key)) {
            case UP:
                return -23;
            case LEFT:
                return -21;
            case RIGHT:
                return -22;
            case DOWN:
                return -20;
            case FIRE:
                return -24;
        }
        return key;
    }

    public static void drawRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    /**
     * Requires loadSounds to have run with a non-null array first, since soundPlayer is only
     * created there.
     */
    public final void playSound(int sound, int settings) {
        soundPlayer.play(sound, settings);
    }

    public final void stopSounds() {
        soundPlayer.stopAll();
    }

    public final boolean vibrate() {
        // A vibrateMillis of zero or less turns vibration off, and no call reaches the Display.
        if (vibrateMillis <= 0) {
            return false;
        }
        return Display.getDisplay(midlet).vibrate(vibrateMillis);
    }

    public final boolean cancelVibrate() {
        if (vibrateMillis <= 0) {
            return false;
        }
        // A duration of zero stops any vibration in progress.
        return Display.getDisplay(midlet).vibrate(0);
    }

    public final void loadSounds(String[] sounds) {
        if (sounds == null) {
            return;
        }
        soundPlayer = new SoundPlayer(sounds.length);
        // Every resource is read into this one shared buffer by a single read call, then copied
        // into an array of exactly bytesRead bytes, so each stored sound has its own data.
        byte[] buffer = new byte[10000];
        int bytesRead = -1;
        try {
            for (int i = 0; i < sounds.length; ++i) {
                InputStream is = getClass().getResourceAsStream(sounds[i]);
                try {
                    bytesRead = is.read(buffer);
                } finally {
                    is.close();
                }
                byte[] newBytes = new byte[bytesRead];
                System.arraycopy(buffer, 0, newBytes, 0, bytesRead);
                soundPlayer.addSound(newBytes);
                // Progress rises by one per loaded sound, so a full load adds sounds.length.
                GameScreen.loadProgress++;
            }
            soundsLoaded = true;
        } catch (Exception e) {
            soundsLoaded = false;
            return;
        }
    }

    static {
        // If this array is handed to loadSounds, each file's position becomes the index later
        // passed to playSound.
        SOUND_FILES = new String[]{"/sounds/win_hand.amr",
            "/sounds/lose_hand.amr", "/sounds/card_played.amr",
            "/sounds/card_drawn.amr", "/sounds/pass.amr",
            "/sounds/penalty_skip.amr", "/sounds/penalty_drawcard.amr",
            "/sounds/yourturn.amr", "/sounds/challenge.amr",
            "/sounds/error.amr", "/sounds/menu_item_change.amr",
            "/sounds/menu_item_select.amr", "/sounds/press_uno.amr",
            "/sounds/reverse.amr", "/sounds/timer_over.amr",
            "/sounds/change_suit.amr"};
        vibrateMillis = 500;
        // Volume 0 still plays, at gain 5 in SoundPlayer.play.
        volume = 0;
        soundsLoaded = true;
    }
}

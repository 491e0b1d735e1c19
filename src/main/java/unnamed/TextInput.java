/*
 * Implements a single-line text field filled by multi-tap on the number keys, using the key codes
 * BaseCanvas.mapKey produces. handleKey edits text and handles confirm, back and delete keys.
 * After an editing key it restarts a one-second Timer whose ClearTask ends the current multi-tap
 * cycle, so pressing the same key then starts a new character. paint draws the box, the text
 * clipped to textWidth, and a cursor after the text while focused. minLength gates confirming and
 * maxLength gates adding characters.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class TextInput extends GameRegistry {
    public BitmapFont font;
    public WrappedText layout;
    public String text;
    public int borderColor;
    public int backgroundColor;
    public int textColor;
    public int cursorColor;
    public int textX;
    public int textY;
    public int textWidth;
    public int padding;
    // 1: each key enters its last character only; 2: letters after the first are lower case
    public int mode;
    public int minLength;
    public int maxLength;
    public boolean showCursorWhenActive;
    public boolean autoCommit;
    /**
     * -99 means no multi-tap cycle is open; otherwise it holds the digit of the key being cycled.
     */
    public int lastKey;
    public int multiTapIndex;
    public Timer timer;
    public ClearTask resetTask;
    public int clickSound;
    // multi-tap characters of the number keys 0-9
    public static final char[][] KEY_CHARS;

    public TextInput(int mode, int minLength, int maxLength, BitmapFont font, WrappedText layout, int x, int y, int width, int height) {
        super(x, y, width, height);
        padding = 4;
        showCursorWhenActive = true;
        autoCommit = true;
        text = "";
        this.font = font;
        this.layout = layout;
        borderColor = 0;
        backgroundColor = 0xffffff;
        textColor = 0xff000000;
        cursorColor = 0xff666666;
        textX = this.x + padding;
        textWidth = this.width - padding;
        // Centers the font vertically: a 20-pixel box with a 10-pixel font puts the text 5 pixels
        // below y.
        textY = this.y + (this.height >> 1) - (this.font.height >> 1);
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.mode = mode;
        lastKey = -99;
        timer = new Timer();
        resetTask = new ClearTask(this);
        clickSound = -1;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
        font.color = textColor;
        if (text.length() > 0) {
            layout.drawTextClipped(g, font, text, textX, textY, 0, textWidth);
        }
        if (showCursorWhenActive) {
            int curX = textX;
            if (lastKey == -99 && text.length() != maxLength) {
                // The cursor goes just after the measured text and is drawn only while focused and
                // left of x + textWidth.
                curX += WrappedText.measureWidth(font, text, 0);
            } else {
                curX += WrappedText.measureWidth(font, text, 0);
            }
            if (curX < x + textWidth && focused) {
                g.setColor(cursorColor);
                g.drawLine(curX, y + 1, curX, (y + 1) + (font.height - 5));
            }
        }
    }

    public final int handleKey(int key) {
        if (!focused) {
            return -1;
        }
        int len = text.length();
        switch (key) {
            case -24:
            case -1:
                lastKey = -99;
                multiTapIndex = 0;
                // Confirming closes any open cycle even when it is refused with -2 for being
                // shorter than minLength.
                if (len < minLength) {
                    return -2;
                }
                GameRegistry.current.queueSound(confirmSound, 1);
                return -3;
            case -22:
                if (autoCommit) {
                    // A cancelled Timer cannot take new tasks and a TimerTask cannot be scheduled
                    // twice, so both are replaced before the one-second reset is scheduled again.
                    resetTask = null;
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    resetTask = new ClearTask(this);
                    timer.schedule(resetTask, 1000L);
                }
                lastKey = -99;
                multiTapIndex = 0;
                GameRegistry.current.queueSound(clickSound, 1);
                return -3;
            case -21:
                if (len > 0) {
                    text = text.substring(0, len - 1);
                }
                if (autoCommit) {
                    resetTask = null;
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    resetTask = new ClearTask(this);
                    timer.schedule(resetTask, 1000L);
                }
                lastKey = -99;
                multiTapIndex = 0;
                GameRegistry.current.queueSound(clickSound, 1);
                return -3;
            case -3:
                if (autoCommit) {
                    resetTask = null;
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    resetTask = new ClearTask(this);
                    timer.schedule(resetTask, 1000L);
                }
                lastKey = -99;
                multiTapIndex = 0;
                // When a character is deleted this returns -2 with the click sound; with empty
                // text it plays backSound and returns -3 instead.
                if (len > 0) {
                    text = text.substring(0, len - 1);
                    GameRegistry.current.queueSound(clickSound, 1);
                    return -2;
                }
                GameRegistry.current.queueSound(backSound, 1);
                return -3;
            case -2:
                GameRegistry.current.queueSound(backSound, 1);
                return -3;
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
                // Turns codes 32-41 into digits 0-9, the row index into KEY_CHARS.
                key = key - 32;
                if (autoCommit) {
                    resetTask = null;
                    timer.cancel();
                    timer = null;
                    timer = new Timer();
                    resetTask = new ClearTask(this);
                    timer.schedule(resetTask, 1000L);
                }
                // Mode 1 always takes the key's last character, its digit, and opens no cycle.
                if (mode == 1) {
                    if (len >= maxLength) {
                        return -2;
                    }
                    multiTapIndex = KEY_CHARS[key].length - 1;
                } else {
                    // Pressing the same key while its cycle is open replaces the last character
                    // with the next one on that key, wrapping: key 2 pressed five times yields A,
                    // B, C, 2, then A again. No length check is needed because the length stays
                    // the same.
                    if (lastKey == key) {
                        multiTapIndex++;
                        if (multiTapIndex >= KEY_CHARS[key].length) {
                            multiTapIndex = 0;
                        }
                        text = text.substring(0, len - 1);
                    } else {
                        if (len >= maxLength) {
                            return -2;
                        }
                        lastKey = key;
                        multiTapIndex = 0;
                    }
                }
                char keyValue;
                // In mode 2 the first letter stays upper case and later letters turn lower: typing
                // 4 then 6 into empty text gives "G" then "Gm". While the first letter is cycling,
                // text has just been shortened, so len is 1 but text.length() is 0 and the letter
                // stays upper case.
                if ((keyValue = KEY_CHARS[key][multiTapIndex]) >= 'A' && keyValue <= 'Z' && mode == 2 && (len > 1 || (len == 1 && text.length() == 1))) {
                    keyValue += 'a' - 'A';
                }
                text = new StringBuffer(text).append(keyValue).toString();
                GameRegistry.current.queueSound(clickSound, 1);
                return -3;
        }
        return -1;
    }

    static {
        // Row n holds the characters of digit key n in cycle order, ending with the digit itself.
        KEY_CHARS = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the on-screen widgets: their box, their flags, the sounds they request and the screen
 * that plays those sounds.
 */
public class GameRegistry {
    /**
     * The screen that widgets ask for sounds. GameScreen's constructor sets it.
     */
    public static GameScreen current;
    // Indexes into BaseCanvas.SOUND_FILES.
    public int soundAccept = 11;
    public int soundDeny = 9;
    public int confirmSound = 11;
    public int backSound = 10;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    // TextInput takes keys and shows its cursor only while this is set.
    public boolean focused;
    public boolean smallFont;
    public int selectedLine;

    public GameRegistry(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Draws a small white triangle pointing up (-23) or down (-20) with its tip centred on x.
     */
    public final void drawArrow(Graphics g, int direction, int x, int y) {
        g.setColor(0xffffff);
        if (direction == -23) {
            g.fillTriangle(x, y, x - 4, y + 4, x + 4, y + 4);
        } else {
            g.fillTriangle(x - 4, y, x + 4, y, x, y + 4);
        }
    }
}

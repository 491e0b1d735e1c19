package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical menu of rows, each with one or more choice labels. The cursor row is drawn on a bar.
 * The caller handles OK and Back; this class moves the cursor and steps the choices.
 */
public final class OptionMenu extends GameRegistry {
    /**
     * Each row's choice labels, copied so that a label changed for one menu leaves MenuText as it is.
     */
    public String[][] items;
    /**
     * The index of each row's chosen label.
     */
    public int[] values;
    /**
     * false: the row cannot be chosen and is drawn grey.
     */
    public boolean[] rowEnabled;
    /**
     * false: left and right skip that choice of the row.
     */
    public boolean[][] choiceEnabled;
    /**
     * The row under the cursor.
     */
    public int selectedRow;
    private int[] ids;
    private BitmapFont font;
    private WrappedText layout;
    private boolean centered;
    private int rowGap;
    private int selectedColor;
    private int disabledColor;
    private int textColor;
    private int barColor;

    public OptionMenu(String[][] rows, int[] ids, BitmapFont font, WrappedText layout, int x, int y, int width, int height, boolean centered, int rowGap, int selectedColor, int disabledColor, int textColor) {
        super(x, y, width, height);
        this.ids = ids;
        this.font = font;
        this.layout = layout;
        this.centered = centered;
        this.rowGap = rowGap;
        this.selectedColor = selectedColor;
        this.disabledColor = disabledColor;
        this.textColor = textColor;
        items = new String[rows.length][];
        values = new int[rows.length];
        rowEnabled = new boolean[rows.length];
        choiceEnabled = new boolean[rows.length][];
        for (int row = 0; row < rows.length; row++) {
            items[row] = new String[rows[row].length];
            System.arraycopy(rows[row], 0, items[row], 0, rows[row].length);
            rowEnabled[row] = true;
            choiceEnabled[row] = new boolean[rows[row].length];
            for (int i = 0; i < rows[row].length; i++) {
                choiceEnabled[row][i] = true;
            }
        }
        visible = false;
    }

    public final void open(boolean visible, int barColor) {
        this.visible = visible;
        this.barColor = barColor;
    }

    /**
     * Each row is the font's line height plus 4 * rowGap pixels tall.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int rowHeight = font.width + 4 * rowGap;
        int textX = x + 2;
        int style = 0;
        if (centered) {
            textX = x + (width >> 1);
            style = 0x10000;
        }
        for (int row = 0; row < items.length; row++) {
            int color = textColor;
            if (!rowEnabled[row]) {
                color = disabledColor;
            } else if (row == selectedRow) {
                g.setColor(barColor);
                g.fillRect(x, y + row * rowHeight, width, rowHeight);
                color = selectedColor;
            }
            layout.drawText(g, font, items[row][values[row]], textX, y + row * rowHeight + 2 * rowGap, style, color);
        }
    }

    /**
     * Up and down (or 2 and 8) move the cursor over the rows that can be chosen, wrapping round,
     * and return -3. Left and right (or 4 and 6) step the choice of a row that has several and
     * return -4 and -5. Any other key returns -1.
     */
    public final int handleKey(int key) {
        switch (key) {
            case -23:
            case 34:
            case -20:
            case 40: {
                int step = (key == -23 || key == 34) ? items.length - 1 : 1;
                int row = selectedRow;
                do {
                    row = (row + step) % items.length;
                } while (!rowEnabled[row] && row != selectedRow);
                selectedRow = row;
                return -3;
            }
            case -21:
            case 36:
            case -22:
            case 38: {
                int count = items[selectedRow].length;
                if (count < 2) {
                    return -1;
                }
                boolean left = key == -21 || key == 36;
                int choice = values[selectedRow];
                do {
                    choice = (choice + (left ? count - 1 : 1)) % count;
                } while (!choiceEnabled[selectedRow][choice] && choice != values[selectedRow]);
                values[selectedRow] = choice;
                return left ? -4 : -5;
            }
        }
        return -1;
    }

    /**
     * The id of the row under the cursor.
     */
    public final int selectedId() {
        return ids[selectedRow];
    }

    /**
     * The row that holds this id, or -1.
     */
    public final int rowOf(int id) {
        for (int row = 0; row < ids.length; row++) {
            if (ids[row] == id) {
                return row;
            }
        }
        return -1;
    }

    public final void setSelected(int id) {
        int row = rowOf(id);
        if (row >= 0) {
            selectedRow = row;
        }
    }
}

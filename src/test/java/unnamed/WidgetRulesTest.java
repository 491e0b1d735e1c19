/*
 * Tests the widgets on their own, outside any screen: text entry, the option menu, wrapped and
 * scrolling text, the bitmap font's measuring and the image loader. One phone is started for the
 * whole class and left on the main menu, so the game's classes are loaded by the emulator and a
 * real font and text renderer can be borrowed from it. Widgets are built with Phone.make and
 * driven by calling handleKey with the widget key codes, which differ from the phone's raw codes.
 * The answer codes from handleKey are compared as numbers, and the assertion messages say what a
 * code means in each case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widgets, the font and the resource pack the screens rest on, with the game's own fonts. */
public class WidgetRulesTest {
    /**
     * Shared by every test in the class; each test makes its own widgets and leaves the phone's
     * state alone.
     */
    static Phone phone;
    static Object font;
    static Object layout;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start("widgets");
        phone.toMainMenuAsGuest();
        font = phone.get("fonts.1");
        layout = phone.get("textRenderer");
    }

    /**
     * Feeds one code to a widget's handleKey and returns the code it answers with.
     */
    static int key(Object widget, int key) throws Exception {
        return (Integer) Phone.invoke(widget, "handleKey", key);
    }

    static Object get(Object widget, String field) throws Exception {
        return Phone.read(widget, field);
    }

    static void set(Object widget, String field, Object value) throws Exception {
        Phone.write(widget, field, value);
    }

    @Test
    public void textInputCyclesAKeysLettersWithinItsLimits() throws Exception {
        Object input = phone.make("TextInput", 2, 3, 4, font, layout, 18, 48, 140, 16);
        // While the input is unfocused it answers -1, leaving the key to the caller.
        assertEquals("not focused", -1, key(input, 34));
        set(input, "focused", true);
        // Three presses of code 34 cycle its letters to C; two more pass its digit and wrap back
        // to A.
        key(input, 34);
        key(input, 34);
        key(input, 34);
        assertEquals("C", get(input, "text"));
        key(input, 34);
        key(input, 34);
        assertEquals("after 2 it wraps to A", "A", get(input, "text"));
        key(input, 35);
        assertEquals("letters after the first are small", "Ad", get(input, "text"));
        // Code -1 asks to confirm, and with two letters the input answers -2 to refuse.
        assertEquals("too short to confirm", -2, key(input, -1));
        key(input, 35);
        assertEquals("another press of the same key after OK starts a letter", "Add", get(input, "text"));
        // Waits longer than the cycle's pause, so the same key then starts a new letter instead of
        // changing the last one.
        Thread.sleep(1300);
        key(input, 35);
        assertEquals("a pause ends the cycle", "Addd", get(input, "text"));
        assertEquals("full", -2, key(input, 36));
        // With four letters, confirming answers -3.
        assertEquals(-3, key(input, -1));
        // Code -3 deletes the last letter and answers -2 while text is left.
        assertEquals("clear deletes", -2, key(input, -3));
        assertEquals("Add", get(input, "text"));
        // Three presses of code -21 take the text to empty, after which clear answers -3.
        key(input, -21);
        key(input, -21);
        key(input, -21);
        assertEquals("clear on nothing leaves", -3, key(input, -3));

        // A second input whose key presses add a digit each, with no cycling.
        Object digits = phone.make("TextInput", 1, 1, 2, font, layout, 18, 48, 140, 16);
        set(digits, "focused", true);
        key(digits, 34);
        key(digits, 34);
        assertEquals("each key gives its digit", "22", get(digits, "text"));
        // When the input is full at two characters, another key is refused with -2.
        assertEquals(-2, key(digits, 41));
    }

    @Test
    public void optionMenuSkipsRowsAndChoicesThatCannotBeChosen() throws Exception {
        String[][] rows = {{"a"}, {"b"}, {"c0", "c1", "c2"}};
        // Three rows with ids 7, 8 and 9; only row 2 has more than one choice.
        Object menu = phone.make("OptionMenu", rows, new int[]{7, 8, 9}, font, layout, 20, 50, 136, 128, true, 1, -8960, -6908266, -1);
        ((boolean[]) get(menu, "rowEnabled"))[1] = false;
        ((boolean[][]) get(menu, "choiceEnabled"))[2][1] = false;
        // Code -20 moves down; with row 1 disabled the cursor lands on row 2, and the menu answers
        // -3 for a move.
        assertEquals(-3, key(menu, -20));
        assertEquals(2, get(menu, "selectedRow"));
        assertEquals(9, Phone.invoke(menu, "selectedId"));
        // Code -22 steps row 2's choice right from c0 to c2, passing the disabled c1.
        assertEquals(-5, key(menu, -22));
        assertEquals("c2", ((String[][]) get(menu, "items"))[2][((int[]) get(menu, "values"))[2]]);
        // Two lefts go from c2 to c0 and round again to c2, never stopping on c1.
        assertEquals(-4, key(menu, -21));
        assertEquals(-4, key(menu, -21));
        assertEquals("c1 is skipped", 2, ((int[]) get(menu, "values"))[2]);
        key(menu, -20);
        assertEquals("wraps round", 0, get(menu, "selectedRow"));
        // On a row with one choice, left is not used and -1 hands the key back.
        assertEquals("one choice: left is the caller's", -1, key(menu, -21));
        assertEquals("OK is the caller's", -1, key(menu, -24));
        // Up from row 0 wraps to row 2, skipping the disabled row 1.
        key(menu, -23);
        assertEquals(2, get(menu, "selectedRow"));
        // rowOf maps an id to its row, and setSelected moves the cursor to the row holding an id.
        assertEquals(1, Phone.invoke(menu, "rowOf", 8));
        Phone.invoke(menu, "setSelected", 7);
        assertEquals(0, get(menu, "selectedRow"));
        ((String[][]) get(menu, "items"))[0][0] = "changed";
        assertEquals("the labels are the menu's own", "a", rows[0][0]);
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndNewlines() throws Exception {
        // width is the measured width of "one two" in mode 0, so a limit 10 above it fits that
        // text on one line.
        int width = (Integer) Phone.invoke(font, "textWidth", "one two", 0);
        assertEquals(1, lines("one two", width + 10));
        assertEquals(2, lines("one two three", width + 10));
        assertEquals(2, lines("one\ntwo", 500));
        assertEquals("a tab adds no width", 1, lines("one\ttwo", 500));
        assertTrue("a long word is cut", lines("abcdefghijklmnopqrstuvwxyz", width) > 1);
        // The font's width field serves here as the line height: with height 10 and a gap of 2,
        // linesFitting should give 100 / 12 = 8.
        int lineHeight = (Integer) get(font, "width");
        assertEquals(100 / (lineHeight + 2), phone.callStatic("WrappedText", "linesFitting", font, 100, 2));
    }

    private static int lines(String text, int width) throws Exception {
        return (Integer) Phone.invoke(layout, "countLines", font, text, width);
    }

    @Test
    public void scrollingTextScrollsWithinItsLines() throws Exception {
        String text = ((String[]) phone.statik("MenuText", "helpTexts"))[0];
        // Help topic 0 in a 136x120 view, scrolled line by line.
        Object scroll = phone.make("ScrollingText", text, font, layout, 20, 50, 136, 120, false);
        int total = (Integer) get(scroll, "totalLines");
        int visible = (Integer) get(scroll, "visibleLines");
        // Code -23 scrolls up, and at the top it answers -2 for no move.
        assertEquals("at the top", -2, key(scroll, -23));
        int moves = 0;
        // Each -20 that moves answers -3, so the number of moves down to the end must equal the
        // total lines less the visible ones.
        while (key(scroll, -20) == -3) {
            moves++;
        }
        assertEquals(total - visible, moves);
        assertEquals(-3, key(scroll, -23));
        // Code -24 is not used by the scroller and answers -1.
        assertEquals(-1, key(scroll, -24));
        set(scroll, "pagedScroll", true);
        set(scroll, "topLine", 0);
        // In paged mode one down moves by a view less one line, so the old bottom line stays in
        // sight.
        key(scroll, -20);
        assertEquals("a page keeps one line", visible - 1, get(scroll, "topLine"));
        set(scroll, "topLine", total - visible - 1);
        // From one line short of the end, a page would overshoot, so it stops with the last line
        // at the bottom.
        key(scroll, -20);
        assertEquals("the last page fills the view", total - visible, get(scroll, "topLine"));
    }

    @Test
    public void fontMeasuresGlyphsAndGaps() throws Exception {
        // The width table is indexed from the space character, code 32.
        int[] widths = (int[]) get(font, "charWidths");
        int a = widths['A' - 32];
        int b = widths['B' - 32];
        assertEquals(0, width("", 0));
        // Each glyph adds its width plus 1, and the text adds 1 more: with A and B both 5 wide
        // that gives 5+1+5+1+1 = 13.
        assertEquals(a + 1 + b + 1 + 1, width("AB", 0));
        // Mode 0x1000000 widens each gap by one: 5+2+5+2+2 = 16.
        assertEquals("glow widens the gaps", a + 2 + b + 2 + 2, width("AB", 0x1000000));
        // A character outside the table, here é, adds no width.
        assertEquals("other characters add nothing", width("AB", 0), width("A\u00e9B", 0));
        // Every printable ASCII character from 33 to 126 must have a width.
        for (int ch = 33; ch < 127; ch++) {
            assertTrue("every glyph can be read: " + (char) ch, widths[ch - 32] > 0);
        }
    }

    private static int width(String text, int mode) throws Exception {
        return (Integer) Phone.invoke(font, "textWidth", text, mode);
    }

    @Test
    public void resourcePackServesImagesBySlot() throws Exception {
        // The image at (2, 0) is 176 by 200, and the one at (0, 13) is 19 by 25.
        Image table = (Image) phone.callStatic("ResourceLoader", "loadImage", 2, 0);
        assertEquals(176, table.getWidth());
        assertEquals(200, table.getHeight());
        Image small = (Image) phone.callStatic("ResourceLoader", "loadImage", 0, 13);
        assertEquals(19, small.getWidth());
        assertEquals(25, small.getHeight());
        try {
            // A negative index fails inside the reflective call, so the IOException arrives as the
            // cause of an InvocationTargetException.
            phone.callStatic("ResourceLoader", "loadImage", -1, 0);
            fail("no such resource");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}

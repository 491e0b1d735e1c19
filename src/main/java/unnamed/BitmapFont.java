/*
 * Loads a bitmap font from a data stream and measures text with it. The constructor opens the
 * stream, and readResource parses a header holding line height and width as little-endian 16-bit
 * values, then one entry for each of the 96 characters 32 to 127. charWidth and textWidth use only
 * the parsed widths; glyphs and color are left for drawing code elsewhere.
 */
package unnamed;

import java.io.InputStream;

public final class BitmapFont {
    private InputStream stream;
    public int[][] glyphs;
    public int[] charWidths;
    public int charSpacing;
    private int spacingMode;
    public int height;
    public int width;
    public int color;

    /**
     * A failure to open leaves stream null; readResource still allocates the tables, so every
     * width is 0 and every glyph null.
     */
    public BitmapFont(int offset, int length) {
        try {
            stream = ResourceLoader.openDataStream(offset, length);
        } catch (Exception e) {}
        readResource();
    }

    private void readResource() {
        if (stream != null) {
            charSpacing = 0;
            int value = 0;
            color = 0xff000000;
            try {
                // The first two header bytes are skipped.
                stream.read();
                stream.read();
                value += stream.read();
                value += stream.read() << 8;
                height = value;
                value = 0;
                value += stream.read();
                value += stream.read() << 8;
                width = value;
            } catch (Exception e) {}
        }
        glyphs = new int[96][];
        charWidths = new int[96];
        if (stream != null) {
            try {
                // A read failure part way stops parsing: earlier glyphs keep their data, later
                // ones stay null with width 0.
                for (int i = 0; i < 96; i++) {
                    int header;
                    // top two bits: extra bytes per entry, low six bits: glyph width
                    int bytesPerRow = ((header = stream.read()) & 0xc0) >> 6;
                    header = header & 0x3f;
                    charWidths[i] = header;
                    int b1 = 0;
                    int b2 = 0;
                    int b3 = 0;
                    // One int per width unit, each built little-endian from the first byte plus up
                    // to three extra bytes; a header of 0x45 (top bits 01, width 5) gives five
                    // ints of two bytes each.
                    int[] rows = new int[header];
                    for (int row = 0; row < header; row++) {
                        int r = 0;
                        r = r | stream.read();
                        if (bytesPerRow > 0) {
                            b1 = stream.read();
                        }
                        if (bytesPerRow > 1) {
                            b2 = stream.read();
                        }
                        if (bytesPerRow > 2) {
                            b3 = stream.read();
                        }
                        rows[row] = (b3 << 24) | (b2 << 16) | (b1 << 8) | r;
                    }
                    glyphs[i] = rows;
                }
            } catch (Exception e) {}
        }
    }

    public final int charWidth(int ch) {
        int cw = 0;
        if (ch >= 32 && ch <= 127) {
            cw = charWidths[ch - 32];
        }
        return cw;
    }

    /**
     * Each character from 32 to 127 adds its width plus charSpacing plus a gap of 1, or 2 when bit
     * 0x1000000 of mode is set, and one more gap is added at the end; "AB" with widths 5 and 6,
     * charSpacing 0 and mode 0 gives 6 + 7 + 1 = 14. Other characters add nothing.
     */
    public final int textWidth(String s, int mode) {
        int len;
        // An empty string returns 0, without the trailing gap.
        if ((len = s.length()) == 0) {
            return 0;
        }
        int totalWidth = 0;
        spacingMode = 1;
        if ((mode & 0x1000000) != 0) {
            spacingMode = 2;
        }
        for (int i = 0; i < len; i++) {
            int ch;
            if ((ch = s.charAt(i) - 32) >= 0 && ch < 96) {
                totalWidth += charWidths[ch] + charSpacing + spacingMode;
            }
        }
        return totalWidth + (charSpacing + spacingMode);
    }
}

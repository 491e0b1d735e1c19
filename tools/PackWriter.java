import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes src/main/resources/all.pk, the game's resource pack, laid out as unnamed.OffsetTable says:
 * each entry is a 4-byte big-endian length and its bytes, at its offset, the rest zero. The images
 * are blank placeholders of the sizes the painters draw, flat colours only. The four fonts, in the
 * format BitmapFont reads, are drawn from a system font. Run from the project's root with
 * java -cp target/classes tools/PackWriter.java
 */
public class PackWriter {
    static final int[][] OFFSETS = unnamed.OffsetTable.offsets;
    static final byte[] pack = new byte[94029];

    public static void main(String[] args) throws IOException {
        for (int avatar = 0; avatar < 13; avatar++) {
            int shade = Color.HSBtoRGB(avatar / 13f, 0.35f, 0.85f);
            put(0, avatar, png(58, 75, shade));
            put(0, 13 + avatar, png(19, 25, shade));
        }
        put(1, 0, font(Font.BOLD, 11));
        put(1, 1, font(Font.BOLD, 13));
        put(1, 2, font(Font.PLAIN, 9));
        put(1, 3, font(Font.PLAIN, 11));
        put(2, 0, png(176, 200, 0x1f6b32));
        // Card faces: colours 0..3, the uncoloured wild, the back.
        int[] faces = {0xd32020, 0x20a040, 0x2050d0, 0xe0c020, 0x202020, 0x802020};
        BufferedImage image = new BufferedImage(174, 45, BufferedImage.TYPE_INT_ARGB);
        for (int face = 0; face < 6; face++) {
            fill(image, face * 29, 0, 29, 45, faces[face]);
        }
        put(2, 1, encode(image));
        put(2, 2, encode(new BufferedImage(285, 34, BufferedImage.TYPE_INT_ARGB)));
        put(2, 3, png(172, 90, 0x203060));
        put(2, 4, png(176, 200, 0x4a4690));
        put(2, 5, png(53, 110, 0xffffff));
        put(2, 6, encode(new BufferedImage(80, 100, BufferedImage.TYPE_INT_ARGB)));
        // The wild colour picker: colour 0 up, 1 right, 2 down, 3 left.
        image = new BufferedImage(65, 64, BufferedImage.TYPE_INT_ARGB);
        fill(image, 22, 0, 21, 21, faces[0]);
        fill(image, 44, 21, 21, 21, faces[1]);
        fill(image, 22, 43, 21, 21, faces[2]);
        fill(image, 0, 21, 21, 21, faces[3]);
        put(2, 7, encode(image));
        put(3, 0, png(176, 200, 0x5ead5e));
        try (FileOutputStream out = new FileOutputStream("src/main/resources/all.pk")) {
            out.write(pack);
        }
    }

    static void put(int group, int entry, byte[] data) {
        int start = OFFSETS[group][entry];
        int room = (entry + 1 < OFFSETS[group].length ? OFFSETS[group][entry + 1] : pack.length) - start - 4;
        if (data.length > room) {
            throw new IllegalStateException("entry " + group + "," + entry + " needs " + data.length + " of " + room);
        }
        for (int i = 0; i < 4; i++) {
            pack[start + i] = (byte) (data.length >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, pack, start + 4, data.length);
    }

    static void fill(BufferedImage image, int x, int y, int width, int height, int rgb) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                image.setRGB(i, j, 0xff000000 | rgb);
            }
        }
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, width, height, rgb);
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Two unused bytes, the baseline row and the line height as 16-bit little-endian values, then
     * for each character 32..127 a byte of (extra bytes per column << 6 | width) and its columns,
     * lowest byte first, bit y set for a lit pixel in row y.
     */
    static byte[] font(int style, int size) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("DejaVu Sans Condensed", style, size));
        int baseline = g.getFontMetrics().getAscent();
        long[][] glyphs = new long[96][];
        int top = 64;
        int bottom = 0;
        for (int ch = 33; ch < 128; ch++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) ch), 2, baseline);
            long[] columns = new long[64];
            int first = 64;
            int last = -1;
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    if ((image.getRGB(x, y) & 0xffffff) != 0) {
                        columns[x] |= 1L << y;
                        first = Math.min(first, x);
                        last = Math.max(last, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            glyphs[ch - 32] = java.util.Arrays.copyOfRange(columns, first, last + 1);
        }
        // The space is blank columns a third of the size wide.
        glyphs[0] = new long[size / 3];
        int rows = bottom - top + 1;
        int bytes = (rows + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(baseline - top);
        out.write(0);
        // One blank row under the glyphs parts the lines.
        out.write(rows + 1);
        out.write(0);
        for (long[] columns : glyphs) {
            out.write((bytes - 1) << 6 | columns.length);
            for (long column : columns) {
                for (int b = 0; b < bytes; b++) {
                    out.write((int) (column >> top >> (8 * b)));
                }
            }
        }
        return out.toByteArray();
    }
}

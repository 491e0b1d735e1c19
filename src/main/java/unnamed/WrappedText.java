/*
 * Draws bitmap-font text by composing glyphs into an off-screen column buffer and then emitting
 * that buffer as vertical lines on a Graphics. Each pixelColumns entry is a bitmask for one pixel
 * column, with bit n for row n. drawString clears the buffer, fills it through drawGlyphEffects
 * and appendGlyph, clips it to maxWidth and the screen, and draws the runs of set bits.
 * findLineBreak, countLines and drawLines split text into lines that fit a pixel width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedText
{

   /**
    * Buffer width in pixels; a glyph that would pass it is dropped.
    */
   public  int columns;
   /**
    * Number of bit rows scanned in each column, taken from the padded font height.
    */
   public  int lineHeight;
   public  int clipRight;
   public  int clipBottom;
   /**
    * Maximum width of drawn text, updated before each draw call.
    */
   public  int maxWidth;
   private int[] pixelColumns;
   private int[] baseColumns;

   public WrappedText(int screenWidth, int screenHeight, int maxWidth, int paddedFontHeight)
   {
      this.clipRight = screenWidth;
      this.clipBottom = screenHeight;
      this.columns = maxWidth;
      this.lineHeight = paddedFontHeight;
      this.pixelColumns = new int[this.columns];
      this.baseColumns = new int[this.columns];
      for (int i = 0; i < this.columns; i++)
      {
         this.baseColumns[i] = 0;
      }
      this.maxWidth = maxWidth;
   }

   /**
    * Each draw call sets maxWidth first, because drawString clips to whatever value it finds
    * there; the colour variant also leaves its colour on the font for later calls.
    */
   public final void drawText(Graphics g, BitmapFont font, String text, int x, int y, int style)
   {
      maxWidth = columns;
      drawString(g, text, font, x, y, style);
   }

   public final void drawText(Graphics g, BitmapFont font, String text, int x, int y, int style, int color)
   {
      font.color = color;
      maxWidth = columns;
      drawString(g, text, font, x, y, style);
   }

   public final void drawTextClipped(Graphics g, BitmapFont font, String text, int x, int y, int style, int width)
   {
      maxWidth = width;
      drawString(g, text, font, x, y, style);
   }

   public final void drawTextCentered(Graphics g, BitmapFont font, String text, int x, int y, int style)
   {
      maxWidth = columns;
      drawString(g, text, font, x, y, style | WrappedText.HJUST_CENTER);
   }

   public static int measureWidth(BitmapFont font, String message, int flags)
   {
      return font.textWidth(message, flags);
   }

   public final void drawParagraph(Graphics g, BitmapFont font, String text, int x, int y, int width, int height, int startLine, int flags, boolean trim)
   {
      // The visible line count is the height divided by the font's width field, which this class
      // uses as its line step; for example, 100 pixels at 10 per line gives 10 lines.
      drawLines(g, font, text, x, y, width, startLine, height / font.width, flags, trim);
   }

   private void drawLines(Graphics g, BitmapFont font, String text, int x, int y, int width, int start, int count, int flags, boolean trim)
   {
      int lineStep;
      int scroll = 0;
      lineStep = font.width;
      int total;
      // count is cut to the lines left after start: 5 lines in total, with start 3 and count 4,
      // gives count 2.
      if ((total = countLines(font, text, width)) - start < count)
      {
         count = total - start;
      }
      // Lines before start are still measured, so scroll reaches the first character to draw.
      for (int line = 0; line < count + start; line++)
      {
         int breakAt = WrappedText.findLineBreak(font, text, width, scroll);
         String part;
         if (line < start)
         {
            scroll = scroll + breakAt;
         }
         else
         {
            if (trim)
            {
               part = text.substring(scroll, breakAt + scroll).trim();
            }
            else
            {
               part = text.substring(scroll, breakAt + scroll);
            }
            drawText(g, font, part, x, y + lineStep * (line - start), flags);
            scroll += breakAt;
         }
      }
   }

   /**
    * At least one line is counted, so empty text gives 1.
    */
   public final int countLines(BitmapFont font, String text, int width)
   {
      int length = text.length();
      int lines = 0;
      int pos = 0;
      boolean done = false;
      while (!done)
      {
         pos = pos + WrappedText.findLineBreak(font, text, width, pos);
         lines++;
         if (pos >= length)
         {
            done = true;
         }
      }
      return lines;
   }

   /**
    * Returns how many characters from start go on the next line. That is up to and including a
    * newline, up to and including the last space that fit, or up to the first overflowing
    * character when no space fit. Each glyph after the first adds its width plus one pixel.
    */
   private static int findLineBreak(BitmapFont font, String text, int width, int start)
   {
      int length = text.length();
      int currentWidth = 0;
      int breakAt = -1;
      boolean forceBreak = false;
      for (int index = 0; index < length - start; index++)
      {
         char ch;
         int glyphIndex = (ch = text.charAt(index + start)) - 32;
         if (ch == '\n' || ch == '\r')
         {
            if (forceBreak)
            {
               return index;
            }
            return index + 1;
         }
         // Characters outside 32..127 add no width.
         if (glyphIndex >= 0 && glyphIndex < 96)
         {
            currentWidth += font.charWidths[glyphIndex];
            if (index != 0)
            {
               currentWidth++;
            }
            // For example, with width 10, glyphs 3 wide and a 2-pixel space, "ab cd" reaches
            // exactly 10 at the space, which sets forceBreak; 'c' then ends the line at 3
            // characters, space included.
            if (ch == ' ')
            {
               if (currentWidth >= width)
               {
                  forceBreak = true;
               }
               else
               {
                  breakAt = index;
               }
            }
            else
            {
               if (forceBreak)
               {
                  return index;
               }
               else
               {
                  if (currentWidth >= width)
                  {
                     if (breakAt == -1)
                     {
                        return index;
                     }
                     else
                     {
                        // The break comes after the space, so the space ends the old line;
                        // drawLines can trim it.
                        return breakAt + 1;
                     }
                  }
               }
            }
         }
      }
      return length - start;
   }

   /**
    * For example, a font width of 8 with spacing 2 fits 10 lines in 100 pixels.
    */
   public static int linesFitting(BitmapFont font, int height, int spacing)
   {
      return height / (font.width + spacing);
   }

   private static final int HJUST_CENTER = 0x010000;
   private static final int HJUST_RIGHT = 0x080000;
   private static final int VJUST_CENTER = 0x020000;
   private static final int TEXTSTYLE_GLOW = 0x1000000;
   private static final int TEXTSTYLE_STROKE_UNDER = 0x2000000;
   private static final int TEXTSTYLE_STROKE_MIDDLE = 0x4000000;
   private static final int TEXTSTYLE_DROPSHADOW = 0x000100;
   /**
    * Marks the pass that draws the drop shadow itself.
    */
   private static final int TEXTSTYLE_SHADOW_PASS = 0x000200;

   private void drawString(Graphics graphics, String message, BitmapFont font, int baseX, int baseY, int flags)
   {
      if (message == null || message.length() == 0)
      {
         return;
      }
      // if we want a dropshadow and haven't already drawn one
      if ((flags & TEXTSTYLE_DROPSHADOW) > 0 && (flags & TEXTSTYLE_SHADOW_PASS) == 0)
      {
         int saveColor;
         saveColor = font.color;
         font.color = 0xFF000000;
         // draw the shadow in black first
         drawString(graphics, message, font, baseX, baseY, flags | TEXTSTYLE_SHADOW_PASS);
         flags ^= TEXTSTYLE_DROPSHADOW;
         font.color = saveColor;
      }
      // Copying the all-zero baseColumns clears whatever the previous string left in the buffer.
      System.arraycopy(baseColumns, 0, pixelColumns, 0, columns);
      int left = baseX;
      int rightMost;
      int top = baseY;
      int textWidth = font.textWidth(message, flags);
      int lineHeight = font.width;

      int color = font.color;
      // Justification shifts the origin by the measured width; for example, centring 40-pixel text
      // at x 60 starts it at 40.
      if ((flags & HJUST_CENTER) > 0)
      {
         left -= textWidth / 2;
      }
      if ((flags & HJUST_RIGHT) > 0)
      {
         left -= textWidth;
      }
      if ((flags & VJUST_CENTER) > 0)
      {
         top -= lineHeight / 2;
      }
      int length = message.length();
      int bufferX = 0;
      char ch;
      for (int i = 0; i < length; i++)
      {
         // don't allow invalid characters or strings longer than our buffer
         if ((ch = message.charAt(i)) >= 32 && ch < 128 && bufferX + font.charWidth(ch) + 2 < columns)
         {
            bufferX = drawGlyphEffects(ch, bufferX, 0, font, color, flags);
         }
      }
      rightMost = bufferX;
      // rightMost is the composed width capped by maxWidth; a string wholly left of the screen, at
      // or past clipRight, or above the top is not drawn.
      if (rightMost > maxWidth)
      {
         rightMost = maxWidth;
      }
      if (left + rightMost < 0)
      {
         return;
      }
      else if (left >= clipRight)
      {
         return;
      }
      if (top + lineHeight < 0)
      {
         return;
      }
      int currentColumn;
      // A negative left skips the buffer columns that are off-screen; for example, left -5 starts
      // at buffer column 5 and screen column 0.
      if (left < 0)
      {
         bufferX = -left;
         currentColumn = 0;
      }
      else
      {
         bufferX = 0;
         currentColumn = left;
      }
      // rightMost is a buffer index, so the clipRight limit is shifted by left.
      if (left + rightMost > clipRight)
      {
         rightMost = clipRight - left;
      }
      graphics.setColor(color);
      if (rightMost > maxWidth)
      {
         rightMost = maxWidth;
      }
      int startY;
      for (; bufferX < rightMost; bufferX++)
      {
         int rowBit = 1;
         int columnData;
         int row;

         startY = -1;
         if ((columnData = pixelColumns[bufferX]) != 0)
         {
            // Each column is scanned from bit 0, and each run of set bits becomes one vertical
            // line; for example, a column of 0b0110 draws rows 1 to 2 below top, and a run
            // reaching the last row is closed after the loop.
            for (row = 0; row < this.lineHeight; row++)
            {
               if ((columnData & rowBit) != 0)
               {
                  if (startY == -1)
                  {
                     startY = row;
                  }
               }
               else if (startY != -1)
               {
                  graphics.drawLine(currentColumn, top + startY, currentColumn, top + row - 1);
                  startY = -1;
               }
               rowBit <<= 1;
            }
            if (startY != -1)
            {
               graphics.drawLine(currentColumn, top + startY, currentColumn, top + row - 1);
            }
         }
         currentColumn++;
      }

   }

   private int drawGlyphEffects(char ch, int bufferX, int bufferY, BitmapFont font, int color, int effects)
   {
      int x1, x2;
      int yForBottomStroke;
      int yForMiddleStroke;
      int lineHeight = font.height;
      // The shadow copy sits one pixel right and one down, or two right when glow also widens the
      // glyph.
      if ((effects & TEXTSTYLE_DROPSHADOW) > 0)
      {
         x2 = bufferX;
         yForBottomStroke = bufferY;
         x2++;
         if ((effects & TEXTSTYLE_GLOW) > 0)
         {
            x2++;
         }
         yForBottomStroke += 1;
         appendGlyph(ch, x2, yForBottomStroke, font);
      }
      // Glow and strokes start from the glyph's first column, and x2 holds the pen position after
      // it.
      x1 = bufferX;
      x2 = appendGlyph(ch, bufferX, bufferY, font);
      bufferX = x1;
      if ((effects & TEXTSTYLE_GLOW) > 0)
      {
         // Glow adds a second copy one pixel right, and the end of that copy becomes the returned
         // position, so glowing glyphs advance one pixel further.
         x2 = appendGlyph(ch, bufferX + 1, bufferY, font);
      }
      if ((effects & TEXTSTYLE_STROKE_UNDER) > 0)
      {
         yForBottomStroke = bufferY;
         yForBottomStroke += lineHeight;
         // Strokes fill each column from the glyph start through x2, gap included, at row
         // font.height (under) or half of it (middle).
         for (int i = bufferX; i <= x2; i++)
         {
            setPixelBit(i, yForBottomStroke);
         }
      }
      if ((effects & TEXTSTYLE_STROKE_MIDDLE) > 0)
      {
         yForMiddleStroke = bufferY;
         yForMiddleStroke += lineHeight / 2;
         for (int i = bufferX; i <= x2; i++)
         {
            setPixelBit(i, yForMiddleStroke);
         }
      }
      return x2;
   }

   /**
    * ORs the glyph's column masks into the buffer, shifted down by bufferY. It returns the pen
    * position past the glyph, a one-pixel gap and charSpacing; a glyph crossing the buffer's edge
    * or last row is left out and the position returned unchanged.
    */
   private int appendGlyph(char glyph, int bufferX, int bufferY, BitmapFont font)
   {
      int lineHeight = font.width;
      int charWidth;
      boolean topClipped = false;
      boolean bottomClipped = false;
      int charSpacing = font.charSpacing;
      charWidth = font.charWidth(glyph);
      glyph -= ' ';
      if (bufferY < 0)
      {
         topClipped = true;
      }
      // The glyph height used here is the font's width field, so a shadow copy one row down can be
      // clipped while the glyph itself still fits.
      if (bufferY + lineHeight >= this.lineHeight)
      {
         bottomClipped = true;
      }
      // dead simple bounds checking 
      if (!topClipped && !bottomClipped && bufferX >= 0 && bufferX + charWidth < this.columns)
      {
         for (int i = 0; i < charWidth; i++)
         {
            int pixelBits = font.glyphs[glyph][i];
            pixelBits <<= bufferY;
            pixelColumns[i + bufferX] |= pixelBits;
         }
         bufferX += charWidth;
         bufferX++;
         bufferX += charSpacing;
      }
      return bufferX;
   }

   private void setPixelBit(int x, int y)
   {
      // y must stay below 32 to land on its own bit of the int mask.
      pixelColumns[x] |= 1 << y;
   }
}

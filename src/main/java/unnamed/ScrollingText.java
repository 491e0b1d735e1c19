/*
 * Displays wrapped text inside a fixed box that scrolls line by line or page by page with the up
 * and down key codes. setText measures the text through WrappedText once, storing total and
 * visible line counts. paint uses those counts with topLine to decide which arrows to draw, hands
 * drawing to WrappedText.drawParagraph from topLine, and sizes an optional scroll bar. handleKey
 * moves topLine and queues the click sound through GameRegistry.current.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingText extends GameRegistry {
    public WrappedText textLayout;
    public String text;
    public BitmapFont font;
    public int textColor;
    public boolean centered;
    public int topLine;
    public int totalLines;
    public int visibleLines;
    public boolean pagedScroll;
    public boolean dynamicText;
    public int arrowSpacing;
    public boolean hasDynamicArrows;
    public boolean useImageArrows;
    public Image arrowImage;
    public int arrowWidth;
    public int arrowHeight;
    public int topArrowX;
    public int topArrowY;
    public int bottomArrowX;
    public int bottomArrowY;
    public int arrowDestX;
    public int topArrowDestY;
    public int bottomArrowDestY;
    public boolean arrowsCentered;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarWidth;
    public int scrollBarHeight;
    public int scrollBarFillColor;
    public int scrollBarBorderColor;
    public int scrollThumbColor;
    public boolean hasScrollBar;
    public int clickSound;

    public ScrollingText(String text, BitmapFont font, WrappedText textLayout, int x, int y, int width, int height, boolean centered) {
        super(x, y, width, height);
        arrowSpacing = 4;
        arrowsCentered = true;
        this.font = font;
        this.textLayout = textLayout;
        this.centered = centered;
        textColor = 0xff000000;
        pagedScroll = false;
        dynamicText = true;
        clickSound = -1;
        // setText runs last, after font and textLayout are assigned, because it measures with
        // both.
        setText(text);
    }

    /**
     * Resets the view to the top.
     */
    private void setText(String text) {
        this.text = text;
        topLine = 0;
        // Line counts are computed only here, so they reflect the font and box size given at
        // construction.
        totalLines = textLayout.countLines(font, this.text, super.width);
        visibleLines = WrappedText.linesFitting(font, super.height, 0);
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        font.color = textColor;
        if (topLine > 0) {
            canScrollUp = true;
        }
        if (topLine + visibleLines < totalLines) {
            canScrollDown = true;
        }
        // An arrow shows only when text is hidden on that side, unless hasDynamicArrows forces it.
        if (canScrollUp || hasDynamicArrows) {
            if (useImageArrows) {
                BaseCanvas.drawRegion(g, arrowImage, topArrowX, topArrowY,
                        arrowWidth, arrowHeight, 0, arrowDestX, topArrowDestY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (arrowsCentered) {
                // Centered arrows sit at the box's horizontal middle, the top one 2 * arrowSpacing
                // above the box.
                drawArrow(g, -23, x + (width >> 1), y - (arrowSpacing << 1));
            } else {
                drawArrow(g, -23, x + width + arrowWidth / 2, y);
            }
        }
        if (canScrollDown || hasDynamicArrows) {
            if (useImageArrows) {
                BaseCanvas.drawRegion(g, arrowImage, bottomArrowX, bottomArrowY,
                        arrowWidth, arrowHeight, 0, arrowDestX, bottomArrowDestY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (arrowsCentered) {
                // The bottom arrow sits 2 * arrowSpacing below the box's bottom edge, raised by
                // the font height.
                drawArrow(g, -20, x + (width >> 1),
                        y + height + (arrowSpacing << 1) - font.height);
            } else {
                drawArrow(g, -20, x + width + arrowWidth / 2, y + height - 1);
            }
        }
        int textX = x;
        int alignFlags = 0;
        // Centered text is drawn from the box's middle x with align flag 0x10000 instead of from
        // the left edge.
        if (centered) {
            textX += width >> 1;
            alignFlags = 0x10000;
        }
        textLayout.drawParagraph(g, font, text, textX, y, width, height,
                topLine, alignFlags, dynamicText);
        if (hasScrollBar) {
            g.setColor(scrollBarFillColor);
            g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            g.setColor(scrollBarBorderColor);
            g.drawRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
            int scrollIndicatorHeight;
            // Thumb height is visibleLines / totalLines of the bar, rounded up, then kept between
            // 2 and the bar height; 5 visible of 12 lines on a 100-pixel bar gives (500 + 11) / 12
            // = 42.
            if ((scrollIndicatorHeight = (visibleLines * scrollBarHeight
                    + totalLines - 1) / totalLines) < 2) {
                scrollIndicatorHeight = 2;
            }
            if (scrollIndicatorHeight > scrollBarHeight) {
                scrollIndicatorHeight = scrollBarHeight;
            }
            // The thumb offset scales topLine the same way: topLine 7 gives 7 * 100 / 12 = 58.
            int scrollIndicatorY = topLine * scrollBarHeight / totalLines;
            g.setColor(scrollThumbColor);
            g.fillRect(scrollBarX + 1, scrollBarY + scrollIndicatorY,
                    scrollBarWidth - 1, scrollIndicatorHeight);
        }
    }

    /**
     * Returns -3 when the view moved, -2 when an up or down key came at the limit, and -1 for any
     * other key.
     */
    public final int handleKey(int key) {
        switch (key) {
            case -23: {
                if (topLine > 0) {
                    if (!pagedScroll) {
                        topLine--;
                    } else {
                        // A page step moves visibleLines - 1 lines, so one line stays on screen
                        // across pages; it is clamped at the top.
                        topLine -= visibleLines - 1;
                        if (topLine < 0) {
                            topLine = 0;
                        }
                    }
                    GameRegistry.current.queueSound(clickSound, 1);
                    return -3;
                }
                return -2;
            }
            case -20: {
                if (topLine + visibleLines < totalLines) {
                    if (!pagedScroll) {
                        topLine++;
                    } else {
                        topLine += visibleLines - 1;
                        // With 5 visible of 12 lines, paging down from 0 gives 4; the next step
                        // gives 8, which is clamped to 7, the last full page.
                        if (topLine + visibleLines > totalLines) {
                            topLine = totalLines - visibleLines;
                        }
                    }
                    GameRegistry.current.queueSound(clickSound, 1);
                    return -3;
                }
                return -2;
            }
        }
        return -1;
    }
}

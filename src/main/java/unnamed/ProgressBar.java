/*
 * Item that draws a progress bar in one of two forms, chosen by the constructor. The first
 * constructor builds an inline bar: optional left and right labels around a track filled to a
 * percent clamped to 0–100, painted by onDraw. The second builds a splash bar of barWidth by
 * barHeight centred in its box. drawAt paints it bevelled or flat with a gradient fill, and in the
 * bevelled look a centred label turns white where the fill covers it. setPercent asks for new
 * bounds only when the value changes.
 */
package unnamed;

public final class ProgressBar extends Item {

  private int verticalPadding;
  private int leftPadding;
  private int rightPadding;
  private TextRenderer font;
  private String leftLabel;
  private String rightLabel;
  private int percent;
  private TextRenderer altFont;
  /** Size of the splash bar inside the item's box. */
  public int barWidth;
  public int barHeight;
  private String text;
  private int gradientStart;
  private int gradientEnd;
  /** Splash bar look: 0 bevelled with a label, 1 flat. */
  public int barStyle;
  private int borderColor;
  private int fillColor;

  public final void setGradient(int start, int end) {
    this.gradientStart = start;
    this.gradientEnd = end;
  }

  public final void setPercent(int percent) {
    if (percent != this.percent) {
      this.percent = percent;
      updateBounds();
    }
  }

  public final void onDraw(CanvasPainter painter, int left, int top) {
    painter.setTextRenderer(font);
    // The track starts after a 4-pixel margin, the left label area and another 4 pixels, and its
    // length removes both label areas and 16 pixels. For example, width 200, left 40 and right 30
    // give length 114, and 50% fills 57.
    int x = left + 4 + leftPadding + 4;
    // verticalPadding holds the top padding and is used as the vertical offset.
    int y = top + verticalPadding;
    int barLength = width - leftPadding - rightPadding - 16;
    if (leftLabel != null) {
      painter.setColor(-16777216);
      painter.drawTextAt(leftLabel, left + 4, y);
    }

    painter.setColor(15199992);
    painter.fillRectangle(x, y, barLength, font.getLineHeight());
    painter.setColor(4218283);
    // Integer maths truncates, so 114*33/100 fills 37 pixels.
    painter.fillRectangle(x, y, barLength * percent / 100, font.getLineHeight());
    if (rightLabel != null) {
      painter.setColor(-16777216);
      // The right label starts rightPadding+4 pixels from the right edge, inside its reserved
      // area.
      painter.drawTextAt(rightLabel, left + width - rightPadding - 4, y);
    }
  }

  public ProgressBar(int totalWidth, TextRenderer textFont, int padding, int leftWidth, int rightWidth, String
          left, String right, int value) {
    // Height is the padding above, one text line, and the same padding below.
    super(0, 0, totalWidth, padding + textFont.getLineHeight() + padding);
    // Clamps the value to 0–100: -5 gives 0, 150 gives 100 and 42 stays 42.
    int clamped = 100;
    if (value >= 0) {
      clamped = value > clamped ? clamped : value;
    } else {
      clamped = 0;
    }

    this.font = textFont;
    this.verticalPadding = padding;
    this.leftPadding = leftWidth;
    this.rightPadding = rightWidth;
    this.leftLabel = left;
    this.rightLabel = right;
    this.percent = clamped;
  }

  /**
   * The splash loading bar: a bar of width by height centred in a box of boxWidth by boxHeight
   * at (x, y), with text drawn over it.
   */
  public ProgressBar(int x, int y, int boxWidth, int boxHeight,
             TextRenderer font, TextRenderer altFont,
             int width, int height, String text) {
    super(x, y, boxWidth, boxHeight);
    this.gradientStart = -14910244;
    this.gradientEnd = -15444558;
    this.borderColor = -14006936;
    this.fillColor = -6710887;
    this.font = font;
    this.altFont = altFont;
    this.barWidth = width;
    this.barHeight = height;
    this.text = text;
  }

  /**
   * Centres the text in a w by h area starting at (x, y), capped at barWidth-8 pixels and
   * truncated to fit. For example, with w 200, barWidth 160 and text 180 wide, drawWidth is 152
   * and textX is x+24. With h 40 and line height 12, textY is y+14.
   */
  private void drawText(CanvasPainter painter, int x, int y,
                         int w, int h, int color) {
    // Null or empty text draws nothing.
    if (text == null || text.length() == 0) {
      return;
    }

    TextRenderer renderer = (0 != 0)
            ? altFont : font;

    int measuredWidth = renderer.measureWidth(text);
    int inner = barWidth - 8;
    int drawWidth = Math.min(measuredWidth, inner);
    int textY = h - renderer.getLineHeight();
    int textX = x + (w - drawWidth) / 2;
    textY = y + textY / 2;

    if (0 != 0) {
      color = -65536;
    }

    painter.setTextRenderer(renderer);
    painter.setColor(color);
    TextLayout.drawTruncatedText(painter, textX, textY, text, drawWidth);
  }

  /**
   * Paints the splash bar with its box at (x, y).
   */
  public final void drawAt(CanvasPainter painter, int x, int y) {
    int filled;
    int borderX;
    int borderY;
    int bw = width;
    int bh = height;
    // filled first holds the horizontal centring offset and is later reused as the filled width.
    // For example, a box of 200 and a bar of 160 place the bar at x+20, and 25% then fills 40.
    filled = (bw - barWidth) / 2;
    borderY = (bh - barHeight) / 2
            + y;
    borderX = filled + x;
    filled = barWidth * percent / 100;
    if (barStyle == 0) {
      painter.setColor(borderColor);
      // Two frames surround the bar: a sunken one 3 pixels out and a ridge 1 pixel out.
      BlockBox.paintSunkenBorder(painter, borderX - 3, borderY - 3,
              barWidth + 6, barHeight + 6);
      painter.setColor(fillColor);
      BlockBox.paintRidgeBorder(painter, borderX - 1, borderY - 1,
              barWidth + 2, barHeight + 2);
      // The black label is drawn before the fill so the gradient covers it. The white copy below
      // restores it over the filled part.
      drawText(painter, x, y, bw, bh, -16777216);
      if (filled > 0) {
        BlockBox.paintVerticalGradient(painter, gradientStart, gradientEnd,
                borderX, borderY, filled, barHeight);
      }
    } else if (barStyle == 1) {
      painter.setColor(fillColor);
      painter.fillRectangle(borderX, borderY, barWidth, barHeight);
      if (filled > 0) {
        BlockBox.paintHorizontalGradient(painter, gradientEnd,
                gradientStart, borderX, borderY, filled, barHeight);
      }
    }
    int savedX;
    int savedY;
    int savedW;
    int savedH;
    // The clip is saved so it can be restored after the temporary clip to the filled area.
    savedX = painter.getClipX();
    savedY = painter.getClipY();
    savedW = painter.getClipWidth();
    savedH = painter.getClipHeight();
    // Redraw the label in white over the filled part only.
    painter.clipTo(borderX, borderY, filled, barHeight);
    if (barStyle == 0) {
      drawText(painter, x, y, bw, bh, -1);
    }
    // Restores the caller's clip, so later painting is not limited to the filled area.
    painter.setClip(savedX, savedY, savedW, savedH);
  }
}

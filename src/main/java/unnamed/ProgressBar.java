package unnamed;

public final class ProgressBar extends Item {

  private int barWidth;
  private int leftPadding;
  private int rightPadding;
  private TextRenderer font;
  private String leftLabel;
  private String rightLabel;
  private int percent;

  public final void onDraw(CanvasPainter painter, int left, int top) {
    painter.setTextRenderer(font);
    int x = left + 4 + leftPadding + 4;
    // barWidth holds the top padding and is used as the vertical offset.
    int y = top + barWidth;
    // 4 px margins plus the label widths are reserved. Example: width 200, left 40, right 30 gives
    // a 114 px bar.
    int barLength = width - leftPadding - rightPadding - 16;
    if (leftLabel != null) {
      painter.setColor(-16777216);
      painter.drawTextAt(leftLabel, left + 4, y);
    }

    painter.setColor(15199992);
    painter.fillRectangle(x, y, barLength, font.getHeight2());
    painter.setColor(4218283);
    // percent is clamped to 0..100, so the fill never exceeds the track. Example: 114 px at 50%
    // fills 57.
    painter.fillRectangle(x, y, barLength * percent / 100, font.getHeight2());
    if (rightLabel != null) {
      painter.setColor(-16777216);
      painter.drawTextAt(rightLabel, left + width - rightPadding - 4, y);
    }
  }

  public ProgressBar(int totalWidth, TextRenderer textFont, int padding, int leftWidth, int rightWidth, String
          left, String right, int value) {
    super(0, 0, totalWidth, padding + textFont.getHeight2() + padding);
    // Clamps into 0..100: -5 becomes 0 and 150 becomes 100.
    int clamped = 100;
    if (value >= 0) {
      clamped = value > clamped ? clamped : value;
    } else {
      clamped = 0;
    }

    this.font = textFont;
    this.barWidth = padding;
    this.leftPadding = leftWidth;
    this.rightPadding = rightWidth;
    this.leftLabel = left;
    this.rightLabel = right;
    this.percent = clamped;
  }
}

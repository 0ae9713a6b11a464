package unnamed;

/**
 * A push button of the map overlays: one glyph of the theme's sheet (another one while the button
 * is disabled), or a bar with a line of text.
 */
public class ButtonWidget extends Item {

  public boolean enabled = true;
  private char icon;
  private char disabledIcon;
  private String text;

  public ButtonWidget(int x, int y, char icon, char disabledIcon) {
    // Sized by the enabled glyph's metrics only. Negative metrics become 0.
    super(x, y, Math.max(0, CharUtil.getDefault().sheet.getAdvanceWidth(icon)),
        Math.max(0, CharUtil.getDefault().sheet.getLeftBearing(icon)));
    this.icon = icon;
    this.disabledIcon = disabledIcon;
  }

  public ButtonWidget(int x, int y, int width, int height, String text) {
    super(x, y, width, height);
    this.text = text;
  }

  public void onDraw(CanvasPainter painter, int x, int y) {
    CharUtil theme = CharUtil.getDefault();
    if (text != null) {
      painter.setColor(0xFF2A4568);
      painter.fillRectangle(x, y, width, height);
      painter.setColor(0xFFFFFFFF);
      // Centred; integer division leaves an odd spare pixel right of or below the text.
      theme.font.drawText(painter, text, x + (width - theme.font.measureWidth(text)) / 2,
          y + (height - theme.font.getLineHeight()) / 2);
    } else {
      // Only icon buttons show the disabled state; a text button draws the same either way.
      char glyph = enabled ? icon : disabledIcon;
      theme.sheet.drawGlyph(glyph, painter, x + (width - theme.sheet.getAdvanceWidth(glyph)) / 2,
          y + (height - theme.sheet.getLeftBearing(glyph)) / 2);
    }
  }
}

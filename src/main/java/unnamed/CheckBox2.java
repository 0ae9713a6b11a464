package unnamed;

public final class CheckBox2 extends Widget {
  private final WrappedTextItem box;
  private boolean checked;
  public boolean pressed = false;
  public int color;

  public final int getMaxHeight() {
    int textHeight = this.box.getMaxHeight();
    // Integer.MAX_VALUE means unbounded and is passed through instead of having padding added.
    return textHeight != 2147483647 ? Math.max(this.textWidth(), textHeight)
        + 8 : 2147483647;
  }

  private void layoutText(int totalWidth) {
    int textLeft = 4 + this.textWidth() + 4;
    // Clamped at zero. Example: totalWidth 30 with textLeft 28 leaves 0 rather than -2.
    int textSpace = Math.max(0, totalWidth - 4 - textLeft);
    this.box.setLocation(textLeft, 4);
    this.box.setWidth(textSpace);
    // Height is the taller of the box and the text, plus 4 px above and below.
    this.setSize(totalWidth, Math.max(this.textWidth(), this.box.height) + 8);
  }

  public final void onSizeChanged(int newWidth, int newHeight) {
    this.layoutText(newWidth);
  }

  private int textWidth() {
    // The box side is the font height minus 4, so the box tracks the label font size.
    return this.box.font.getLineHeight() - 4;
  }

  public CheckBox2(TextRenderer font, String text) {
    this.checked = true;
    this.box = new WrappedTextItem(font, text);
    this.appendChild(this.box);
    this.color = -16777216;
  }

  public final void setPressed(boolean pressed) {
    this.pressed = pressed;
    this.updateBounds();
  }

  public final int getMaxWidth() {
    int textWidth = this.box.getMaxWidth();
    return textWidth != 2147483647 ? 4 + this.textWidth() + 4
        + textWidth + 4 : 2147483647;
  }

  public final int getHitIndex(TextRange me) {
    int result = -2;
    // While checked is true, key 7 on the focused box toggles pressed and is consumed with -2.
    // Other keys, another box's, or a false checked, use the default handling.
    if (!this.checked || me.action != 7 || !this.isCurrent()) {
      result = super.getHitIndex(me);
    } else {
      boolean toggled = this.pressed ? false : true;
      this.setPressed(toggled);
    }

    return result;
  }

  public final boolean isPassThrough() {
    return this.checked;
  }

  public final void onDraw(CanvasPainter painter, int x, int y) {
    int nx = x + 4;
    int ny = y + 4;
    int nSize = this.textWidth();

    BlockBox.paintCheckBox(painter, nx, ny, nSize, this.pressed, this.checked);
    if (this.isCurrent()) {
      BlockBox.paintFocusRing(painter, nx, ny, nSize, nSize);
    }

    WrappedTextItem label = this.box;
    int color;
    // Grey when checked is false. The highlight colour applies when current; otherwise the
    // configurable color is used.
    if (this.checked) {
      if (!this.isCurrent()) {
          color = this.color;
      }
      else {
        color = -11103760;
      }
    }
    else {
      color = -7566196;
    }

    label.color = color;
    super.onDraw(painter, x, y);
  }

  /**
   * Ignores both arguments and lays out again at the current width.
   */
  public final void onPositionChanged(int oldX, int oldWidth) {
    this.layoutText(this.width);
  }
}

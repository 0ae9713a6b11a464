/*
 * A check box widget made of a square box at a 4-pixel margin and a wrapped text label, which is
 * its only child. The box side is the label font's line height minus 4. layoutText places the
 * label to the right of the box and sizes the widget to the taller of box and label plus 8. Size
 * and position changes both re-run that layout, and onDraw sets the label colour before the
 * children are painted.
 */
package unnamed;

public final class CheckBox2 extends Widget {
  private final WrappedTextItem label;
  private boolean enabled;
  public boolean checked = false;
  public int textColor;

  /**
   * Integer.MAX_VALUE from the label means unbounded and is passed through unchanged, so adding
   * the padding cannot overflow it.
   */
  public final int getMaxHeight() {
    int textHeight = this.label.getMaxHeight();
    return textHeight != Integer.MAX_VALUE ? Math.max(this.getBoxSize(), textHeight)
        + 8 : Integer.MAX_VALUE;
  }

  /**
   * Text starts after the margin, the box and a 4-pixel gap. For example, a box of 12 gives
   * textLeft 20, and a width of 100 leaves 100-4-20 = 76 for the label. The width is clamped at 0
   * on narrow widths.
   */
  private void layoutText(int totalWidth) {
    int textLeft = 4 + this.getBoxSize() + 4;
    int textSpace = Math.max(0, totalWidth - 4 - textLeft);
    this.label.setLocation(textLeft, 4);
    this.label.setWidth(textSpace);
    // Height is read after setWidth, so it reflects the label as rewrapped to the new width.
    this.setSize(totalWidth, Math.max(this.getBoxSize(), this.label.height) + 8);
  }

  public final void onSizeChanged(int newWidth, int newHeight) {
    this.layoutText(newWidth);
  }

  private int getBoxSize() {
    return this.label.font.getLineHeight() - 4;
  }

  public CheckBox2(TextRenderer font, String text) {
    this.enabled = true;
    this.label = new WrappedTextItem(font, text);
    this.appendChild(this.label);
    this.textColor = -16777216;
  }

  public final void setChecked(boolean checked) {
    this.checked = checked;
    this.updateBounds();
  }

  /**
   * Passes MAX_VALUE through like getMaxHeight. Otherwise the width is the left margin, box, gap,
   * text width and right margin.
   */
  public final int getMaxWidth() {
    int textWidth = this.label.getMaxWidth();
    return textWidth != Integer.MAX_VALUE ? 4 + this.getBoxSize() + 4
        + textWidth + 4 : Integer.MAX_VALUE;
  }

  public final int handleKey(TextRange key) {
    int result = -2;
    // While enabled is true, key 7 on the focused box toggles checked and is consumed with -2.
    // Other keys, another box's, or a false enabled, use the default handling.
    if (!this.enabled || key.action != 7 || !this.isCurrent()) {
      result = super.handleKey(key);
    } else {
      boolean toggled = this.checked ? false : true;
      this.setChecked(toggled);
    }

    return result;
  }

  public final boolean takesFocus() {
    return this.enabled;
  }

  public final void onDraw(CanvasPainter painter, int x, int y) {
    int boxX = x + 4;
    int boxY = y + 4;
    int boxSize = this.getBoxSize();

    BlockBox.paintCheckBox(painter, boxX, boxY, boxSize, this.checked, this.enabled);
    if (this.isCurrent()) {
      BlockBox.paintFocusRing(painter, boxX, boxY, boxSize, boxSize);
    }

    int color;
    // Grey when enabled is false. The highlight colour applies when current; otherwise the
    // configurable textColor is used.
    if (this.enabled) {
      if (!this.isCurrent()) {
          color = this.textColor;
      }
      else {
        color = -11103760;
      }
    }
    else {
      color = -7566196;
    }

    this.label.color = color;
    super.onDraw(painter, x, y);
  }

  /**
   * Ignores both arguments and re-lays out at the current width.
   */
  public final void onPositionChanged(int oldX, int oldWidth) {
    this.layoutText(this.width);
  }
}

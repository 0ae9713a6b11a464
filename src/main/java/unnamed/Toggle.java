package unnamed;

/**
 * A push button showing a wrapped label.
 * <p>
 * A Toggle can show as disabled through the {@link #enabled} flag.
 */
public final class Toggle extends BaseWidget {

  private static int[] colorsPrimary = { 
    -4860423, 4347539, 155334
  };
  private static int[] colorsSecondary = { 
    155334, 4347539, -4860423
  };

  private static int[][] bgColorGrid = { { 
    16777215, colorsPrimary[0], colorsPrimary[0]
  }, { 
    colorsPrimary[0], colorsPrimary[0], colorsPrimary[1]
  }, { 
    colorsPrimary[0], colorsPrimary[1], colorsPrimary[2]
  }, };
  private static int[][] borderColorGrid = { { colorsPrimary[0],
    colorsPrimary[0] }, { colorsPrimary[1], colorsPrimary[1] },
      { colorsPrimary[2], colorsPrimary[2] }, };
  private static int[][] fillColorGrid = { { colorsSecondary[2],
    colorsSecondary[1], colorsSecondary[0] }, { colorsSecondary[2],
    colorsSecondary[2], colorsSecondary[1] }, { 16777215,
    colorsSecondary[2], colorsSecondary[2], }, };

  public final boolean takesFocus() {
    return enabled;
  }

  /**
   * Whether or not the button is enabled; changes the colors used
   * for drawing.
   */
  public boolean enabled = true;

  /**
   * The color used to draw text when enabled and not pressed.
   */
  private int textColor = -14006936;

  // the x-coordinate of the whole line
  private int lineX;

  // the alignment of the widget within the line
  private int alignment;

  // the width of the whole line
  private int lineWidth;

  /** The widget's contents after wrapping. */
  private String[] lines;

  private boolean layoutDirty;

  public final int getAvailableWidth() {
    // Subtracts the 7-pixel padding on each side, the same 2 * 7 added in the constructor and in
    // onPositionChanged.
    return width - 14;
  }

  /**
   * The widest the button may become.
   */
  private final int innerWidth;

  /**
   * Creates a {@code Toggle}.
   * @param x the x-coordinate of the whole line
   * @param alignment horizontal alignment within the line
   * @param width the width of the whole line
   */
  public Toggle(
      int x, int y, String label, TextRenderer style, int alignment,
      int width) {
    super(x, y, 0, 0, 
        0, 0, style);
    this.label = label;
    this.alignment = alignment;
    this.lineWidth = width;
    this.lineX = x;
    // Line width less 4 on each side, e.g. 100 gives 92; the initial width is the label width plus
    // 14, capped at this.
    this.innerWidth = width
        - 2 * 4;

    setWidth(Math.min(
        innerWidth, this.style.measureWidth(this.label) + 2 * 7));
  }

  private void layoutText() {
    layoutDirty = true;
    // alignment: 0 left, 1 centre, 2 right; e.g. line x 10, line width 100, width
    // 60 gives x 30 centred or 50 right.
    switch (alignment) {
      case 0:
        setX(lineX);
        break;
      case 1:
        setX(lineX + ((lineWidth - width) / 2));
        return;
      case 2:
        setX(lineX + lineWidth
            - width);
        return;
      default:
        break;
    }
  }

  /** @see BaseWidget#handleKey */
  public final int handleKey(TextRange key) {
    if (!isCurrent()) {
      return super.handleKey(key);
    }
    switch (key.action) {
      case 7:
        return -3;
      default:
        return super.handleKey(key);
    }
  }

  /**
   * Updates width, height and the x position after the
   * position or the available width changed.
   */
  public final void onPositionChanged(int oldX, int oldWidth) {
    // When set, this call only clears the flag, so each layout pass skips the next position change
    // once.
    if (layoutDirty) {
      layoutDirty = false;
    } else {
      if (oldX != this.posX) {
        layoutText();
      }
      if (oldWidth != this.width) {
        // Update the height text to be multiline 
        if ((style.measureWidth(label)) 
            <= getAvailableWidth()) {
          lines = 
            new String[] {
            label
          };
        } else {
          lines = BlockBox.wrapText(getAvailableWidth(),
              6, style, label, 0, 
              false);
        }
        layoutDirty = true;
        // Height is lines times line height plus 14, e.g. 2 lines of 12 gives 38.
        setHeight
          ((style.getLineHeight() * lines.length) + 8 + 6);
        // Update the width to balance
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
          int currentWidth = style.measureWidth(lines[i]);
          if (maxWidth < currentWidth) {
            maxWidth = currentWidth;
          }
        }
        layoutDirty = true;
        // Width shrinks to the widest wrapped line plus 14, then x is realigned for the new width.
        setWidth(maxWidth + 2
            * 7);
        layoutText();
      }
    }
  }

  /**
   * Draws the widget.
   * (x, y) is the upper left hand corner of the widget.
   */
  public final void onDraw(
      CanvasPainter painter, int x, int y) {
    // The pressed look needs both focus and enabled.
    boolean pressed = isCurrent() && this.enabled;
    int borderWidth = (pressed ? 1
        : 0);
    if (pressed) {
      BlockBox.paintBevelBorder(painter, x, y, width,
          height, bgColorGrid, colorsPrimary, borderColorGrid,
          fillColorGrid, colorsSecondary);
    } else {
      BlockBox.paintSunkenBorder(painter, x, y, width,
          height);
    }

    // draw the internal fill
    int topFill = !this.enabled ? -1 : 
      (!isCurrent() ? 16579836
      : 8104929);
    int bottomFill = !this.enabled ? -1
      : (!isCurrent() ? 15658734 : 155334);
    int textLeft = x + 4 + 3;
    BlockBox.paintVerticalGradient(painter, topFill, bottomFill,
        x + 3, y + 3, width - 6, height - 6);

    // draw the text
    int textTop = y + 4 + 3;
    style.setTextColor(borderWidth == 0 ? 
        (this.enabled ? textColor
      : -3618616) : -1);
    // lines is set only in onPositionChanged with a changed width, which must happen before the
    // first draw; each line is centred, e.g. available 80, line 50 gives offset 15.
    for (int i = 0; i < lines.length; ++i) {
      int lineX = textLeft + (getAvailableWidth() 
          - style.measureWidth(lines[i])) / 2;
      style.drawText(painter, lines[i], lineX, textTop
          + (i * style.getLineHeight()));
    }

    // draw a highlight line at the top when focused
    if (isCurrent()) {
      painter.setColor(12638193);
      painter.fillRectangle(x + 3, y + 2, width
          - 6, 1);
    }
  }

}

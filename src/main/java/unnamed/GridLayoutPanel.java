/*
 * Flows a sequence of strings inline as WrappedTextItem children, with each label continuing on
 * the line where the previous one ended. relayout runs on construction and whenever the width
 * changes. It rebuilds all children, puts every line on a shared baseline, hands each finished row
 * of children to alignRow, and sets the panel height from the last line's y.
 */
package unnamed;

/**
 * Flows labels inline like wrapped text, using styles[i] to render labels[i]. styles must therefore
 * be at least as long as labels.
 */
public final class GridLayoutPanel extends Widget {

  private TextRenderer[] styles;
  private String[] labels;

  public GridLayoutPanel(int x, int y, int width, TextRenderer[] styles, String[] labels) {
    super(x, y, width, 0);

    this.styles = styles;
    this.labels = labels;
    relayout();
  }

  public final void onPositionChanged(int oldX, int oldWidth) {
    if (oldWidth != width) {
      this.relayout();
    }
  }

  private void relayout() {
    int availableWidth = width;
    this.removeAllChildren();
    if (labels == null || labels.length == 0) {
      setHeight(0);
      return;
    }

    int lineHeight = 0;
    int baseline = 0;

    // One shared line height and baseline, taken as the maxima over all styles, keep mixed styles
    // on a common baseline.
    for (int index = 0; index < this.styles.length; ++index) {
      lineHeight = Math.max(lineHeight, this.styles[index].getLineHeight());
      baseline = Math.max(baseline, this.styles[index].getBaseline());
    }

    // activeRowStart is the child index where the current row begins, or -1 before any row.
    // maxRowIndex counts the children appended so far, so it is also the index of the next child.
    int activeRowStart = -1;
    int column = 0;
    int nextColumn = 0;
    int maxRowIndex = 0;
    int curY = 0;
    for (int curLabelIndex = 0; curLabelIndex < this.labels.length; ++curLabelIndex) {
      // The current column is passed to wrapText and only the first line is placed at it. Later
      // lines are placed at x 0, because column is reset after each line.
      String[] lines = BlockBox.wrapText(availableWidth, 2147483647, this.styles[curLabelIndex], this.labels[curLabelIndex], column, true);
      for (int lineI = 0; lineI < lines.length; ++lineI) {
        // Shifts each line down by the shared baseline minus its own style's baseline. For
        // example, a shared baseline of 12 and a style baseline of 9 move the line down 3.
        int yPos = curY + lineI * lineHeight + baseline - this.styles[curLabelIndex].getBaseline();
        Item newItem = new WrappedTextItem(column, yPos, this.styles[curLabelIndex], lines[lineI]);
        appendChild(newItem);

        // A line at column 0 opens a new row, so the row that was open (activeRowStart up to the
        // previous child) is aligned first.
        if (column == 0) {
          if (activeRowStart != -1) {
            alignRow(activeRowStart, maxRowIndex - 1);
            activeRowStart = maxRowIndex;
          }
          else {
            activeRowStart = maxRowIndex;
          }
        }

        ++maxRowIndex;
        // Sets where the next label starts. After the first line, it is the column plus the width
        // plus 4. After a wrapped line, which begins at 0, it is just the width plus 4. For
        // example, column 30 and width 50 give 84.
        if (lineI != 0) {
          nextColumn = newItem.width + 4;
        }
        else {
          nextColumn = column + newItem.width + 4;
        }

        column = 0;
      }

      // curY advances only by the extra wrapped lines, so a one-line label keeps the next label on
      // the same row.
      curY += (lines.length - 1) * lineHeight;
      column = nextColumn;
    }

    // Aligns the last open row, which the loop never closes. The height then covers the final
    // line.
    alignRow(activeRowStart, maxRowIndex - 1);
    setHeight(curY + lineHeight);
  }

  /**
   * Shifts children startIdx through endIdx inclusive by an offset derived from the free space
   * after the row's last child. A zero offset leaves them in place.
   */
  private void alignRow(int startIdx, int endIdx) {
    int offset = 0;
    Item lastChild = this.getChild(endIdx);
    switch (0) {
      case 1: {
        int space = this.width - lastChild.posX - lastChild.width;
        offset = space / 2;
        break;
      }
      case 2: {
        int space = this.width - lastChild.posX - lastChild.width;
        offset = space;
        break;
      }
    }

    if (offset != 0) {
      while (startIdx <= endIdx) {
        Item child = this.getChild(startIdx);
        child.setX(child.posX + offset);
        ++startIdx;
      }
    }
  }
}

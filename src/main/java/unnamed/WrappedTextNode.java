package unnamed;

/**
 * Text node whose text may be wrapped over several lines.
 */
public final class WrappedTextNode extends Item {

  /**
   * The UI element owning the text node.
   */
  public Element2 owner;

  /**
   * Whether the text node takes the focus: the first text of a link.
   */
  public boolean focusable;

  /**
   * The actual text (String).
   */
  public String text;

  /**
   * Triples holding the offset of a run in the string, the length of the run,
   * and the position on the line in pixels.
   */
  public short runs[];

  /**
   * @return The resolved text painter for the node.
   */
  public final TextRenderer getFont() {
    return owner.style.getFont();
  }

  /**
   * @return True if the text node is focusable, the first text of a link, which
   * takes the focus.
   */
  public final boolean takesFocus() { return focusable; }

  /**
   * @return True if the node has the focus: it and each item above it is its parent's
   * selection.
   */
  public final boolean hasFocus() {
    for (Item item = this; item.parent != null; item = item.parent) {
      if (item.parent.getSelected() != item) {
        return false;
      }
    }
    return parent != null;
  }

  /**
   * @return The page the node is on.
   */
  public final HtmlPage getPage() {
    return owner.document;
  }

  /**
   * @return The number of horizontal runs.
   */
  public final int getRunCount() {
    // With no runs the whole text is one line, so the count is 1 rather than 0.
    return (runs != null) ? (runs.length / 3) : 1;
  }

  /**
   * Initialize the metrics node with text.
   */
  public WrappedTextNode(Element2 owner, String text, boolean focusable) {
    this.owner = owner;
    this.text = text;
    this.focusable = focusable;

    // A focusable node that already has the focus marks its owner focused.
    if ((focusable) && (hasFocus())) {
      owner.focus();
    }
  }

  /**
   * Notification that the node's focus changed.
   */
  public final void refreshBounds(boolean gainedFocus) {
    // Called true when the node gains the focus and false when it loses it; a focusable node
    // marks its owner focused on gaining it, and the page is repainted either way.
    if ((focusable) && (gainedFocus)) {
      owner.focus();
    }

    getPage().relayout();
  }

  /**
   * Add the padding before the last line and shift the last run.
   */
  public final void adjustOffset(int offset, int lineHeight, Cursor cursor) {
    // The padding is the extra line height above the font height; runs must be non-null here,
    // since the last entry of the final triple is shifted.
    midPad = cursor.offsetBy(lineHeight - getFont().getLineHeight());
    setHeight(height + midPad);
    // The last short is the pixel position of the last run, so this moves only the last line
    // sideways.
    runs[runs.length - 1] += offset;
  }

  /**
   * Vertical space above the first line.
   */
  private int topPad;

  /**
   * Extra space after the first line.
   */
  private int bottomPad;

  /**
   * Extra space before the last line.
   */
  private int midPad;

  /**
   * @return The next text node in the flow.
   */
  private static WrappedTextNode nextSegment(BlockBox par, int index) {
    if ((index + 1) < par.contents.size()) {
      Object child = par.contents.elementAt(index + 1);

      if (child instanceof WrappedTextNode) {
        return (WrappedTextNode) child;
      }
    }

    return null;
  }

  /**
   * Find the break position, going on into the following text nodes.
   */
  private final int findBreak(BlockBox par, int index, char ch, int i,
      int pos, int start, int last) {
    // Characters below the table length use the cached widths; all others ask the renderer.
    final int[] widths = this.owner.style.getCharWidths();
    final TextRenderer r = this.getFont();
    final String str = this.text;
    final int end = str.length();

    // A newline ends the search and returns the index just past it.
    while (ch != '\n') {
      // Integer.MAX_VALUE for start means no break was seen yet on a full-width first line, so
      // overflow alone does not force a break there.
      if ((pos > last) && (start != Integer.MAX_VALUE)) {
        return start;
      }

      if (i < end) {
        char nextChar = str.charAt(i);

        // A break is allowed before nextChar, so start records the index of the character that may
        // begin the next line.
        if (Alignment.isBreak(ch, nextChar)) {
          start = i;
        }

        i++;

        int charWidth = (nextChar < widths.length) ? widths[nextChar] : r.charWidth(nextChar);

        ch = nextChar;
        pos += charWidth;
        continue;
      }

      WrappedTextNode next = nextSegment(par, index);

      if (next != null) {
        // Indexes passed to the next node are relative to its own text, so this node's length is
        // taken off; the result is shifted back by end.
        int nodeIndex = i - end;

        // The two sentinels must pass through unchanged, or subtracting end would make them look
        // like real offsets.
        if ((start != Integer.MIN_VALUE) && (start != Integer.MAX_VALUE)) {
          start -= end;
        }

        int nodeLength = next.findBreak(par, index + 1, ch, nodeIndex,
            pos, start, last);

        if ((Integer.MIN_VALUE < nodeLength) && (nodeLength < Integer.MAX_VALUE)) {
          return end + nodeLength;
        }

        return nodeLength;
      }

      // Integer.MAX_VALUE tells the caller the rest of the flow fits on this line.
      if (pos <= last) {
        return Integer.MAX_VALUE;
      }

      // The text overflowed; the last break found is used, or the sentinel if there was none.
      return start;
    }

    return i;
  }

  /**
   * Determine the break point from the index and position.
   */
  private int findBreakFrom(BlockBox par, int index, int i, int last,
      boolean first) {
    final String str = this.text;
    final int end = str.length();

    if (i < end) {
      char ch = str.charAt(i);

      // The first character counts even when it is too wide, so every line takes at least one
      // character.
      int pos = this.getFont().charWidth(ch);
      // On a normal-width line with no break the text may overflow (MAX_VALUE); on a narrowed line
      // MIN_VALUE marks that nothing fits, which layout clamps to 0.
      int start = (first) ? Integer.MAX_VALUE : Integer.MIN_VALUE;

      return findBreak(par, index, ch, i + 1, pos, start, last);
    } else {
      WrappedTextNode next = nextSegment(par, index);

      if (next != null) {
        // Example: with end 5 and i 7, the search goes on at index 2 of the next node and a result
        // of 3 comes back as 8.
        int len = next.findBreakFrom(par, index + 1, i - end, last, first);

        if ((len > Integer.MIN_VALUE) && (len < Integer.MAX_VALUE)) {
          return end + len;
        } else {
          return len;
        }
      } else {
        return Integer.MAX_VALUE;
      }
    }
  }

  /**
   * Resolve the line layout.
   *
   * @return The line break offset between text nodes.
   */
  public final int layout(int index, Cursor cursor, int nextLine, int nextOffset,
      int nextWidth) {
    this.topPad = 0;
    this.bottomPad = 0;
    this.midPad = 0;

    final BlockBox par = (BlockBox) this.parent;
    final TextRenderer r = this.getFont();
    final int width = this.width;
    final int lineHeight = r.getLineHeight();
    // space is narrower than width when the cursor line already holds something or floats intrude;
    // that case changes the break sentinel.
    int space = cursor.fitWidth(lineHeight);

    // resolve the nextLine if it was not cached
    if (nextLine == -1) {
      boolean normalWidth = (space == width);

      // nextLine -1 means not cached; a negative result, meaning nothing fits, is clamped to 0 so
      // the text moves to the next line.
      nextLine = Math.max(0, findBreakFrom(par, index, 0, space, normalWidth));
    }

    final int len = this.text.length();

    // A break inside or at the end of this text means the node wraps; a break past it means the
    // whole node fits on one line.
    if (nextLine <= len) {
      int currentLine = 0;

      final StringBuffer coord = new StringBuffer();
      // The first line may be taller than the font when the cursor line is already taller; the
      // extra is split into top and bottom padding.
      int nodeHeight = Math.max(cursor.lineExtent, lineHeight);

      cursor.lineExtent = nodeHeight;
      topPad = cursor.offsetBy(nodeHeight - lineHeight);
      bottomPad = (nodeHeight - lineHeight) - this.topPad;

      int chunkLen;

      while (true) {
        chunkLen = nextLine;

        // leave a trailing blank out of the run
        int runEnd;

        // A trailing blank or control character stays in the text but is left out of the run width
        // and length.
        if ((chunkLen > currentLine) && (this.text.charAt(chunkLen - 1) <= ' ')) {
          runEnd = chunkLen - 1;
        } else {
          runEnd = chunkLen;
        }

        // Offsets and lengths are stored as chars, then as shorts, so texts beyond 32767
        // characters overflow.
        coord.append((char) currentLine);
        coord.append((char) (runEnd - currentLine));

        int fitWidth = Math.min(
            r.substringWidth(this.text, currentLine, runEnd - currentLine),
            width);

        // let the parent lay out the pending lines
        if (nextOffset != nextWidth) {
          par.layoutLines(nextOffset, nextWidth, cursor);
          nextOffset = nextWidth;
        }

        // position the cell in the cursor
        cursor.place(fitWidth, lineHeight, cursor.lineExtent, 0);
        coord.append((char) (cursor.lineStart + cursor.padFor(space
            - fitWidth)));
        cursor.advance(cursor.lineExtent);

        space = cursor.fitWidth(lineHeight);
        boolean normalWidth = (space == width);

        // The next break never goes back before the current line start, which keeps the loop
        // moving forward.
        nextLine = Math.max(chunkLen,
            findBreakFrom(par, index, chunkLen, space, normalWidth));

        nodeHeight += lineHeight;

        // A break past this text means the rest belongs to the last line, which ends the loop.
        if (nextLine > len) {
          break;
        }

        currentLine = chunkLen;
      }

      // generate the last line
      coord.append((char) chunkLen);
      // The last line takes the rest of this text; the overflow is returned to the next node.
      coord.append((char) (this.text.length() - chunkLen));

      cursor.place(Math.min(
          r.substringWidth(this.text, chunkLen, this.text.length() - chunkLen),
          cursor.fitWidth(lineHeight)), lineHeight, 0, 0);
      coord.append((char) cursor.lineStart);

      // convert to a short array
      this.runs = new short[coord.length()];

      for (int i = 0; i < this.runs.length; i++) {
        // Each triple is offset, length, pixel x; getRunCount divides by 3.
        this.runs[i] = (short) coord.charAt(i);
      }

      this.setHeight(nodeHeight);

      // The result counts characters of following nodes that belong to this node's last line.
      return nextLine - len;
    }

    // the whole node fits on a line, need not produce any runs
    int wrapWidth = Math.min(r.measureWidth(this.text), width);

    cursor.place(wrapWidth, lineHeight, 0, 0);
    runs = null;

    // A node on one line has no runs; it stands where the cursor placed it, as wide as its text.
    this.setX(this.posX + cursor.lineStart);
    this.setWidth(wrapWidth);
    this.setHeight(lineHeight);

    return nextLine - len;
  }

  /**
   * Paint the node, with a background while its owner (or its link) is focused.
   */
  public final void onDraw(CanvasPainter canvas, int x, int y) {
    final Style style = this.owner.style;
    final TextRenderer r = style.getFont();
    final int color = style.getColor(4);

    // A node with the focus marks its owner focused if it is not yet.
    if ((hasFocus()) && (!owner.isFocused())) {
      owner.focus();
    }

    final boolean invert = owner.isFocused();

    if (runs != null) {
      int i = y + this.topPad;

      final int oldClipY = canvas.getClipY();
      final int oldClipHeight = canvas.getClipHeight();

      int lineHeight = r.getLineHeight();

      // skip portions of the string that are not visible
      for (int n = 0; n < this.runs.length; n += 3) {
        // line clip overlapping
        if ((oldClipY < i + lineHeight) && (i < oldClipY + oldClipHeight)) {
          short runStart = this.runs[n];
          short runLength = this.runs[n + 1];

          if (invert) {
            canvas.setColor(-4860423);
            canvas.fillRectangle(x + this.runs[n + 2], i,
                r.substringWidth(this.text, runStart, runLength), r.getLineHeight());
          }

          canvas.setColor(color);
          r.drawSubstring(canvas, this.text, runStart, runLength, x + this.runs[n + 2], i);
        }

        i += lineHeight;

        // The bottom padding follows the first line and the middle padding comes before the last,
        // matching layout and adjustOffset.
        if (n == 0) {
          i += this.bottomPad;
        }

        if (n == this.runs.length - (3 * 2)) {
          i += this.midPad;
        }
      }
    } else {
      if (invert) {
        canvas.setColor(-4860423);
        canvas.fillRectangle(x, y, r.measureWidth(this.text), r.getLineHeight());
      }

      canvas.setColor(color);
      r.drawText(canvas, this.text, x, y);
    }

    // debug outlines of the node and its runs
    if (null == this) {
      canvas.setColor(0xFF00);
      canvas.drawRectangle(x, y, this.width - 1, this.height - 1);

      if (this.getRunCount() > 1) {
        int lineHeight = r.getLineHeight();

        canvas.setColor(0xFF0000);
        canvas.drawLineSegment(x, y, x, y + this.topPad);

        int i = y + this.topPad;

        for (int n = 0; n < this.runs.length; n += 3) {
          canvas.setColor(0xFF);
          canvas.drawRectangle(x + this.runs[n + 2], i,
              r.substringWidth(this.text, this.runs[n], this.runs[n + 1]),
              lineHeight - 1);
          i += lineHeight;

          if (n == 0) {
            canvas.setColor(0xFF0000);
            canvas.drawLineSegment(x + 2, i, x + 2, i + this.bottomPad);
            i += this.bottomPad;
          }

          if (n == this.runs.length - (3 * 2)) {
            canvas.setColor(0xFF0000);
            canvas.drawLineSegment(x + 4, i, x + 4, i + this.midPad);
            i += this.midPad;
          }
        }
      }
    }
  }
}

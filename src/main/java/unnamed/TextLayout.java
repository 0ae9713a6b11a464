package unnamed;

import java.util.Vector;

public final class TextLayout {
    static {
        new Pool(32);
    }

    /**
     * Draw text.  A \001 character followed by another character draws
     * that character through <code>refs</code>.
     */
    public static void drawText(CanvasPainter painter,
                                TextRenderer font,
                                String text, int x, int y, int[] rc,
                                final KeyHandler refs) {
        // Draws the whole string. When rc is non-null, it receives the width and height.
        drawStyledText(painter, font, text, 0, text.length(), x, y, rc, refs);
    }

    private static boolean isSpace(char ch) {
        return (ch == ' ');
    }

    public static String[] splitText(final TextRenderer font,
							  String text, int maxWidth, int maxLines, KeyHandler refs) {
	// Wraps as wrapText does (refs may be null), with newlines
	// treated like any other character.
	return wrapText(font, text, maxWidth, maxLines, refs, false);
    }

    public static String truncate(final String text,
                                  final TextRenderer font,
								  final int maxWidth,
                                  final String ellip) {
        // Text that already fits comes back unchanged, with no ellipsis added.
        if (font.measureWidth(text) <= maxWidth) return text;

        final int length = findBreakIndex(text, font, maxWidth, ellip);
        return new StringBuffer().append(text.substring(0, length))
            .append(ellip).toString();
    }

    /**
     * Draw truncated text, terminating with an ellipsis when the text does
     * not fit within <code>maxWidth</code>.
     */
    public static void drawTruncatedText(final CanvasPainter painter,
                                         int x, final int y,
                                         final String text, final int maxWidth) {
        // A non-positive width draws nothing, not even the ellipsis.
        if (maxWidth <= 0) return;

        final TextRenderer font = painter.getTextRenderer();

        if (font.measureWidth(text) <= maxWidth) {
            // Quick path: the text fits in our box.
            painter.drawTextAt(text, x, y);
        } else {
            final String ellip = "...";
            final int length = findBreakIndex(text, font, maxWidth, ellip);
            // The ellipsis starts where the kept prefix ends. It uses the prefix's measured width,
            // not maxWidth.
            final int ellipX = x + font.substringWidth(text, 0, length);
            painter.drawSubstringAt(text, 0, length, x, y);
            painter.drawTextAt(ellip, ellipX, y);
        }
    }

    /**
     * Given a text, returns the largest streak that fits within
     * <code>maxWidth</code>.
     *
     * @param text     a string.
     * @param font     the font that will be used for rendering the text.
     * @param maxWidth an int which is used as an upper bound.
     * @param ellip    an ellipsis string.
     * @return the largest index s.t. the substring between 0 and this index
     *         fits in <code>maxWidth</code>, accounting for whitespace
     *         adjustments.
     */
    private static int findBreakIndex(final String text,
                                      final TextRenderer font,
                                      final int maxWidth,
                                      final String ellip) {
        // Only the room left after the ellipsis is used for text. If the ellipsis alone fills
        // maxWidth, the result is 0.
        final int availableWidth = maxWidth - font.measureWidth(ellip);
        int end;

        if (availableWidth > 0) {
            final int length = text.length();
            final int textWidth = font.measureWidth(text);
            if (textWidth > availableWidth) {
                // The scan direction depends on where the break likely falls. With available 50
                // and text width 300, the break is near the start, so a forward scan measures
                // fewer prefixes.
                if (textWidth > 2 * availableWidth) {
                    // Much too long: scan forward from the start.
                    end = 0;
                    while (end < length) {
                        final int width = font.substringWidth(text, 0, end);
                        if (width < availableWidth) {
                            end++;
                            continue;
                        }
                        // The scan stops at the first prefix at least as wide as availableWidth.
                        // An exact match is kept; an overshoot steps back one character.
                        if (width != availableWidth) end--;
                        break;
                    }
                } else {
                    // Slightly too long: scan backward from the end.
                    end = length;
                    // Drops characters from the end until the prefix fits. Reaches 0 if even one
                    // character is too wide.
                    while ((end > 0)
                           && (font.substringWidth(text, 0, end) > availableWidth)) {
                        end--;
                    }
                }
            } else {
                end = length;
            }
        } else {
            end = 0;
        }

        // Eliminate trailing whitespace.
        while ((end > 0) && WhiteSpace.isWhiteSpace(text.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    /**
     * Break a string across multiple lines.
     *
     * @param font the font used by the renderer.
     * @param text the text in the string.
     * @param maxWidth the maximum width of a line.
     * @param maxLines the maximum number of lines which can be used to render
     * the string. If no limit is desired, use zero or negative.
     * @param refs the handler for visible-character references, if any.
     * @param keepNewlines when true, breaks at newlines regardless of maxWidth
     */
    public static String[] wrapText(final TextRenderer font,
                                    final String text,
                                    final int maxWidth,
                                    final int maxLines,
                                    final KeyHandler refs,
                                    final boolean keepNewlines) {
        // Null font or text, non-positive width, or empty text all give an empty array.
        if ((font == null)
            || (text == null)
            || (maxWidth <= 0)
            || (text.length() == 0)) {
            return new String[0];
        }

        // A maxLines of zero or less means no line limit.
        final int limit = (maxLines <= 0) ? Integer.MAX_VALUE : maxLines;
        final int[] widths = charWidths(font, text, refs);
        // widths[0] is the total width. Text that fits is returned whole, but not when newlines
        // must be honoured.
        if (!keepNewlines && widths[0] <= maxWidth) {
            return new String[] { text };
        }
        final Vector rc = new Vector();
        final int length = text.length();

        // Look for a safe place to break ignoring maxLines.
        int breakPoint = 1;
        // Finds the first break opportunity between two adjacent characters. If there is none,
        // only the forced splitting pass below runs.
        for (; breakPoint < text.length(); breakPoint++) {
            char ch1 = text.charAt(breakPoint - 1);
            char ch2 = text.charAt(breakPoint);
            if (Alignment.isBreak(ch1, ch2)) {
                break;
            }
        }
        if (breakPoint >= text.length()) {
            breakPoint = -1;
        }

        // rc is still empty here, so this test reduces to keepNewlines or breakPoint >= 0.
        if (keepNewlines || (breakPoint >= 0 && rc.size() <= limit)) {
            int start = 0;
            // i and end index widths, so widths[end] is the width of character end - 1.
            for (int i = 1; i < widths.length; ) {
                boolean passedNewline = false;
                int end = i;

                // Advance until we exceed our width, always taking at
                // least one character.  Stop after a newline, advancing
                // over it (+1).
                for (int w = 0; end < widths.length; end++) {
                    if (keepNewlines && text.charAt(end - 1) == '\n') {
                        passedNewline = true;
                        // After this, stop points just past the newline. The substring below uses
                        // stop - 1 so the newline is left out of the line.
                        end += 1;
                        break;
                    } else if ((w + widths[end] > maxWidth)
                               && (end - 1 != start)) {
                        break;
                    }
                    w += widths[end];
                }
                // Index of the first character not taken into this line.
                int stop = end - 1;
                String line
                    = text.substring(start,
                                     (passedNewline && (stop > start))
                                     ? (stop - 1)
                                     : stop);
                // Eat whitespace between words.
                int look = stop;
                // look becomes the start of the next line, so no line begins with skipped spaces.
                for (; (look < length) && isSpace(text.charAt(look)); look++);

                // Now, if we didn't break on whitespace and not because we
                // reached the end or needed a newline, look backwards.
                if (!passedNewline
                    && look == stop && end < widths.length) {
                    char ch = text.charAt(look);
                    int breakAt = -1;
                    // If a break is allowed right at the cut, the line is kept whole. Otherwise
                    // the last break inside the line is used. With no break at all, the word is
                    // split at the width.
                    if (Alignment.isBreak(line.charAt(line.length() - 1), ch)) {
                        breakAt = line.length();
                    } else {
                        for (int check = line.length() - 1;
                             check >= 1; check--) {
                            if (Alignment.isBreak(line.charAt(check - 1),
                                                  line.charAt(check))) {
                                breakAt = check;
                                break;
                            }
                        }
                    }
                    if (breakAt >= 0) {
                        // breakAt is relative to the line, so start is added to get a text index.
                        look = start + breakAt;
                        line = text.substring(start, look);
                    }
                }

                // Remove any spaces at the end of the line.
                while ((line.length() > 0)
                       && isSpace(line.charAt(line.length() - 1))) {
                    line = line.substring(0, line.length() - 1);
                }

                // +1 because widths is indexed one past character positions.
                i = look + 1;
                rc.addElement(line);
                start = look;
            }
        }

        // The first pass is discarded. Lines are cut purely by width here, and the result is not
        // capped at limit.
        if (!keepNewlines && (breakPoint < 0 || rc.size() > limit)) {
            // Restart breaking at arbitrary points within maxWidth.
            int start = 0;
            int i = 1;

            rc.removeAllElements();
            while (i < widths.length) {
                int end;
                int w = 0;
                for (end = i; end < widths.length; end++) {
                    if ((w + widths[end] > maxWidth) && (end - 1 != start)) {
                        break;
                    }
                    w += widths[end];
                }
                int stopped = end - 1;
                // The line ends before stopped. Spaces after it are skipped and never appear in
                // any line.
                String line = text.substring(start, stopped);
                // Eat whitespace between words.
                for (; (stopped < length) && isSpace(text.charAt(stopped)); stopped++);

                rc.addElement(line);
                i = stopped + 1;
                start = stopped;
            }
        }
        String[] lines = new String[rc.size()];
        rc.copyInto(lines);
        return lines;
    }

    public static int[] drawLines(CanvasPainter painter,
                                  TextRenderer font,
                                  String lines[],
                                  int x, int y, KeyHandler refs) {
        // sz is reused as the per-line out array, then overwritten with the maximum width and
        // total height.
        int sz[] = new int[2];
        int actualWidth = 0;
        int actualHeight = 0;

        for (int i = 0; i < lines.length; i++) {
            // Each line is drawn below the previous one, offset by the heights returned so far.
            drawText(painter, font, lines[i], x, y + actualHeight, sz, refs);
            actualWidth = Math.max(actualWidth, sz[0]);
            actualHeight += sz[1];
        }
        sz[0] = actualWidth;
        sz[1] = actualHeight;
        return sz;
    }

    /**
     * Returns an array of integers giving the widths of the characters of
     * the given string.
     *
     * @param font the font to use when rendering the string.
     * @param text the string to measure.
     * @param refs a handler for \001 characters, or null if these should
     * be measured with the font.
     * @return an array one longer than the string; element 0 holds the total
     * width and element i the width of character i - 1.
     */
    public static int[] charWidths(final TextRenderer font,
                                   final String text,
								   final KeyHandler refs) {
        int cumWidth = 0;
        final int textLen = text.length();
        final int[] rc = new int[textLen + 1];
        for (int i = 1; i <= textLen; i++) {
            char ch = text.charAt(i - 1);
            // \001 and its following character count as one unit. The whole width goes in the \001
            // slot and 0 in the next, so the per-character sum still equals rc[0]. For "a\001b",
            // the result is {wa+wr, wa, wr, 0}.
            if (ch == '\001') {
                // Compute the width of \001<ch> as a unit.
                if (i < textLen) {
                    if (refs != null) {
                        ch = text.charAt(i);
                        rc[i] = refs.getAdvanceWidth(ch);
                    } else {
                        // Without refs, the two-character pair is measured as ordinary font text.
                        rc[i] = font.measureWidth(text.substring(i - 1,
                                                                    i + 1));
                    }
                    cumWidth += rc[i];
                    i++;
                    rc[i] = 0;
                } else {
                    // A trailing \001 with nothing after it has width 0.
                    rc[i] = 0;
                }
            } else {
                rc[i] = font.charWidth(ch);
                cumWidth += rc[i];
            }
        }
        rc[0] = cumWidth;
        return rc;
    }

    /**
     * Render text that may contain interspersed character visibility
     * references.
     *
     *
     * @param painter the painter used to render characters, or null to only
     * measure.
     * @param defaultFont the default font used to render the text.
     * @param text the string to render.
     * @param start starting index of substring which should be rendered.
     * @param count number of characters in the substring.
     * @param x start x coordinate for the rendered string.
     * @param y start y coordinate for the rendered string.
     * @param rc an array into which the width and height will be written, or
     * null if no size calculations need to be performed.
     * @param refs a handler for retrieving character images to inline.
     */
    public static void drawStyledText(CanvasPainter painter,
                                      TextRenderer defaultFont,
									  String text,
                                      final int start, final int count,
									  int x, int y, int[] rc,
									  final KeyHandler refs) {
        int startX = 0;
        // The height starts at the font height. It grows to the largest refs.getLeftBearing value
        // of any drawn glyph.
        int actualHeight = defaultFont.getLineHeight();
        int offset = start;
        int end = start + count;

        if (painter != null) {
            painter.setTextRenderer(defaultFont);
        }
        // Handles each \001 inside [offset, end). The plain text before it is drawn in the default
        // font.
        for (int visible = text.indexOf('\001', offset);
             (visible >= 0) && (visible < end);
             visible = text.indexOf('\001', offset)) {
            String part = text.substring(offset, visible);
            if (painter != null) {
                painter.drawTextAt(part, x + startX, y);
            }
            startX += defaultFont.measureWidth(part);

            // Draw the referenced character if the handler accepts it.
            if ((visible + 1 < end)) {
                char ch = text.charAt(1 + visible);

                // refs must be non-null whenever the range holds \001 followed by a character.
                if (refs.accepts(ch)) {
                    actualHeight = Math.max(actualHeight,
                                            refs.getLeftBearing(ch));
                    if (painter != null) {
                        refs.drawGlyph(ch, painter, x + startX,
                                              y + (actualHeight
                                                   - refs.getLeftBearing(ch))/2);
                    }
                    startX += refs.getAdvanceWidth(ch);
                }
            }
            // Skips both \001 and its character, even when refs does not accept it.
            offset = visible + 2;
        }

        // Draw any remainder
        if (offset < end) {
            // Avoids copying when the remainder is the whole string.
            if ((offset != 0) || (end != text.length())) {
                text = text.substring(offset, end);
            }
            if (painter != null) {
                painter.drawTextAt(text, x + startX, y);
            }
            // The remainder is measured only when the size is requested.
            if (rc != null) {
                startX += defaultFont.measureWidth(text);
            }
        }
        if (rc != null) {
            rc[0] = startX;
            rc[1] = actualHeight;
        }
    }
}

/*
 * A focusable text widget that splits its text into lines, sizes its height from per-line fonts,
 * and draws a frame, an optional icon with a hint label, and an optional inline image. setText
 * rebuilds the lines and decides whether a single over-long line is drawn through a Controller
 * box. While the widget is current, that box paints the line; otherwise lines are truncated with
 * "..." and cached in truncatedLines until refreshBounds clears them. handleKey turns certain
 * actions and the mask character into result codes for the caller.
 */
package unnamed;

public class TextWidget extends BaseWidget {
	public ImageSprite inlineWidget;
	private char maskChar;
	private Controller singleLineBox;
	private final boolean showIcon;
	public boolean filled;
	private final int iconWidth;
	private final KeyHandler iconFont;
	public int borderColor;
	public int fillColor;
	public String[] lines;
	/**
	 * Per-line cache of truncated text, the same length as lines; a null entry is recomputed on
	 * the next draw.
	 */
	public String[] truncatedLines;
	public final TextRenderer[] fonts;
	public final int lineLimit;
	/**
	 * The line before which inlineWidget's image is drawn; the twelve-argument constructor sets it
	 * to lineLimit.
	 */
	private final int inlineIndex;
	private int textColor;
	private int shadowColor;
	private boolean maskEnabled;
	private int[][] gradientRows;
	private int[] gradientCols;
	private int[][] gradientLeft;
	private int[][] gradientRight;
	private int[] gradientSteps;
	public boolean enabled;

	@Override
  public final boolean takesFocus() {
		return enabled;
	}

	public final String getText() {
		return label;
	}

	public TextWidget(int x, int y, int w, int leftPadding, int rightPadding, TextRenderer textFont, String text, boolean withIcon, KeyHandler iconSource) {
		this(x, y, w, leftPadding, rightPadding, textFont, text, withIcon, iconSource, 0, null, null);
	}

	public TextWidget(int x, int y, int w, int leftPadding, int rightPadding, TextRenderer textFont, String text, boolean withIcon, KeyHandler iconSource, int limit, TextRenderer lineFonts[], Image2 image) {
		this(x, y, w, leftPadding, rightPadding, textFont, text, withIcon, iconSource, limit, limit, lineFonts, image);
	}

	public TextWidget(int x, int y, int w, int leftPadding, int rightPadding, TextRenderer textFont, String text, boolean withIcon, KeyHandler iconSource, int limit, int inlineLine, TextRenderer lineFonts[], Image2 image) {
		// The starting height is one line of textFont plus spacing above and below; updateHeight
		// replaces it once the lines are known.
		super(x, y, w, textFont.getLineHeight() + getDefaultSpacing() * 2, leftPadding, rightPadding, textFont);
		textColor = 0xff025ec6;
		shadowColor = 0xff000000;
		enabled = true;
		borderColor = 0xfffff581;
		fillColor = 0xfffff9dd;
		showIcon = withIcon;
		iconFont = iconSource;
		lineLimit = limit;
		inlineIndex = inlineLine;
		fonts = lineFonts;
		inlineWidget = new ImageSprite(image);
		iconWidth = iconSource.getAdvanceWidth('\uED23');
		setText(text);
		updateHeight(false);
	}

	public final void setMask(char c, boolean flag) {
		maskChar = c;
		maskEnabled = flag;
	}

	public final void setColors(int color, int shadow) {
		textColor = color;
		shadowColor = shadow;
	}

	public final void setGradient(int rows[][], int cols[], int left[][], int right[][], int steps[]) {
		gradientRows = rows;
		gradientCols = cols;
		gradientLeft = left;
		gradientRight = right;
		gradientSteps = steps;
	}

	/**
	 * Only a current widget that has an over-long single line updates its bounds on each tick.
	 */
	public void tick(int i) {
		if (usesSingleLine()) {
			updateBounds();
		}
	}

	@Override
  public void refreshBounds(boolean focused) {
		int i = truncatedLines.length;
		for (int j = 0; j < i; j++) {
			truncatedLines[j] = null;
		}

		super.refreshBounds(focused);
	}

	/**
	 * Height is twice the spacing plus each line's font height, with lines beyond the fonts array
	 * using style. For example, 3 lines, fonts of height 18 and 14, style height 12 and spacing 2
	 * give 4+18+14+12 = 48.
	 */
	public void updateHeight(boolean focused) {
		int total = getDefaultSpacing() * 2;
		for (int j = 0; j < lines.length; j++) {
			if (fonts == null || j >= fonts.length) {
				total += style.getLineHeight();
			} else {
				total += fonts[j].getLineHeight();
			}
		}

		setHeight(total);
	}

	public TextRenderer getLineFont(int line, boolean focused) {
		if (fonts == null || line >= fonts.length) {
			return style;
		} else {
			return fonts[line];
		}
	}

	/**
	 * Returns 0 in touch mode or without an icon, so setText and onDraw reserve no space for it in
	 * those cases.
	 */
	private int iconAreaWidth() {
		if (!showIcon || Platform.isTouchMode()) {
			return 0;
		} else {
			return iconWidth + 8 + 4 + style.measureWidth(Platform.getString(83));
		}
	}

	public final boolean isMasked() {
		return maskChar != 0;
	}

	private boolean usesSingleLine() {
		return isCurrent() && singleLineBox != null;
	}

	@Override
  public final void onPositionChanged(int y, int newWidth) {
		if (newWidth != width) {
			setText(label);
		}
	}

	@Override
  public int handleKey(TextRange event) {
		// A key whose keyCode matches the mask char activates the widget. Any other key takes the
		// normal path, and so does every key when no mask char is set.
		if (maskChar == '\0' || event.keyCode != maskChar) {
			if (!isCurrent()) {
				return super.handleKey(event);
			}
			// While current, action 7 gives -3, and actions 4 and 11 give -4 with an icon or -1
			// without one; any other action goes to the base class.
			switch (event.action) {
			case 7:
				return -3;

			case 4:
			case 11:
				if (!showIcon) {
					return -1;
				} else {
					return -4;
				}
			}
			return super.handleKey(event);
		}
		// For the mask key, focus is requested first. The result is -2 only if the widget was not
		// already current and the mask is not enabled, and -3 otherwise.
		boolean wasCurrent = isCurrent();
		requestFocus();
		if (!maskEnabled && !wasCurrent) {
			return -2;
		} else {
			return -3;
		}
	}

	public final void setText(String s) {
		label = s;
		lines = StringUtil.split(s, '\n');
		truncatedLines = new String[lines.length];
		// Only a single line wider than the text area gets a Controller, sized to that area minus
		// the icon space; multi-line text is always truncated line by line.
		if (lines.length == 1 && style.measureWidth(lines[0]) > getAvailableWidth()) {
			singleLineBox = new Controller(style, label, getAvailableWidth() - iconAreaWidth(), 0xff2a4568);
		} else {
			singleLineBox = null;
		}
	}

	@Override
  public void onDraw(CanvasPainter g, int x, int y) {
		int textWidth = getAvailableWidth();
		int paddingY = getDefaultSpacing();
		int boxWidth = width;
		int boxHeight = height;
		if (isCurrent()) {
			if (filled) {
				BlockBox.paintBevelBorder(g, x, y, boxWidth, boxHeight, gradientRows, gradientCols, gradientLeft, gradientRight, gradientSteps);
				BlockBox.paintHorizontalGradient(g, fillColor, borderColor, x + 3, y + 3, boxWidth - 6, boxHeight - 6);
			} else {
				BlockBox.paintNodeFrame(g, x, y, this);
			}
			if (showIcon && !Platform.isTouchMode()) {
				style.setTextColor(shadowColor);
				int iconArea = iconAreaWidth();
				// Narrows the text width by the icon area less 2, so truncation leaves room for
				// the hint label and glyph drawn at the right edge.
				textWidth -= iconArea - 2;
				int labelX = (x + boxWidth) - iconArea;
				style.drawText(g, Platform.getString(83), labelX, y + paddingY);
				int iconY = y + (boxHeight - iconFont.getLeftBearing('\uED23')) / 2;
				iconFont.drawGlyph('\uED23', g, (x + boxWidth) - iconWidth - 4, iconY);
			}
		} else if (!filled) {
			if (singleLineBox != null) {
				singleLineBox.reset();
			}
		} else {
			BlockBox.paintHorizontalGradient(g, borderColor, fillColor, x, y, boxWidth, boxHeight);
		}
		int color;
		if (!enabled) {
			color = -3618616;
		} else {
			color = textColor;
		}
		style.setTextColor(color);
		int textX = x + leftPadding;
		int textY = y + paddingY;
		if (lines.length == 1 && usesSingleLine()) {
			singleLineBox.paint(g, textX, textY);
		} else {
			for (int line = 0; line < lines.length; line++) {
				// The clip is narrowed to the widget while the image is drawn and then restored.
				// This line and all later ones shift right by the image width plus 4 and lose that
				// much width.
				if (line == inlineIndex && inlineWidget.hasImage()) {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					g.clipTo(x, y, boxWidth, boxHeight);
					inlineWidget.onDraw(g, textX, textY);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					int shift = inlineWidget.getWidth() + 4;
					textX += shift;
					textWidth -= shift;
				}
				TextRenderer lineFont = getLineFont(line, isCurrent());
				// A line whose font is null is skipped and does not advance textY.
				if (lineFont != null) {
					if (truncatedLines[line] == null) {
						truncatedLines[line] = TextLayout.truncate(lines[line], lineFont, textWidth, "...");
					}
					lineFont.drawText(g, truncatedLines[line], textX, textY);
					textY += lineFont.getLineHeight();
				}
			}

		}
		// Resets the style colour after drawing, so the colour set here does not carry over to
		// other drawing with the same renderer.
		style.setTextColor(0);
	}
}

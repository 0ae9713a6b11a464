package unnamed;

public class WrappedTextItem extends Item
{

	private boolean truncate;

	public String toString()
	{
		return super.toString();
	}

	public final void drawText(CanvasPainter g, String text, int x, int y)
	{
		g.setColor(color);
		g.setTextRenderer(font);

		int savedColor = font.getTextColor();

		font.setTextColor(color);
		g.drawTextAt(text, x, y);
		// Puts back the colour read before drawing, so the item's color never sticks to
		// the shared font.
		font.setTextColor(savedColor);
	}

	public final void setMaxLines(int count)
	{
		maxLines = count;
		wrapText();
	}

	public final void setTruncate(boolean flag)
	{
		truncate = flag;
		wrapText();
	}

	/**
	 * Shrinks the width to the widest explicit line when the offered width differs, so a short
	 * label never claims the full width.
	 */
	public final void onSizeChanged(int newWidth, int newHeight)
	{
		if (newWidth != width)
			setWidth(Math.min(newWidth, getMaxWidth()));
	}

	/**
	 * Only multi-line or truncating items depend on width for their layout, so only they rewrap
	 * when the width changes.
	 */
	public final void onPositionChanged(int y, int newWidth)
	{
		if (newWidth != width)
			if (maxLines > 1 || truncate)
				wrapText();
	}

	/**
	 * The old text is kept to skip rewrapping when the value is unchanged; a null text is stored
	 * but never wrapped.
	 */
	public final void setText(String text)
	{

		String oldText = this.text;

		this.text = text;

		if (text == null)
			return;

		if (text.equals(oldText))
			return;

		wrapText();
	}

	/**
	 * 0x7fffffff means unlimited lines and is returned as-is, since multiplying it by the line
	 * height would overflow.
	 */
	public final int getMaxHeight()
	{
		if (maxLines != 0x7fffffff)
			return maxLines * font.getLineHeight();
		else
			return 0x7fffffff;
	}

	/** The height of the wrapped lines. */
	public final int getPreferredHeight()
	{
		return lines.length * lineHeight;
	}

	/** Grows the item to at least the given height. */
	public final void setMinHeight(int h)
	{
		if (height < h)
			setHeight(h);
	}

	public final int getContentWidth()
	{
		int maxW = 0;
		// Measures the wrapped lines; getTextWidth measures the raw text split only at newlines.
		for (int i = 0; i < lines.length; i++)
		{
			int widths[] = TextLayout.charWidths(font, lines[i], null);
			int w = widths[0];
			if (w > maxW)
				maxW = w;
		}

		return maxW;
	}

	/**
	 * Splits on "\n" and keeps the widest segment; "ab\ncdef" measures "ab" and "cdef" and returns
	 * the larger width.
	 */
	public final int getMaxWidth()
	{
		int maxW = 0;
		int start = 0;
		do
		{
			int lineEnd = text.indexOf("\n", start);
			int lineLen;
			if (lineEnd == -1)
				lineLen = text.length() - start;
			else
				lineLen = lineEnd - start;

			String line = text.substring(start, start + lineLen);

			int[] widths = TextLayout.charWidths(font, line, null);

			maxW = Math.max(maxW, widths[0]);
			if (lineEnd == -1)
				break;
			start = lineEnd + 1;
		} while (true);
		return maxW;
	}

	/**
	 * The caller's color and font are saved here and restored at the end, because drawText changes
	 * both.
	 */
	public final void onDraw(CanvasPainter g, int x, int y)
	{
		int savedColor = g.getCurrentColor();

		TextRenderer savedRenderer = g.getTextRenderer();

		int bottom = y + height;
		int lineY = y;
		// Draws lines until the item's height is filled
		for (int j = 0; j < lines.length && lineY < bottom; lineY += lineHeight)
		{
			int lineX = 0;
			switch (align)
			{
			case 1:
				// Centers the line: half the item width minus half the line width, so 100 wide
				// with a 40-wide line gives x + 30.
				lineX = x + (width >> 1) - (font.measureWidth(lines[j]) >> 1);
				break;

			case 2:
				lineX = x + width - font.measureWidth(lines[j]);
				break;

			case 0:
			default:
				lineX = x;
				break;
			}

			drawText(g, lines[j], lineX, lineY);

			// j advances here, not in the for header, which steps lineY instead.
			j++;

		}

		g.setColor(savedColor);

		g.setTextRenderer(savedRenderer);
	}

	/**
	 * With one line, truncation cuts the text to fit the width including "..."; otherwise BlockBox
	 * wraps to maxLines. Height always follows the number of lines.
	 */
	public final void wrapText()
	{
		if (text != null)
		{
			if (maxLines == 1)
			{
				String line = text;
				if (truncate)
				{
					int maxWidth = width;

					if (font.measureWidth(line) > maxWidth)
					{
						int len = maxWidth - font.measureWidth("...");

						// Starts at 2 so at least one character stays before "..."; if no prefix
						// short of the whole text overflows, the whole text does.
						for (int i = 2; i <= line.length(); i++)
						{
							if (font.substringWidth(line, 0, i) > len)
							{
								line = (new StringBuffer()).append(line.substring(0, i - 1)).append("...").toString();
								break;
							}
						}
					}
				}

				lines = (new String[] { line });
			}
			else
			{
				lines = BlockBox.wrapText(width, maxLines, font, text, 0, true);
			}

			setHeight(lines.length * lineHeight);
			updateBounds();
		}
	}

	public WrappedTextItem(TextRenderer textFont, String s)
	{
		font = textFont;
		text = s;
		lines = (new String[] { s });
		maxLines = 0x7fffffff;
		lineHeight = font.getLineHeight();
	}

	public WrappedTextItem(int x, int y, int width, TextRenderer textRenderer, String s, boolean truncate)
	{
		super(x, y, width, textRenderer.getLineHeight());

		font = textRenderer;
		maxLines = 1;
		this.truncate = truncate;

		lineHeight = font.getLineHeight();

		setText(s);
	}

	public WrappedTextItem(int x, int y, TextRenderer textFont, String s)
	{
		super(x, y, textFont.measureWidth(s), textFont.getLineHeight());

		text = s;
		lines = (new String[] { s });
		font = textFont;
		maxLines = 1;

		lineHeight = textFont.getLineHeight();

		align = 0;
	}

	/**
	 * Lines are wrapped before font is assigned, so the textFont parameter is used directly here.
	 */
	public WrappedTextItem(int x, int y, int maxWidth, int lineLimit, TextRenderer textFont, String s)
	{
		super(x, y, maxWidth, 0);

		text = s;
		lines = BlockBox.wrapText(maxWidth, lineLimit, textFont, s, 0, true);
		setHeight(lines.length * textFont.getLineHeight());
		font = textFont;
		maxLines = lineLimit;

		lineHeight = textFont.getLineHeight();

		align = 0;
	}

	public WrappedTextItem(int x, int y, int maxWidth, TextRenderer textFont, String s)
	{
		super(x, y, maxWidth, 0);

		text = s;
		lines = BlockBox.wrapText(maxWidth, 0x7fffffff, textFont, s, 0, true);
		setHeight(lines.length * textFont.getLineHeight());
		font = textFont;
		maxLines = 0x7fffffff;

		lineHeight = textFont.getLineHeight();

		align = 0;
	}

	public String text;

	public String lines[];

	private int lineHeight;

	public int align;

	public TextRenderer font;

	public int color = -16777216;

	private int maxLines;

}

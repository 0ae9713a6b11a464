package unnamed;

public class WrappedTextItem extends Item
{

	private boolean truncate;

	public String toString()
	{
		return super.toString();
	}

	public final void drawText(CanvasPainter gfxInstance, String text, int x, int y)
	{
		gfxInstance.setColor(color);
		gfxInstance.setTextRenderer(font);

		int i = font.getTextColor();

		font.setTextColor(color);
		gfxInstance.drawTextAt(text, x, y);
		// Puts back the highlight value read before drawing, so the item's color never sticks to
		// the shared font.
		font.setTextColor(i);
	}

	public final void setMaxLines(int i)
	{
		maxLines = i;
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
	public final void onSizeChanged(int i, int j)
	{
		if (i != width)
			setWidth(Math.min(i, getMaxWidth()));
	}

	/**
	 * Only multi-line or truncating items depend on width for their layout, so only they rewrap
	 * when the width changes.
	 */
	public final void onPositionChanged(int i, int j)
	{
		if (j != width)
			if (maxLines > 1 || truncate)
				wrapText();
	}

	/**
	 * The old text is kept to skip rewrapping when the value is unchanged; a null text is stored
	 * but never wrapped.
	 */
	public final void setText(String text)
	{

		String text1 = this.text;

		this.text = text;

		if (text == null)
			return;

		if (text.equals(text1))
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
			int wArray[] = TextLayout.charWidths(font, lines[i], null);
			int w = wArray[0] + 0;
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

			String substr = text.substring(start, start + lineLen);

			int[] wArray = TextLayout.charWidths(font, substr, null);

			maxW = Math.max(maxW, wArray[0]);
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
	public final void onDraw(CanvasPainter gfxInstance, int x_x, int x_y)
	{
		int i = gfxInstance.getCurrentColor();

		TextRenderer font1 = gfxInstance.getTextRenderer();

		int bottom = x_y + height;
		int y_y = x_y;
		// Draws lines until the item's height is filled
		for (int j = 0; j < lines.length && y_y < bottom; y_y += lineHeight)
		{
			int align_x = 0;
			switch (align)
			{
			case 1:
				// Centers the line: half the item width minus half the line width, so 100 wide
				// with a 40-wide line gives x_x + 30.
				align_x = x_x + (width - 0 >> 1) - (font.measureWidth(lines[j]) >> 1);
				break;

			case 2:
				align_x = x_x + (width - 0) - font.measureWidth(lines[j]);
				break;

			case 0:
			default:
				align_x = x_x;
				break;
			}

			if (j == 0)
				switch (align)
				{
				case 0:
					drawText(gfxInstance, lines[j], align_x + 0 + 0, y_y);
					break;

				default:
					drawText(gfxInstance, lines[j], align_x + 0, y_y);
					break;
				}
			else
				drawText(gfxInstance, lines[j], align_x, y_y);

			// j advances here, not in the for header, which steps y_y instead.
			j++;

		}

		gfxInstance.setColor(i);

		gfxInstance.setTextRenderer(font1);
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
				String s1 = text;
				if (truncate)
				{
					int j1 = (width - 0);

					if (font.measureWidth(s1) > j1)
					{
						int len = j1 - font.measureWidth("...");

						// Starts at 2 so at least one character stays before "..."; if no prefix
						// short of the whole text overflows, the whole text does.
						for (int i = 2; i <= s1.length(); i++)
						{
							if (font.substringWidth(s1, 0, i) > len)
							{
								s1 = (new StringBuffer()).append(s1.substring(0, i - 1)).append("...").toString();
								break;
							}
						}
					}
				}

				lines = (new String[] { s1 });
			}
			else
			{
				lines = BlockBox.wrapText((width - 0), maxLines, font, text, 0, true);
			}

			setHeight(lines.length * lineHeight);
			updateBounds();
		}
	}

	public WrappedTextItem(TextRenderer _font, String s)
	{
		font = _font;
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

	public WrappedTextItem(int x, int y, TextRenderer _font, String s)
	{
		super(x, y, _font.measureWidth(s), _font.getLineHeight());

		text = s;
		lines = (new String[] { s });
		font = _font;
		maxLines = 1;

		lineHeight = _font.getLineHeight();

		align = 0;
	}

	/**
	 * Lines are wrapped before font is assigned, so the _font parameter is used directly here.
	 */
	public WrappedTextItem(int x, int y, int maxWidth, int _maxLines, TextRenderer _font, String s)
	{
		super(x, y, maxWidth, 0);

		text = s;
		lines = BlockBox.wrapText(maxWidth, _maxLines, _font, s, 0, true);
		setHeight(lines.length * _font.getLineHeight());
		font = _font;
		maxLines = _maxLines;

		lineHeight = _font.getLineHeight();

		align = 0;
	}

	public WrappedTextItem(int x, int y, int maxWidth, TextRenderer _font, String s)
	{
		super(x, y, maxWidth, 0);

		text = s;
		lines = BlockBox.wrapText(maxWidth, 0x7fffffff, _font, s, 0, true);
		setHeight(lines.length * _font.getLineHeight());
		font = _font;
		maxLines = 0x7fffffff;

		lineHeight = _font.getLineHeight();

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

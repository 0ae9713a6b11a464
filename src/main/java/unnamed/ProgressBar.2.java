package unnamed;

public final class ProgressBar extends Item {

    private final TextRenderer font;
    private final TextRenderer altFont;
    public int width;
    public int height;
    private int percent;
    private String text;
    private int gradientStart;
    private int gradientEnd;
    public int style;
    private int borderColor;
    private int fillColor;

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setGradient(int start, int end) {
        this.gradientStart = start;
        this.gradientEnd = end;
    }

    // The requested size is ignored; the bar keeps its own dimensions.
    public final void setSize(int newWidth, int newHeight) {
        resize(width, height);
    }

    /**
     * Repaint is requested only when the value actually changes.
     */
    public final void setPercent(int percent) {
        if (percent != this.percent) {
            this.percent = percent;
            invalidate();
        }
    }

    public ProgressBar(int x, int y, int boxWidth, int boxHeight,
               TextRenderer font, TextRenderer altFont,
               int width, int height, String text) {
        super(x, y, boxWidth, boxHeight);
        this.gradientStart = -14910244;
        this.gradientEnd = -15444558;
        this.borderColor = -14006936;
        this.fillColor = -6710887;
        this.font = font;
        this.altFont = altFont;
        this.width = width;
        this.height = height;
        this.text = text;
    }

    private void drawText(CanvasPainter painter, int x, int y,
                           int w, int h, int color) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Both this condition and the one below are constant false, so the primary font and the
        // passed colour are always used.
        TextRenderer renderer = (0 != 0)
                ? altFont : font;

        int measuredWidth = renderer.measureWidth(text);
        // Text never takes more than the bar width less 8 pixels; longer labels are truncated to
        // fit.
        int inner = width - 8;
        int drawWidth = Math.min(measuredWidth, inner);
        int textY = h - renderer.getLineHeight();
        int textX = x + (w - drawWidth) / 2;
        textY = y + textY / 2;

        if (0 != 0) {
            color = -65536;
        }

        painter.setTextRenderer(renderer);
        painter.setColor(color);
        TextLayout.drawTruncatedText(painter, textX, textY, text, drawWidth);
    }

    public final void paintContent(CanvasPainter painter, int x, int y) {
        int filled;
        int borderX;
        int borderY;
        int bw = boxWidth;
        int bh = boxHeight;
        // The box is centred on the bar: half the spare width and height on each side becomes the
        // bar's origin.
        filled = (bw - width) / 2;
        borderY = (bh - height) / 2
                + y;
        borderX = filled + x;
        // Filled pixel width, e.g. width 200 at 45 percent gives 90; values outside 0 to 100 are
        // not clamped here.
        filled = width * percent / 100;
        if (style == 0) {
            painter.setColor(borderColor);
            BlockBox.paintSunkenBorder(painter, borderX - 3, borderY - 3,
                    width + 6, height + 6);
            painter.setColor(fillColor);
            BlockBox.paintRidgeBorder(painter, borderX - 1, borderY - 1,
                    width + 2, height + 2);
            // In style 0 the dark label is drawn before the gradient, so the bar paints over it
            // and the white pass below restores it.
            drawText(painter, x, y, bw, bh, -16777216);
            BlockBox.paintGradientBar(painter, gradientStart, gradientEnd,
                    borderX, borderY, filled, height);
        } else if (style == 1) {
            painter.setColor(fillColor);
            painter.fillRectangle(borderX, borderY, width, height);
            if (filled > 0) {
                BlockBox.paintHorizontalGradient(painter, gradientEnd,
                        gradientStart, borderX, borderY, filled, height);
            }
        }
        int savedX;
        int savedY;
        int savedW;
        int savedH;
        // The clip is saved so the narrowed clip for the filled part does not leak into later
        // painting.
        savedX = painter.getClipX();
        savedY = painter.getClipY();
        savedW = painter.getClipWidth();
        savedH = painter.getClipHeight();
        // Redraw the label in white over the filled part only.
        painter.clipTo(borderX, borderY, filled, height);
        if (style == 0) {
            drawText(painter, x, y, bw, bh, -1);
        }
        painter.setClip(savedX, savedY, savedW, savedH);
    }
}

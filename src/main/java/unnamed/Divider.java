package unnamed;

/**
 * A simple separator.
 *
 */
public final class Divider extends Item {

    /**
     * The line is inset by thickness from each end, so the cross dimension is twice the thickness.
     */
    private int doubleThickness() {
        return 2*thickness;
    }
    public final int getMaxHeight() {
        return horizontal ? doubleThickness() : computeMaxSize();
    }

    public final int getMaxWidth() {
        return horizontal ? computeMaxSize() : doubleThickness();
    }

    private int computeMaxSize() {
        // When the flag for this orientation is set, the length is unbounded. Otherwise its
        // maximum is 0.
        return hasFlag(horizontal ? 256 : 512)
            ? Integer.MAX_VALUE : 0;
    }

    /**
     * Constructs a divider.
     *
     * @param horizontal <code>true</code> if the divider should be
     * horizontal, <code>false</code> if it should be vertical.
     */
    public Divider(final boolean horizontal,
                   final int color,
                   final int thickness) {
        this.horizontal = horizontal;
        this.color = color;
        this.thickness = thickness;
    }

    /**
     * Constructs a divider.
     *
     * @param horizontal <code>true</code> if the divider should be horizontal,
     * <code>false</code> if it should be vertical.
     */
    public Divider(final int x, final int y,
                   final int length,
                   final boolean horizontal,
                   final int color,
                   final int thickness) {
        this.horizontal = horizontal;
        this.color = color;
        this.thickness = thickness;
        if (horizontal) {
            setBounds(x, y, length, 2*thickness);
        } else {
            setBounds(x, y, 2*thickness, length);
        }
    }

    /**
     * Sets the size, clamped to the divider's maximum size.
     *
     * @param width an upper bound for the width of the item.
     * @param height an upper bound for the height of the item.
     */
    public final void setSizeClamped(int width, int height) {
        // Each requested dimension is reduced to the divider's maximum, never enlarged.
        setSize(Math.min(width, getMaxWidth()),
                Math.min(height, getMaxHeight()));
    }

    public final void drawDivider(final CanvasPainter painter,
                                  int x,
                                  final int y) {
        painter.setColor(color);
        int x1, y1, x2, y2;
        // Coordinates are relative to the item, drawn along its centre line and offset by x and y.
        if (horizontal) {
            x1 = thickness;
            y1 = height / 2;
            x2 = width - thickness;
            y2 = y1;
        } else {
            x1 = width / 2;
            y1 = thickness;
            x2 = x1;
            y2 = height - thickness;
        }
        painter.drawLineSegment(x + x1, y + y1, x + x2, y + y2);
    }

    private final boolean horizontal;
    private final int color;
    private final int thickness;
}

package unnamed;

/**
 * A rectangle in pixels: its left and top corner and its size.
 */
public final class Bounds {
    /**
     * Public and unchecked: width and height may be negative.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds() {
    }

    public Bounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the values, so later changes to other do not show here.
     */
    public final void copyFrom(Bounds other) {
        set(other.x, other.y, other.width, other.height);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The first column right of the rectangle. */
    public final int getRight() {
        // Exclusive: x 10 and width 5 give 15.
        return x + width;
    }

    /** The first row below the rectangle. */
    public final int getBottom() {
        return y + height;
    }
}

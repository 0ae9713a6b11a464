package unnamed;

/**
 * A point on the screen, in pixels.
 */
public final class Point {
    /**
     * Public and mutable; callers write x and y in place, with no copying.
     */
    public int x;
    public int y;
}

package unnamed;

/**
 * Integer trigonometry for the map's heading arrow: sine and cosine of an angle in degrees as
 * multiples of 1/250, and the rounded quotient that scales such products back to pixels.
 */
public final class Predicate {

    public static final int ONE = 250;

    public static int sinOf(int degrees) {
        // Rounds half up: sinOf(90) is 250, sinOf(30) is 125 and sinOf(270) is -250.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * ONE + 0.5);
    }

    public static int cosOf(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * ONE + 0.5);
    }

    /**
     * value / divisor rounded to the nearest integer, halves away from zero.
     */
    public static int divideRounded(int value, int divisor) {
        // Assumes a positive divisor: 7/2 gives 4, -7/2 gives -4, and 5/3 gives 2.
        return value >= 0 ? (value + divisor / 2) / divisor : -((-value + divisor / 2) / divisor);
    }
}

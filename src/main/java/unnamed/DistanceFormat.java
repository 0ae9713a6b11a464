package unnamed;

/**
 * Distances of routes and steps, from metres, in the unit system the route answer names
 * (0 metric, 1 miles and feet).
 */
public final class DistanceFormat {
    private DistanceFormat() {
    }

    public static String format(int metres, int unit) {
        if (unit == 1) {
            int feet = metres * 3281 / 1000;
            if (feet < 1000)
                return feet + " ft";
            return tenths(metres * 10 / 1609) + " mi";
        }
        if (metres < 1000)
            return metres + " m";
        return tenths(metres / 100) + " km";
    }

    /** A count of tenths as "12.3", or "12" from 100 tenths up. */
    private static String tenths(int value) {
        if (value >= 100)
            return Integer.toString((value + 5) / 10);
        return (value / 10) + "." + (value % 10);
    }
}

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
            // 3.281 feet per metre in integer steps; 300 m gives 984 ft.
            int feet = metres * 3281 / 1000;
            if (feet < 1000)
                return StringUtil.format(TimeFormat.feetPattern, Integer.toString(feet));
            // From 1000 ft on, tenths of a mile: 2000 m gives 12.
            return StringUtil.format(TimeFormat.milesPattern, TimeFormat.tenths(metres * 10 / 1609));
        }
        return TimeFormat.formatDistance(metres);
    }
}

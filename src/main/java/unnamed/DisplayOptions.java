package unnamed;

/**
 * Display choices that depend on the device.
 */
public final class DisplayOptions {

    /**
     * The centre crosshair is shown where the map is moved with keys, not by touch.
     */
    public static boolean isCrosshairEnabled() {
        // Read on each call, so a change of touch mode shows at once.
        return !Platform.isTouchMode();
    }
}

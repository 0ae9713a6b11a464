package unnamed;

/**
 * Told when a panorama request is answered.
 */
public interface EventListener {
    /**
     * Called with the token of the request that was answered.
     */
    void onEvent(SharedObject token);
}

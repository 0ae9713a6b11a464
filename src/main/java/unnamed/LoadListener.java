package unnamed;

/**
 * Told when the data it waits for has been loaded.
 */
public interface LoadListener {
    /**
     * Called after the data has loaded, so the listener can update from it.
     */
    void refresh();
}

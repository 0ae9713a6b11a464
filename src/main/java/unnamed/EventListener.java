package unnamed;

/**
 * Told when a shared object's task is done.
 */
public interface EventListener {
    void onEvent(SharedObject token);
}

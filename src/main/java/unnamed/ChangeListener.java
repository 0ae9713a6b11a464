package unnamed;

/**
 * Session event handler.
 */
public interface ChangeListener {
    /**
     * Handle the arrival of data on the session.
     * @param data the data that arrived.
     * @param via the session from which the data originated.
     */
    public void onChanged(Bytes data, SessionCore via);
    /**
     * Handle a session state change notification.
     * @param state the new state of the session.
     * @param via the session that has changed state.
     */
    public void onChanged(int state, SessionCore via);
}

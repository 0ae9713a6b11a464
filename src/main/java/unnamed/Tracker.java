package unnamed;

/**
 * A source of positions that tells its listeners of each one.
 */
public interface Tracker {

  /** The last position, or null before the first. */
  SessionCore getPosition();

  /** Milliseconds between positions. */
  long getInterval();

  /**
   * Each listener is then told by onTick of every position and by onNotify of each state change.
   */
  void addListener(TrackerListener listener);
}

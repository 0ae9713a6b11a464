package unnamed;

/**
 * Told by a Tracker of each new position and of its state changes.
 */
public interface TrackerListener {

  /** Forgets what was kept from earlier positions. */
  void reset();

  /** A new position came from the tracker. */
  void onTick(SessionCore position, Tracker tracker);

  /** The tracker's state changed to code. */
  void onNotify(int code, Tracker tracker);
}

package unnamed;

/**
 * The value half of a key/value pair sent to the server (request type 45).
 */
public interface ValueEntry {
  /**
   * The text sent as the value half of the pair.
   */
  String getValue();
}

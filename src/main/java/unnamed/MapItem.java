package unnamed;

/**
 * An item selected on the map, which may show a bubble of its details.
 */
public interface MapItem {

  /** Takes the item's bubble off the map. */
  void hideBubble();
}

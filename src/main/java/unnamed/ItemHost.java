package unnamed;

/**
 * A layer drawn over the map that takes the keys before the map does: the overlay screens and
 * the map view itself.
 */
public interface ItemHost {

  boolean handleKeyEvent(TextRange key);
}

package unnamed;

/**
 * An item drawn on the map with a marker: a search result or a route step.
 */
public interface Describable {
    /** The marker kind (0 draws no marker). */
    byte getResultType();

    /** Where the item stands. */
    Bytes getPoint();
}

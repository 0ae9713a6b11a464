package unnamed;

/**
 * The shape of a search result: 1 point, 2 polyline, 3 polygon, 4 place (SearchResult's
 * GEOMETRY field 1).
 */
public interface Geometry {
    /**
     * Constant per class; EdgeNode always answers 2.
     */
    int getType();

    /** The point that stands for the shape. */
    Bytes toBytes();
}

package unnamed;

/**
 * An item the map overlay holds and draws (route records, the location view).
 */
public interface Measurable {
}

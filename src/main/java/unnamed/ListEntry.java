package unnamed;

/**
 * An entry the user picks from a list: a favourite, a search result or a route step.
 */
public interface ListEntry {
}

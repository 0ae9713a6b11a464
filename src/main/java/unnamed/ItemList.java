package unnamed;

/**
 * A BaseList that is also a Navigator.
 *
 */
public final class ItemList extends BaseList implements Navigator {
}

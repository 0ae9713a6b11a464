package unnamed;

/**
 * A BaseList that is also a Navigator.
 *
 */
public abstract class ItemList extends BaseList implements Navigator {

  public ItemList(SettingsStore store, AppState appState, AppState previousState, Alignment alignment) {
    super(store, appState, previousState, alignment);
  }
}

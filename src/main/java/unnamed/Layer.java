package unnamed;

/**
 * A layer offered in a list of layers: its slot in the favourites menu, and whether it is already
 * saved there; one not yet saved is offered to the menu to save.
 */
public class Layer extends ActionTarget {

  public int id;
  public boolean loaded;

  public Layer(int id) {
    this.id = id;
  }

  public final boolean isLoaded() {
    return loaded;
  }
}

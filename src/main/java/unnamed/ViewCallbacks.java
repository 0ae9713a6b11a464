/*
 * Declares the calls a view makes back into the application: state query, tile creation from a
 * key, enabling, position, reset, load and finish.
 */
package unnamed;

import java.io.IOException;

/**
 * Callbacks from a view to the application.
 */
public interface ViewCallbacks {

  public abstract boolean hasState(int stateType);

  public abstract Tile createView(TileKey tileConfig);

  public abstract void setEnabled(boolean enabled);

  public abstract int getPosition();

  public abstract void reset();

  /**
   * Loading is the only callback declared to throw IOException, so callers must handle or pass it
   * on.
   */
  public abstract void load() throws IOException;

  public abstract void finish();
}

/*
 * Base for full-screen pages run by a NavigationController. activate and deactivate flip the
 * active flag, run the subclass hook, and then have the owner recompute its active screen.
 * Subclasses supply painting, key handling, layout and a timer tick, and the command and
 * capability queries default to none or false.
 */
package unnamed;

public abstract class BaseScreen {

  public final NavigationController owner;
  public final CharUtil fonts;
  public final Config parent;
  public boolean active;
  private long lastFrameTime;

  public CommandSpec getLeftCommand() {
    return null;
  }

  public CommandSpec getRightCommand() {
    return null;
  }

  public boolean isModal() {
    return false;
  }

  public boolean isScrollable() {
    return false;
  }

  public boolean isFocusable() {
    return false;
  }

  public boolean isBlocking() {
    return this.isModal();
  }

  /**
   * Ticks item by the milliseconds since the previous call and reports whether takeCachedRect then
   * returned a rectangle. A null item only resets the clock. For example, calls 40 ms apart tick
   * by 40.
   */
  public final boolean updateTime(Item item) {
    long curTime = System.currentTimeMillis();
    boolean changed = false;
    if (item != null) {
      item.tick((int) (curTime - lastFrameTime));
      lastFrameTime = curTime;
      if (item.takeCachedRect() != null) {
        changed = true;
      }
    }
    else {
      lastFrameTime = curTime;
    }

    return changed;
  }

  public void activate() {
    active = true;
    onActivate();
    // displayedScreen is set first, so updateActiveScreen already sees this screen.
    if (owner != null) {
      owner.displayedScreen = this;
      owner.updateActiveScreen();
    }
  }

  public void deactivate() {
    active = false;
    onDeactivate();
    if (owner != null) {
      owner.updateActiveScreen();
    }
  }

  public BaseScreen(NavigationController owner, Config parent) {
    this.owner = owner;
    this.parent = parent;
    this.fonts = CharUtil.getDefault();
  }

  public void onPause() {
  }

  public void onResume() {
  }

  public int handleKeyOrDefault(TextRange key) {
    return 3;
  }

  public abstract void onDeactivate();

  public abstract void onActivate();

  public abstract boolean tickTimer(boolean forced);

  public abstract void paintPage(CanvasPainter painter);

  public abstract int handleKey(TextRange event);

  public abstract void onLayout();
}

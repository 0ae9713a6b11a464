package unnamed;

/**
 * The panorama screen: the panorama of a place (showAt), of an id (showPanorama) or of the steps
 * of a route (showStep), drawn by a NavigationView. Left and right turn the view, up and down step
 * to the next or previous panorama, back closes the screen.
 */
public final class StreetViewScreen extends BaseScreen {

  /** A key turns the view by this 16-bit angle (22.5 degrees). */
  private static final int TURN = 4096;

  private final EpisodeNavigator stepLayer;
  /** The panorama of a place or an id: the server names its neighbours. */
  private final MapLayer panorama;
  /** The layer shown (panorama or the route's steps) and its renderer. */
  private MapLayer shownLayer;
  private NavigationView renderer;
  /** The heading (16-bit angle) of the view. */
  private int heading;
  private LayoutMetrics shownState;

  public StreetViewScreen(NavigationController owner, Config parent, AppState mapView,
      AppState overviewMap, SettingsStore controller) {
    super(owner, parent);
    MapCallback callback = new MapCallback(owner, mapView, Platform.getInstance());
    this.stepLayer = new EpisodeNavigator(callback, 1);
    this.panorama = new MapLayer(callback, 1);
  }

  /**
   * Only a change of layer builds a new renderer and clears shownState. The next paint then sets
   * the heading again; showing the same layer keeps the renderer and the current heading.
   */
  private void show(MapLayer layer) {
    if (shownLayer != layer) {
      shownLayer = layer;
      renderer = new NavigationView(layer, 100);
      this.shownState = null;
    }
  }

  /** The panorama nearest to the point. */
  public void showAt(Bytes point) {
    show(panorama);
    // Interactive panoramas start facing heading 0 at each new panorama.
    panorama.interactive = true;
    panorama.startWorker(new SharedObject(panorama, point));
    activate();
  }

  /** The panorama of the id (at location). */
  public void showPanorama(String id, Bytes location) {
    show(panorama);
    panorama.interactive = true;
    panorama.startWorker(new SharedObject(panorama, id));
    activate();
  }

  /** The panoramas of a route's steps, from the step at index. */
  public void showStep(int index, SessionCore[] steps) {
    show(stepLayer);
    // Route steps are not interactive, so each step's panorama faces the heading the layer gives.
    stepLayer.interactive = false;
    stepLayer.setEpisodes(index, steps);
    activate();
  }

  public void onActivate() {
  }

  /** Closing logs the render statistics. */
  public void onDeactivate() {
    SessionState.getInstance().flushAll();
  }

  public void onLayout() {
  }

  /** True when an answer came since the last paint. */
  public boolean tickTimer(boolean forced) {
    // Reads and clears the flag, so one answer causes one repaint. One of the show methods must
    // run first, or shownLayer is null.
    boolean changed = shownLayer.changed;
    shownLayer.changed = false;
    return changed;
  }

  public void paintPage(CanvasPainter painter) {
    int width = this.fonts.getScreenWidth();
    int height = this.fonts.getScreenHeight(false);
    LayoutMetrics state = shownLayer.tileMap;
    // Until a panorama arrives the page is painted black.
    if (state == null) {
      painter.setColor(0);
      painter.fillRectangle(0, 0, width, height);
      return;
    }
    if (state != shownState) {
      // another panorama: the view turns to the heading its step gives
      shownState = state;
      heading = shownLayer.interactive ? 0 : shownLayer.heading;
    }
    // Set on every frame so the buffer follows the current screen size.
    renderer.setBufferSize(width, height);
    renderer.prepareFrame(state, heading, false);
    painter.drawImageAt(renderer.renderFrame(state), 0, 0);
    // Only route steps get the overlay and title.
    if (shownLayer != stepLayer) {
      return;
    }
    stepLayer.paintOverlay(painter, 0, 0, width, height, false, heading, true);
    String title = stepLayer.getTitle();
    if (title != null) {
      painter.setColor(0xffffff);
      painter.drawTextAt(title, 2, 2);
    }
  }

  /** Actions: 3 left and 4 right turn, 1 up and 2 down step, 8 back closes (1). */
  public int handleKey(TextRange event) {
    switch (event.action) {
      case 3:
        // The mask keeps the heading in 0..65535 and wraps it: 0 - 4096 gives 61440.
        heading = heading - TURN & 0xffff;
        return 3;
      case 4:
        heading = heading + TURN & 0xffff;
        return 3;
      case 1:
      case 2:
        // Up (1) loads the next panorama, down (2) the previous one. Returning 3 keeps the screen
        // open.
        shownLayer.startLoad(event.action == 1);
        return 3;
      case 8:
        return 1;
      default:
        return 3;
    }
  }
}

package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The status page the search box leads to with its left soft key: the program's version, the
 * map's centre and zoom level, and the display's colours. Any key closes it.
 */
public final class StatusScreen extends AbstractScreen {

  private final Display display;
  private final AppState map;

  /**
   * Keeps the display for its colour count and the map state for the centre and zoom shown by
   * buildContent.
   */
  public StatusScreen(NavigationController owner, Display display, Platform platform, AppState map) {
    super(owner);
    this.display = display;
    this.map = map;
  }

  public final void buildContent() {
    this.container = this.fonts.createPane(true, true);
    // The pane's child is cast to a list container, so createPane must hand back one.
    this.commandSet = (ListContainer) this.container.getChild();
    Bytes center = map.getCenter();
    BaseMenuScreen.addPlainText(this.commandSet, Platform.getVersion(), this.titleRenderer);
    BaseMenuScreen.addPlainText(this.commandSet, center.latitude + "," + center.longitude, this.bodyRenderer);
    BaseMenuScreen.addPlainText(this.commandSet, "z=" + map.getViewport().zoomLevel, this.bodyRenderer);
    BaseMenuScreen.addPlainText(this.commandSet, "c=" + display.numColors(), this.footerRenderer);
    // Runs after the last row is added, so the bounds cover all four rows.
    this.commandSet.updateBounds();
  }

  public final int handleKey(TextRange event) {
    // 1 closes the screen, as in StreetViewScreen, so every key ends this page.
    return 1;
  }
}

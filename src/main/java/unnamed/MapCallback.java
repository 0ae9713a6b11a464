package unnamed;

/**
 * The screen that tells of a failure of the panorama layer it listens to: the message is shown on
 * the map and kept as the screen's text.
 */
public class MapCallback extends AbstractScreen {

  private final AppState map;
  /**
   * Starts empty, so buildContent has text before any failure.
   */
  private String error = "";

  public MapCallback(NavigationController controller, AppState map, Platform platform) {
    super(controller);
    this.map = map;
  }

  public void showError(String text) {
    error = text;
    // Without a map store the message is only kept for buildContent.
    if (map != null) {
      map.notifyUser(text, 2);
    }
  }

  public void buildContent() {
    this.container = this.fonts.createPane(true, true);
    this.commandSet = ((ListContainer) this.container.getChild());
    BaseMenuScreen.addPlainText(this.commandSet, error, this.bodyRenderer);
    this.commandSet.updateBounds();
    this.commandSet.selectFirstEnabled();
  }

  /**
   * Back (event 8) closes the screen (1); other events go to the text and are kept (4).
   */
  public int handleKey(TextRange event) {
    if (event.action == 8) {
      return 1;
    }
    commandSet.handleKey(event);
    return 4;
  }
}

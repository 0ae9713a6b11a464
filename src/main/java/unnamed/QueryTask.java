package unnamed;

/**
 * Shows that a request is on its way; select or back closes it, and the controller's reply shows
 * the answer.
 */
public final class QueryTask extends AbstractScreen {

  /** The controller that sent the request answers it; this screen only waits. */
  public QueryTask(NavigationController owner, SettingsStore controller) {
    super(owner);
  }

  public final void buildContent() {
    this.container = this.fonts.createPane(true, true);
    this.commandSet = (ListContainer) this.container.getChild();
    BaseMenuScreen.addPlainText(this.commandSet, Platform.getString(498), this.bodyRenderer);
    this.commandSet.updateBounds();
  }

  public final int handleKey(TextRange event) {
    if (event.toEnd == 7 || event.toEnd == 8) {
      return 1;
    }
    return 3;
  }
}

/*
 * Screen listing the notices attached to the steps of a route's current trip, with links that can
 * be opened outside the app. setSource stores the route and activates the screen. Activation and
 * layout both rebuild the pane from scratch, and deactivation drops it. buildLinks writes a title
 * and then, for each qualifying step, a name line followed by the step's notices as text, headings
 * and link labels. Every key except action 8 is passed to the pane; action 7 on a focused link
 * first opens its url through the SettingsStore.
 */
package unnamed;

public final class LinkListPanel extends BaseScreen {

  private static final TextRenderer linkFont = StyleFactory.createPlainStyle(false);
  private static final TextRenderer nameFont = StyleFactory.createBoldBlackStyle(false);
  private static final TextRenderer noticeFont = StyleFactory.createBoldBlackStyle(false);
  private static final TextRenderer titleFont = StyleFactory.createBoldStyle();
  /**
   * Looked up once, when the class is initialised.
   */
  private static final String titleText = Platform.getString(7);
  private Route source;
  private OutlinedContainer content;
  private ListContainer page;
  private SettingsStore linkOpener;

  private int getTextWidth() {
    return page.getContentWidth();
  }

  public final CommandSpec getLeftCommand() {
    return Focus.SHOWN;
  }

  public final CommandSpec getRightCommand() {
    return !Platform.isTouchMode() ? Focus.HIDDEN : null;
  }

  public final void onLayout() {
    buildLinks();
  }

  public final void onActivate() {
    buildLinks();
  }

  /**
   * Drops the built pane; buildLinks creates a new one on the next activation or layout.
   */
  public final void onDeactivate() {
    content = null;
    page = null;
  }

  public final void paintPage(CanvasPainter painter) {
    content.paintClipped(painter, 0, 0);
  }

  public final boolean tickTimer(boolean forced) {
    return updateTime(content);
  }

  public final void setSource(Route source) {
    // The route must be stored before activate, because activation runs buildLinks, which reads
    // it.
    this.source = source;
    super.activate();
  }

  public LinkListPanel(NavigationController controller, SettingsStore linkOpener) {
    super(controller, null);
    this.linkOpener = linkOpener;
  }

  private void buildLinks() {
    // Nothing is built while inactive, so a layout pass on a hidden screen costs nothing.
    if (active) {
      content = fonts.createPane(false, true);
      page = (ListContainer)content.getChild();
      BaseMenuScreen.addPlainText(page, titleText, titleFont);
      CellRecord info = source.getCurrentTrip();

      boolean hasPrevious = false;
      for (int layerIndex = 0; layerIndex < info.getRouteStepCount(); ++layerIndex) {
        MapLayer layer = info.getRouteStep(layerIndex);
        // Only plain and departure steps whose data has field 17 contribute entries (an arrival
        // shares its departure's leg).
        if (layer.isWaypoint() || layer.isDeparture()) {
          MessageBuffer data = layer.cell.protoData;
          if (data.hasField(17)) {
            // Adds spacing only between groups, not before the first one.
            if (!hasPrevious) {
              hasPrevious = true;
            }
            else {
              BaseMenuScreen.addSpace(page, 4);
            }

            String name = StringUtil.normalize(layer.cell.getLineName());
            // The style is fitted to the bare line name, before the description is appended to it.
            TextRenderer nameStyle = Platform.fitRenderer(nameFont, name, 1, 1);
            name = new StringBuffer().append(name).append(" ").append(layer.cell.getDescription())
                .toString();
            BaseMenuScreen.addWrappedText(page, name, -16777216, nameStyle, true);
            // Each int in field 17 indexes a notice of the source. Field 1 becomes styled text,
            // field 2 a heading, field 3 a link.
            for (int index = 0; index < data.getCount(17); ++index) {
              int noticeIndex = data.getIntAt(17, index);
              MessageBuffer notice = source.getNotice(noticeIndex);
              if (notice.hasField(1)) {
                BaseMenuScreen.addStyledText(page, notice.getString(1), -5636096, noticeFont);
              }
              if (notice.hasField(2)) {
                BaseMenuScreen.addHeading(page, notice.getString(2));
              }

              if (notice.hasField(3)) {
                String link = notice.getString(3);
                if (!StringUtil.isEmpty(link)) {
                  if (!link.toLowerCase().startsWith("http:") && !link.toLowerCase().startsWith("https:")) {
                    link = new StringBuffer().append("http://").append(link).toString();
                  }

                  // Each link becomes a frozen LinkLabel as wide as the page content, added
                  // directly to the page.
                  String[] splitUrl = BaseList.splitUrl(link);
                  Item newItem = new LinkLabel(4, 0, getTextWidth(), linkFont, splitUrl[1],
                      splitUrl[0], 4);
                  newItem.frozen = true;
                  page.addChild(newItem);
                }
              }
            }
          }
        }
      }

      // Puts focus on the first enabled item, so a link can be opened without moving focus first.
      page.selectFirstEnabled();
    }
  }

  public final int handleKey(TextRange event) {
    if (event.action != 8) {
      if (event.action == 7) {
        Item selected = page.findFocused();
        if (selected instanceof LinkLabel) {
          // The "cl" event is logged before the link is opened; the key still reaches the pane
          // afterwards.
          DirectionsStepView.logEvent("cl");
          linkOpener.openExternal(((LinkLabel)selected).url);
        }
      }

      content.handleKey(event);
      return 3;
    }

    return 1;
  }
}

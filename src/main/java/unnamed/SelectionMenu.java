package unnamed;

/**
 * Screen which manages and paints the contents of a pick list.
 */
public final class SelectionMenu extends BaseMenuScreen {

  static {
    // Platform must be ready before the static strings below are loaded.
    Platform.init();
  }

  /**
   * The title of the selection drop down list.
   */
  public static final String titleLabel = Platform.getString(58);

  /**
   * Hint shown on the first entry.
   */
  public static final String firstItemHint = Platform.getString(324);

  /**
   * Hint shown on the last entry.
   */
  public static final String lastItemHint = Platform.getString(327);

  /**
   * First part of the hint on a middle entry.
   */
  public static final String middleItemPrefix = Platform.getString(337);

  /**
   * Second part of the hint on a middle entry.
   */
  public static final String middleItemSuffix = Platform.getString(335);

  /**
   * The footer hint.
   */
  public static final String footerHint = Platform.getString(15);

  /**
   * The second heading of the editor.
   */
  public static final String sideLabel = Platform.isHandheld() ? Platform
      .getString(473) : Platform.getString(452);

  /**
   * Label shown while the alternative list is used.
   */
  public static final String startLabel = Platform.getString(403);

  /**
   * Label shown while the main list is used.
   */
  public static final String endLabel = Platform.getString(93);

  /**
   * The font for the title inside the group.
   */
  public static final TextRenderer defaultFont = StyleFactory.createBoldStyle();

  /**
   * Text of the heading item.
   */
  public final String headingText = Platform.getString(353);

  /**
   * Provides access to the projection.
   */
  public final AppState getProjector() {
    return this.projector;
  }

  /**
   * @return The menu as layout metrics.
   */
  public final LayoutMetrics getLayoutMetrics() {
    return (LayoutMetrics) this.menu;
  }

  /**
   * Draw the selected item with its frame.
   */
  public final void paintFocusedItem(CanvasPainter canvas) {
    SearchResult candidate = (SearchResult) this.menu.current();

    if ((candidate != null) && (this.menu.readByte() == 1)) {
      this.projector.project(candidate.getPoint(), this.point);

      paintItem(canvas, candidate, this.point.x, this.point.y,
          this.menu.position());

      // highlight the bounds
      paintItemFrame(canvas, candidate);
    }
  }

  /**
   * Nothing to reset.
   */
  public final void resetSecondaryState() {}

  /**
   * Move the display to the focused item.
   */
  private void syncCursor(boolean reload) {
    SearchResult candidate = (SearchResult) getFocusedItem();

    if (candidate != null) {
      if (!reload) {
        this.display.showPoint(candidate.getPoint(), true);
      } else {
        this.display.showPoint(candidate.getPoint(), false);
      }
    }
  }

  /**
   * Set the list of choices.
   */
  public final void setMenu(Stream spec) {
    this.listener.setItems((Measurable[]) null);
    this.menu = spec;

    // attach at once when every item is of kind 2
    if ((this.menu != null) && (spec instanceof LayoutMetrics)) {
      for (int i = 0; i < spec.size(); i++) {
        if (spec.getElementAt(i).getResultType() != 2) {
          return;
        }
      }

      this.display.setScreen(this);
      refreshCurrentItem();
    }
  }

  /**
   * A textual description of the current mode.
   */
  private String getModeCode() {
    return (this.mode == 0) ? "s" : "w";
  }

  /**
   * Check whether the entries come from a route's location lists.
   */
  private boolean listsEndpoints() {
    switch (this.mode) {
    case 1:
    case 2:
    case 3:
      return true;
    default:
      return false;
    }
  }

  /**
   * @return 1 if a heading item comes before the entries, else 0.
   */
  private int getExtraOffset() {
    // A heading item is added only with several entries and no soft keys; list offsets must allow
    // for it.
    return (!isSingleEntry() && this.hasNoSoftKeys() ? 1 : 0);
  }


  /**
   * Paint the ticker unless there is a single entry.
   */
  public final void paintTicker(CanvasPainter canvas) {
    if (!isSingleEntry()) {
      super.paintTicker(canvas);
    }
  }

  /**
   * Select the focused entry and move the display to it.
   */
  private void moveAndRedraw() {
    // A negative index means the heading item has focus, so nothing is selected.
    final int index = getFocusedOffset() - getExtraOffset();

    if (index >= 0) {
      selectIndex(index);
    }

    syncCursor(false);
  }

  /**
   * Select the item at the projector's target index.
   */
  public final void updateLayout() {
    final int index = findItemAt(this.projector.getCenter());

    if (index != -1) {
      goNext();
      this.menu.setPosition(index);
    } else {
      this.menu.writeByte((byte) 0);
    }

    refreshCurrentItem();
  }

  /**
   * Act on the selected entry depending on the menu mode.
   */
  private void handleAction() {
    switch (this.menu.readByte()) {
    case 0:
    case 1:
      logEvent("l");

      goHome();

      // skip the heading item if there is one
      final int offset = this.menu.position() + getExtraOffset();
      // Item positions in the container include the heading item, so the offset adds it back.
      final Item item = CharUtil.itemAt(this.container, offset);

      this.container.scrollIntoView(item);
      break;
    case 3:
      logEvent("m");

      moveAndRedraw();

      goNext();
      refreshCurrentItem();
      break;
    default:
      break;
    }
  }

  /**
   * @return The label of the selected entry.
   */
  public final String clearCurrent() {
    if (!isSingleEntry()) {
      final int index = this.menu.position();
      final SearchResult candidate = (SearchResult) this.menu.getElementAt(index);

      return candidate.getLabel();
    } else {
      return getLayoutMetrics().title;
    }
  }

  /**
   * Log a menu event.
   */
  private static void logEvent(String key) {
    Logger.log((short) 56, "a", key);
  }

  /**
   * Return the editor
   */
  public final Pane createEditor() {
    String[] headings = { clearCurrent(), sideLabel };
    TextRenderer[] fonts = { StyleFactory.createBoldStyle(), this.textPaint };

    int flags = 0;

    return layout.createBubble(headings, fonts, flags);
  }

  /**
   * Return the horizontal index
   */
  public final int getItemOffsetX(Describable item) {
    return getItemWidth(item) / 3;
  }

  /**
   * Return the offset
   */
  public final int getItemOffsetY(Describable item) {
    return -getItemHeight(item) / 2;
  }

  /**
   * Return the item height
   */
  public final int getItemHeight(Describable item) {
    return this.layout.markerHeight(item.getResultType());
  }

  /**
   * Return the width
   */
  public final int getItemWidth(Describable item) {
    return this.layout.markerWidth(item.getResultType());
  }

  /**
   * Paint an item at the given position.
   */
  public final void paintItem(CanvasPainter canvas, Describable item, int x,
      int y, int clipIndex) {
    this.layout.paintMarker(canvas, item.getResultType(), x, y,
        clipIndex);
  }

  /**
   * @return The summary line of the menu: a search for its label near the selected entry.
   */
  public final String getLink() {
    final String language = Platform.getLocale();
    final StringBuffer buf =
        new StringBuffer().append(getLayoutMetrics().label).append(
            (language.startsWith("ja")) ? " " : " loc: ").append(
            clearCurrent());

    return buf.toString();
  }

  /**
   * Close the menu as canceled.
   */
  public final void reloadItems() {
    logState(true);

    this.display.setScreen(null);

    this.menu = null;
  }

  /**
   * Show the given menu in the given mode.
   */
  public final void setMenu(LayoutMetrics metrics, boolean relayout, int mode) {
    this.mode = mode;

    // Variant is set before replaceMenu so the replaced menu already has it.
    metrics.variant = 3;

    replaceMenu(metrics);

    // log the mode and selection count
    final String[] attributes =
        { "m=" + getModeCode(), "c=" + this.menu.size() };

    Logger.log((short) 56, "s", Logger.join(attributes));

    // extract the span
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;

    // Items without bounds are left out of the span; if no item has bounds the extremes stay at
    // their sentinels and the subtraction overflows.
    for (int i = 0; i < this.menu.size(); i++) {
      final Describable item = this.menu.getElementAt(i);
      final Bytes bounds = item.getPoint();

      if (bounds != null) {
        minX = Math.min(bounds.longitude, minX);
        maxX = Math.max(bounds.longitude, maxX);

        minY = Math.min(bounds.latitude, minY);
        maxY = Math.max(bounds.latitude, maxY);
      }
    }

    this.spanX = maxX - minX;
    this.spanY = maxY - minY;

    // position the cursor in the first element
    selectIndex(0);

    // A single entry has no span to fit, so the projection is left as it was.
    if ((relayout) && (!isSingleEntry())) {
      this.projector.projectSize(this.spanX, this.spanY);
    }
  }

  /**
   * @return True if the menu shows a single entry.
   */
  public final boolean isSingleEntry() {
    final LayoutMetrics metrics = getLayoutMetrics();

    return ((!metrics.isEmpty()) && metrics.isSingleColumn());
  }

  /**
   * @return The action of the right soft key.
   */
  public final CommandSpec getRightCommand() {
    if (this.hasFocusedItem()) {
      if (isSingleEntry()) {
        return Actions.ACTION_DETAILS;
      } else {
        return ((Platform.isHandheld()) && (!Platform.isFullscreen())) ? Actions.ACTION_DIRECTIONS
            : Actions.select;
      }
    } else {
      return ((Platform.isHandheld()) && (!isSingleEntry())) ? Actions.ACTION_OPEN
          : null;
    }
  }

  /**
   * @return The action of the left soft key.
   */
  public final CommandSpec getLeftCommand() {
    if (this.menu.readByte() == 3) {
      return ((isSingleEntry()) ? Actions.ACTION_RETURN : Actions.ACTION_NEXT);
    } else {
      return super.getLeftCommand();
    }
  }

  /**
   * Log how the menu was left.
   */
  private void logState(boolean canceled) {
    final String selectionCode = (!canceled) ? String.valueOf(this.menu
        .position())
        : "b";

    final String[] attributes =
        { "m=" + getModeCode(), "r=" + selectionCode };

    Logger.log((short) 56, "e", Logger.join(attributes));
  }

  /**
   * Create a listbox.
   */
  public final void resetPrimaryState() {
    this.focus = CharUtil.getDefault().createPane(true, true);
    this.container = (ListContainer) this.focus.getChild();

    addTextWithPaint(defaultFont, titleLabel, this.container);

    // tell which list is shown
    if (listsEndpoints()) {
      // The label matches the list that openMenu chose.
      String label = (showsStart) ? startLabel : endLabel;

      addText(label, this.container);
    }

    final LayoutMetrics metrics = getLayoutMetrics();

    if (!isSingleEntry()) {
      if (this.hasNoSoftKeys()) {
        addActionItemAt(this.headingText, this.container, 4).setColors(-5636096,
            -5636096);
      }

      for (int i = 0; i < metrics.size(); i++) {
        final SearchResult child = (SearchResult) metrics.getElementAt(i);

        addLabelItem(child.getLabel(), this.container);
      }
    } else {
      addLabelItem(metrics.title, this.container);
    }

    this.container.selectFirstEnabled();
    this.container.shrinkToContent();
  }

  /**
   * Accept the selected entry and close the menu.
   */
  public final void openLink() {
    if (menu.readByte() != 0) {
      if (!isSingleEntry() && menu.readByte() == 3) {
        // Offset 0 is the heading item, if any: focusing it triggers the action, keeping the menu.
        if (getFocusedOffset() < getExtraOffset()) {
          handleAction();
          return;
        } else {
          moveAndRedraw();
        }
      }

      if (listsEndpoints()) {
        final int optionIndex = this.menu.position();
        final Panel selectedLocation;

        // The selected index is used on the same list the entries came from, so it stays in range.
        if (!showsStart) {
          selectedLocation = source.destinationAlternates[optionIndex];
          source.destination = selectedLocation;
        } else {
          selectedLocation = source.originAlternates[optionIndex];
          source.origin = selectedLocation;
        }

        if (DirectionsWizard.isValidLocation(selectedLocation)) {
          recentLocations.addEntry(selectedLocation);
        }

        source.markUnloaded();
      }

      logState(false);

      this.display.repaint();

      this.menu = null;
    }
  }

  /**
   * Handle a key event.
   */
  public final boolean handleKey(TextRange key) {
    if (key.getKeyChar() == '#' && !isSingleEntry()) {
      handleAction();
      return true;
    } else if (key.action == 7) {
      openLink();
      return true;
    } else if (key.action == 8) {
      reloadItems();
      return true;
    }

    final char keyChar = key.getKeyChar();
    final byte mode = menu.readByte();

    boolean processed = false;

    if (!hasFocusedItem()) {
      int index = menu.position();

      // step to the previous or next entry
      if (keyChar == prevKeyCode && index > 0) {
        index--;

        logEvent("p");
      } else if (keyChar == nextKeyCode && index < menu.size() - 1) {
        index++;

        logEvent("n");
      }

      if ((index != menu.position())
          || ((mode == 0) && ((keyChar == prevKeyCode) || (keyChar == nextKeyCode)))) {
        goNext();
        selectIndex(index);
        syncCursor(true);

        processed = true;
      }
    }

    // Unhandled keys pass on, except '*' on a single entry, which is taken.
    if (!processed && ((key.getKeyChar() != '*') || !isSingleEntry())) {
      return false;
    }

    return true;
  }

  /**
   * Show the locations of a route.
   */
  public final void openMenu(Route source, int mode) {
    this.source = source;
    this.mode = mode;

    // Mode 2 always shows the alternative list; mode 1 shows it only when the route has one.
    showsStart = mode == 2;

    if (mode == 1) {
      showsStart = (source.originAlternates != null);
    }

    final Panel[] list;

    if (showsStart) {
      list = source.originAlternates;
    } else {
      list = source.destinationAlternates;
    }

    final SearchResult[] queryResults = new SearchResult[list.length];

    for (int i = 0; i < list.length; i++) {
      queryResults[i] =
          new SearchResult(list[i].point, "", list[i].name, list[i].address, "",
              (byte) 2);
    }

    LayoutMetrics menu = new LayoutMetrics(queryResults, null, null, 3);

    setMenu(menu, true, mode);
  }

  /**
   * Loop over each item, project it and paint it. The item markers are drawn
   * first, the items afterwards.
   */
  public final void paintAllItems(CanvasPainter canvas) {
    // Item markers are skipped while paused, but the items are always painted.
    if (!this.display.paused) {
      for (int i = 0; i < this.menu.size(); i++) {
        int index = this.menu.getIndexAt(i);
        SearchResult selectionEntry = (SearchResult) this.menu.getElementAt(index);

        if ((selectionEntry != null) && (selectionEntry.getPoint() != null)) {
          this.projector.project(selectionEntry.getPoint(), this.point);

          this.layout.paintMarker(canvas, selectionEntry.resultType,
              this.point.x, this.point.y, index);
        }
      }
    }

    for (int i = 0; i < this.menu.size(); i++) {
      int index = this.menu.getIndexAt(i);
      Describable selectionEntry = this.menu.getElementAt(index);

      if ((selectionEntry != null) && (selectionEntry.getPoint() != null)) {
        this.projector.project(selectionEntry.getPoint(), this.point);

        paintItem(canvas, selectionEntry, this.point.x, this.point.y, index);
      }
    }
  }

  /**
   * The horizontal extent of the items.
   */
  private int spanX;

  /**
   * The vertical extent of the items.
   */
  private int spanY;

  /**
   * Whether the alternative location list of the route is shown.
   */
  private boolean showsStart;

  /**
   * The recently used locations.
   */
  private RecentObjectList recentLocations = RecentObjectList.forName("locationMemory");

  /**
   * The mode the menu was opened in.
   */
  public int mode;

  /**
   * @return The hint text, or null.
   */
  public final String getLabel() {
    if (!Platform.isHandheld() && (this.menu.size() != 1)
        && !hasFocusedItem()) {
      StringBuffer buf = new StringBuffer();
      final int index = this.menu.position();

      if (index != 0) {
        if (index != this.menu.size() - 1) {
          buf
              .append(middleItemPrefix).append("   ")
              .append(middleItemSuffix);
        } else {
          buf.append(lastItemHint);
        }
      } else {
        buf.append(firstItemHint);
      }

      if (buf.length() > 0) {
        buf.append("\n");
      }

      buf.append(footerHint);

      if (buf.length() > 0) {
        return buf.toString();
      }
    }

    return null;
  }

  /**
   * The route whose locations are shown.
   */
  public Route source;

  /**
   * Create the menu screen.
   */
  public SelectionMenu(SettingsStore controller, AppState projector,
      AppState statusView, Alignment alignment) {
    super(controller, projector, statusView, alignment);
  }
}

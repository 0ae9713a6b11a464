/*
 * Shows a menu over the map centre, built once two requests for that point have answered: a
 * panorama check through a SharedObject token and a point information request queued on AppState.
 * onLayout snapshots the centre and starts both requests. onEvent and refresh each clear their own
 * loading flag and call renderIfReady, which rebuilds the menu under lock once neither is pending.
 * Choosing an item sets mode and logs it, and tickTimer closes the screen when the map centre
 * moves away from the snapshot.
 */
package unnamed;

public final class MapScreen extends AbstractScreen implements EventListener, LoadListener {
   /**
    * Supplies the centre point, view size and zoom used for the requests.
    */
   private final AppState map;
   /**
    * The widest menu label plus 8 pixels, reset on each build.
    */
   private int widestLabelWidth;
   public static final String menuMyLocation;
   public static final String menuDirections;
   public static final String menuSearch;
   public static final String menuNearby;
   public static final String defaultTitle;
   public static final String loadingTitle;
   public static final String menuStreetView;
   public static final String menuStreetViewLoading;
   public static final String menuNoStreetView;
   /** The panorama request for the point waits for its answer. */
   private boolean panoramaLoading;
   /**
    * True while the point information request waits; the title shows loadingTitle meanwhile.
    */
   private boolean pointInfoLoading;
   /**
    * Set when a menu is built and cleared by painting; tickTimer counts it as handled.
    */
   private boolean ready;
   /**
    * 0 after layout. handleKey sets 1 to 5 according to the chosen item and leaves the value
    * unchanged for other items.
    */
   public int mode;
   private String placeName;
   private boolean hasStreetView;
   private DateTimeForm pointInfoRequest;
   private SharedObject panoramaRequest;
   /**
    * Centre at the last layout, compared in tickTimer to notice the map moving.
    */
   private Bytes centerAtLoad;
   /**
    * Guards building and painting, so a rebuild does not interleave with a paint.
    */
   private final Object lock = new Object();

   private void renderIfReady() {
      synchronized (this.lock) {
         // Content is built only when both answers have arrived, so whichever arrives second
         // triggers it.
         if (!this.panoramaLoading && !this.pointInfoLoading) {
            this.buildContent();
            this.ready = true;
         }

      }
   }

   public final void refresh() {
      // Acts only while the screen is started and once the request reports it has loaded.
      if (super.active && this.pointInfoRequest != null && this.pointInfoRequest.loaded) {
         this.pointInfoLoading = false;
         if (this.pointInfoRequest.getRecordCount() > 0) {
            // The title comes from the first record; with no records, placeName stays null and
            // defaultTitle is used.
            this.placeName = this.pointInfoRequest.getRecord(0).getFirstTwoIcons();
         }

         this.renderIfReady();
      }

   }

   /** Each showing asks again for the point at the map's centre. */
   public final void onActivate() {
      this.onLayout();
   }

   /**
    * Resets per-visit state and snapshots the map's centre for handleBack. A new token and
    * controller are made, and pointInfoLoading stays true until refresh or onEvent clears it.
    */
   public final void onLayout() {
      Logger.log((short)16, "c", Logger.join(new String[]{"a=o", "i="}));
      this.mode = 0;
      this.centerAtLoad = this.map.getCenter();
      this.ready = false;
      this.placeName = null;
      this.hasStreetView = false;
      this.pointInfoRequest = null;
      // The request of an earlier showing is cancelled, not the new one.
      if (this.panoramaRequest != null) {
         this.panoramaRequest.enabled = false;
      }

      this.panoramaRequest = null;
      AppState appState = AppState.getInstance();
      this.pointInfoLoading = false;
      this.panoramaLoading = true;
      Bytes state = this.map.getCenter();
      // The token carries the centre and this screen. onEvent answers only for this exact token,
      // so replies to an earlier showing are dropped.
      this.panoramaRequest = new SharedObject(this, state);
      this.pointInfoLoading = true;
      state = this.map.getCenter();
      // The point request also carries the view width, height and zoom at this moment.
      int width = this.map.viewWidth;
      int height = this.map.viewHeight;
      int zoom = this.map.getViewport().zoomLevel;
      this.pointInfoRequest = new DateTimeForm(state, width, height, zoom);
      this.pointInfoRequest.changeListener = this;
      if (this.panoramaRequest != null) {
         this.panoramaRequest.flush();
      }

      if (this.pointInfoRequest != null) {
         // Only the point request goes through the AppState queue; the panorama token is flushed
         // instead.
         appState.enqueue(this.pointInfoRequest);
      }

      super.onLayout();
   }

   public final int handleKey(TextRange event) {
      if (event.action != 8) {
         // Any result other than -3, which means an item was chosen, returns 4.
         if (this.commandSet.handleKey(event) != -3) {
            return 4;
         }

         // The chosen text is matched against the menu labels. The title and disabled labels leave
         // actionId at -1, so nothing is logged and mode keeps its value.
         super.caption = ((TextWidget)this.commandSet.getSelected()).getText();
         int actionId = -1;
         if (menuMyLocation.equals(super.caption)) {
            actionId = 30;
            this.mode = 2;
         } else if (menuDirections.equals(super.caption)) {
            actionId = 31;
            this.mode = 1;
         } else if (menuSearch.equals(super.caption)) {
            actionId = 33;
            this.mode = 3;
         } else if (menuStreetView.equals(super.caption)) {
            actionId = 32;
            this.mode = 5;
            // Only the street view item reloads the map.
            MapHost.getInstance().reloadMap();
         } else if (menuNearby.equals(super.caption)) {
            actionId = 41;
            this.mode = 4;
         }

         // E.g. choosing menuSearch gives actionId 33 and mode 3, logged as "a=s" with "i=33".
         if (actionId != -1) {
            Logger.log((short)16, "c", Logger.join(new String[]{"a=s", new StringBuffer().append("i=").append(actionId).toString()}));
         }
      }

      // 1 is returned both after a choice and for action 8.
      return 1;
   }

   public final CommandSpec getLeftCommand() {
      return Focus.MAP;
   }

   public final void paintPage(CanvasPainter painter) {
      synchronized(this.lock) {
         // Painting marks the built menu as consumed.
         this.ready = false;
         // the point asked for is the map's centre: its marker is drawn there, as MenuScreen does
         this.fonts.drawIcon(painter, this.fonts.getScreenWidth() >> 1, this.fonts.getScreenHeight(false) >> 1, '\ued1a');
         super.paintPage(painter);
      }
   }

   /**
    * Ignored unless started and the token is the current one. Token validity sets hasStreetView,
    * which chooses between the street view and no-street-view items.
    */
   public final void onEvent(SharedObject token) {
      if (super.active && token == this.panoramaRequest) {
         this.panoramaLoading = false;
         this.hasStreetView = token.isValid();
         this.renderIfReady();
      }

   }

   /**
    * If the map's centre changed since reload, this screen leaves and reports the back press as
    * not handled. Otherwise it is handled when super handles it or the panel was built and not yet
    * painted.
    */
   public final boolean tickTimer(boolean consumed) {
      Bytes state = this.map.getCenter();
      Bytes previous = this.centerAtLoad;
      boolean handled;
      // Centres are compared with equals, so an equal centre in a new object still counts as
      // unchanged.
      if (state.equals(previous)) {
         handled = super.tickTimer(consumed);
         if (handled) {
            handled = true;
         } else if (this.ready) {
            handled = true;
         } else {
            handled = false;
         }
      } else {
         this.deactivate();
         handled = false;
      }

      return handled;
   }

   public final void buildContent() {
      int selectedIndex;
      if (this.commandSet != null) {
         selectedIndex = this.commandSet.indexOfChild(this.commandSet.getSelected());
      } else {
         selectedIndex = -1;
      }

      this.widestLabelWidth = 0;
      int paneWidth = this.fonts.getScreenWidth() * 80 / 100;
      int paneHeight = (this.fonts.getScreenHeight(false) - CharUtil.getLineHeight() >> 1) - CharUtil.margin - 4;
      this.container = new Pane(0, CharUtil.margin, paneWidth, paneHeight, false);
      this.commandSet = CharUtil.createList(this.container);
      this.container.setChild(this.commandSet);
      String title;
      if (!this.pointInfoLoading) {
         if (this.placeName != null) {
            title = this.placeName;
         } else {
            title = defaultTitle;
         }
      } else {
         title = loadingTitle;
      }

      WrappedTextItem titleText = new WrappedTextItem(this.bodyRenderer, title);
      titleText.setWidth(BaseMenuScreen.getWidthOf(this.commandSet));
      BaseMenuScreen.addItem(this.commandSet, titleText);
      // Location and directions items appear only with GPS.
      if (MapHost.getInstance().hasGps()) {
         this.addLabel(menuMyLocation, true);
         this.addLabel(menuDirections, true);
      }

      // Shows the loading item while the request waits; then street view when the point has one, or a
      // disabled no-street-view item.
      if (!this.panoramaLoading) {
         if (!this.hasStreetView) {
            this.addLabel(menuNoStreetView, false);
         } else {
            this.addLabel(menuStreetView, true);
         }
      } else {
         this.addLabel(menuStreetViewLoading, false);
      }

      this.addLabel(menuSearch, true);
      this.addLabel(menuNearby, true);
      this.commandSet.shrinkToContent();
      // When the window height less 8 and the scrollbar exceeds the widest label width, the list
      // is widened to the pane's inner width.
      int freeHeight = this.commandSet.board.window.getHeight() - 4 * 2 - this.commandSet.scrollbarWidth;
      if (freeHeight - this.widestLabelWidth > 0) {
         this.commandSet.setWidth(this.container.getInnerWidth());
      }

      // The pointer sits right of the screen centre by half an icon width: width 240 and icon 16
      // give (240+16)>>1 = 128. The pane is centred horizontally, e.g. (240-192)>>1 = 24.
      int highlightX = this.fonts.getScreenWidth() + CharUtil.getIconWidth() >> 1;
      int highlightY = this.fonts.getScreenHeight(false) - CharUtil.getLineHeight() >> 1;
      this.container.setX(this.fonts.getScreenWidth() - this.container.width >> 1);
      this.container.setPointer(highlightX, highlightY);
      if (selectedIndex < 0) {
         this.commandSet.selectFirstEnabled();
      } else {
         Item item = this.commandSet.getChild(selectedIndex);
         // The item at the old position is focused and scrolled to.
         item.tryFocus();
         this.commandSet.scrollToItem(item);
      }

   }

   private TextWidget addLabel(String label, boolean enabled) {
      TextWidget field = this.createField(label, 4);
      field.enabled = enabled;
      // The label's width plus 8 updates the maximum, e.g. a 60-pixel label gives 68 unless a
      // wider label came first.
      this.widestLabelWidth = Math.max(this.widestLabelWidth, this.bodyRenderer.measureWidth(label) + 8);
      return field;
   }

   public final void onDeactivate() {
      super.onDeactivate();
      // The close is logged after the superclass has deactivated.
      Logger.log((short)16, "c", Logger.join(new String[]{"a=c", "i="}));
   }

   static {
      // Labels are read once at class load, and handleKey matches captions against them by equals.
      menuMyLocation = Platform.getString(63);
      menuDirections = Platform.getString(61);
      menuSearch = Platform.getString(343);
      menuNearby = Platform.getString(356);
      defaultTitle = Platform.getString(479);
      loadingTitle = Platform.getString(229);
      menuStreetView = Platform.getString(426);
      menuStreetViewLoading = Platform.getString(28);
      menuNoStreetView = Platform.getString(433);
   }

   public MapScreen(NavigationController controller, AppState map) {
      super(controller);
      this.map = map;
   }
}

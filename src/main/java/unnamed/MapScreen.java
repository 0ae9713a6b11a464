package unnamed;

public final class MapScreen extends AbstractScreen implements EventListener, LoadListener {
   private final AppState manager;
   private int maxJ;
   public static final String menuGps;
   public static final String menuLocation;
   public static final String menuSearch;
   public static final String menuLegal;
   public static final String defaultTitle;
   public static final String titleAfterLoad;
   public static final String menuBack;
   public static final String menuClose;
   public static final String menuNext;
   /** The panorama request for the point waits for its answer. */
   private boolean panoramaLoading;
   private boolean routeLoading;
   private boolean ready;
   public int mode;
   private String defaultText;
   private boolean offlineMode;
   private DateTimeForm screenController;
   private SharedObject activeMediaToken;
   private Bytes prevScreenState;
   private final Object lock = new Object();

   /**
    * Holding the lock means buildPanel never runs during paint. ready stays true until the next
    * paint clears it.
    */
   private void renderIfReady() {
      Object object = this.lock;
      synchronized (object) {
         if (!this.panoramaLoading && !this.routeLoading) {
            this.buildContent();
            this.ready = true;
         }

      }
   }

   public final void refresh() {
      // Acts only once started and the controller is ready. The first waypoint's text replaces the
      // title; with no waypoints the previous text is kept.
      if (super.active && this.screenController != null && this.screenController.loaded) {
         this.routeLoading = false;
         if (this.screenController.getRecordCount() > 0) {
            this.defaultText = this.screenController.getRecord(0).getFirstTwoIcons();
         }

         this.renderIfReady();
      }

   }

   /** Each showing asks again for the point at the map's centre. */
   public final void onActivate() {
      this.onLayout();
   }

   /**
    * Resets per-visit state and snapshots the manager state for handleBack. A new token and
    * controller are made, and routeLoading stays true until refresh or onEvent clears it.
    */
   public final void onLayout() {
      Logger.log((short)16, "c", Logger.join(new String[]{"a=o", "i="}));
      this.mode = 0;
      this.prevScreenState = this.manager.getCenter();
      this.ready = false;
      this.defaultText = null;
      this.offlineMode = false;
      this.screenController = null;
      // The request of an earlier showing is cancelled, not the new one.
      if (this.activeMediaToken != null) {
         this.activeMediaToken.enabled = false;
      }

      this.activeMediaToken = null;
      AppState appState = AppState.getInstance();
      this.activeMediaToken = null;
      this.screenController = null;
      this.routeLoading = false;
      this.panoramaLoading = false;
      this.panoramaLoading = true;
      Bytes state = this.manager.getCenter();
      // onTaskDone compares tokens by identity, so callbacks from tokens made by earlier reloads
      // are ignored.
      this.activeMediaToken = new SharedObject(this, state);
      this.routeLoading = true;
      state = this.manager.getCenter();
      int width = this.manager.viewWidth;
      int height = this.manager.viewHeight;
      int zoom = this.manager.getViewport().zoomLevel;
      this.screenController = new DateTimeForm(state, width, height, zoom);
      // The listener is set before enqueueing so the controller can report back to this screen.
      this.screenController.changeListener = this;
      if (this.activeMediaToken != null) {
         this.activeMediaToken.flush();
      }

      if (this.screenController != null) {
         appState.enqueue(this.screenController);
      }

      super.onLayout();
   }

   /**
    * Labels are matched by string equality, so the static labels must differ. An unmatched label
    * keeps actionId -1 and is not logged, but the title is still replaced.
    */
   public final int handleKey(TextRange event) {
      if (event.toEnd != 8) {
         if (this.commandSet.getHitIndex(event) != -3) {
            return 4;
         }

         super.caption = ((TextWidget)this.commandSet.getSelected()).getText();
         int actionId = -1;
         if (menuGps.equals(super.caption)) {
            actionId = 30;
            this.mode = 2;
         } else if (menuLocation.equals(super.caption)) {
            actionId = 31;
            this.mode = 1;
         } else if (menuSearch.equals(super.caption)) {
            actionId = 33;
            this.mode = 3;
         } else if (menuBack.equals(super.caption)) {
            actionId = 32;
            this.mode = 5;
            // Only the back item reloads the map.
            MapHost.getInstance().reloadMap();
         } else if (menuLegal.equals(super.caption)) {
            actionId = 41;
            this.mode = 4;
         }

         if (actionId != -1) {
            Logger.log((short)16, "c", Logger.join(new String[]{"a=s", new StringBuffer().append("i=").append(actionId).toString()}));
         }
      }

      return 1;
   }

   public final CommandSpec getLeftCommand() {
      return Focus.MAP;
   }

   public final void paintPage(CanvasPainter painter) {
      synchronized(this.lock) {
         this.ready = false;
         // the point asked for is the map's centre: its marker is drawn there, as MenuScreen does
         this.fonts.drawIcon(painter, this.fonts.getScreenWidth() >> 1, this.fonts.getScreenHeight(false) >> 1, '\ued1a');
         super.paintPage(painter);
      }
   }

   /**
    * Ignored unless started and the token is the current one. Token validity sets offlineMode,
    * which chooses between the back and next items.
    */
   public final void onEvent(SharedObject token) {
      if (super.active && token == this.activeMediaToken) {
         this.panoramaLoading = false;
         this.offlineMode = token.isValid();
         this.renderIfReady();
      }

   }

   /**
    * If the manager state changed since reload, this screen leaves and reports the back press as
    * not handled. Otherwise it is handled when super handles it or the panel was built and not yet
    * painted.
    */
   public final boolean tickTimer(boolean consumed) {
      Bytes state = this.manager.getCenter();
      Bytes previous = this.prevScreenState;
      boolean handled;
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

      // Reset because each addLabel keeps the widest label width plus 8.
      this.maxJ = 0;
      // The pane is 80% of the canvas width; for example 240 gives 192.
      int paneWidth = this.fonts.getScreenWidth() * 80 / 100;
      // Subtraction binds before the shift; for example height 320, line height 20 and margin 2
      // give (300>>1)-2-4 = 144.
      int paneHeight = (this.fonts.getScreenHeight(false) - CharUtil.getLineHeight() >> 1) - CharUtil.margin - 4;
      this.container = new Pane(0, CharUtil.margin, paneWidth, paneHeight, false);
      this.commandSet = CharUtil.createList(this.container);
      this.container.setChild(this.commandSet);
      String title;
      if (!this.routeLoading) {
         if (this.defaultText != null) {
            title = this.defaultText;
         } else {
            title = defaultTitle;
         }
      } else {
         title = titleAfterLoad;
      }

      WrappedTextItem titleText = new WrappedTextItem(this.bodyRenderer, title);
      titleText.setWidth(BaseMenuScreen.getWidthOf(this.commandSet));
      BaseMenuScreen.addItem(this.commandSet, titleText);
      if (MapHost.getInstance().hasGps()) {
         this.addLabel(menuGps, true);
         this.addLabel(menuLocation, true);
      }

      // Shows the close item while active; otherwise back when offline, or a disabled next item.
      if (!this.panoramaLoading) {
         if (!this.offlineMode) {
            this.addLabel(menuNext, false);
         } else {
            this.addLabel(menuBack, true);
         }
      } else {
         this.addLabel(menuClose, false);
      }

      this.addLabel(menuSearch, true);
      this.addLabel(menuLegal, true);
      this.commandSet.scrollToEnd();
      int freeHeight = this.commandSet.board.content.getHeight() - 4 * 2 - this.commandSet.padding;
      if (freeHeight - this.maxJ > 0) {
         this.commandSet.setWidth(this.container.getInnerWidth());
      }

      // For example, width 240 with icon width 16 gives 128.
      int highlightX = this.fonts.getScreenWidth() + CharUtil.getIconWidth() >> 1;
      int highlightY = this.fonts.getScreenHeight(false) - CharUtil.getLineHeight() >> 1;
      // Centres the pane; for example (240-192)>>1 = 24.
      this.container.setX(this.fonts.getScreenWidth() - this.container.width >> 1);
      this.container.setHighlight(highlightX, highlightY);
      // Focus is restored by index, so the rebuilt list must hold at least selectedIndex+1 items.
      if (selectedIndex < 0) {
         this.commandSet.selectFirstEnabled();
      } else {
         Item item = this.commandSet.getChild(selectedIndex);
         item.tryDismiss();
         this.commandSet.scrollToItem(item);
      }

   }

   private TextWidget addLabel(String label, boolean enabled) {
      TextWidget field = this.createField(label, 4);
      field.enabled = enabled;
      TextWidget result = field;
      this.maxJ = Math.max(this.maxJ, this.bodyRenderer.measureWidth(label) + 8);
      return result;
   }

   public final void onDeactivate() {
      super.onDeactivate();
      Logger.log((short)16, "c", Logger.join(new String[]{"a=c", "i="}));
   }

   static {
      menuGps = Platform.getString(63);
      menuLocation = Platform.getString(61);
      menuSearch = Platform.getString(343);
      menuLegal = Platform.getString(356);
      defaultTitle = Platform.getString(479);
      titleAfterLoad = Platform.getString(229);
      menuBack = Platform.getString(426);
      menuClose = Platform.getString(28);
      menuNext = Platform.getString(433);
   }

   public MapScreen(NavigationController controller, AppState manager) {
      super(controller);
      this.manager = manager;
   }
}

package unnamed;

public final class MapScreen extends AbstractScreen implements EventListener {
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
   private boolean active;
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
         if (!this.active && !this.routeLoading) {
            this.buildPanel();
            this.ready = true;
         }

      }
   }

   public final void refresh() {
      // Acts only once started and the controller is ready. The first waypoint's text replaces the
      // title; with no waypoints the previous text is kept.
      if (this.started && this.screenController != null && this.screenController.isReady) {
         this.routeLoading = false;
         if (this.screenController.getWaypointCount() > 0) {
            this.defaultText = this.screenController.getWaypointAt(0).getIconCodes();
         }

         this.renderIfReady();
      }

   }

   /**
    * Resets per-visit state and snapshots the manager state for handleBack. A new token and
    * controller are made, and routeLoading stays true until refresh or onTaskDone clears it.
    */
   public final void reload() {
      Logger.log((short)16, "c", Logger.join(new String[]{"a=o", "i="}));
      this.mode = 0;
      this.prevScreenState = this.manager.getState();
      this.ready = false;
      this.defaultText = null;
      this.offlineMode = false;
      this.screenController = null;
      this.activeMediaToken = null;
      AppState appState = AppState.getInstance();
      this.activeMediaToken = null;
      this.screenController = null;
      this.routeLoading = false;
      this.active = false;
      this.active = true;
      Bytes state = this.manager.getState();
      // onTaskDone compares tokens by identity, so callbacks from tokens made by earlier reloads
      // are ignored.
      this.activeMediaToken = new SharedObject(this, state);
      this.routeLoading = true;
      state = this.manager.getState();
      int width = this.manager.getWidth();
      int height = this.manager.getHeight();
      int zoom = this.manager.getSettings().zoom;
      this.screenController = new DateTimeForm(state, width, height, zoom);
      // The listener is set before enqueueing so the controller can report back to this screen.
      this.screenController.changeListener = this;
      if (this.activeMediaToken != null) {
         this.activeMediaToken.enabled = false;
      }

      if (this.activeMediaToken != null) {
         this.activeMediaToken.flush();
      }

      if (this.screenController != null) {
         appState.enqueue(this.screenController);
      }

      super.reload();
   }

   /**
    * Labels are matched by string equality, so the static labels must differ. An unmatched label
    * keeps actionId -1 and is not logged, but the title is still replaced.
    */
   public final int handleEvent(TextRange event) {
      if (event.toEnd != 8) {
         if (this.commandSet.hitTest(event) != -3) {
            return 4;
         }

         super.title = ((TextWidget)this.commandSet.getSelectedItem()).getText();
         int actionId = -1;
         if (menuGps.equals(super.title)) {
            actionId = 30;
            this.mode = 2;
         } else if (menuLocation.equals(super.title)) {
            actionId = 31;
            this.mode = 1;
         } else if (menuSearch.equals(super.title)) {
            actionId = 33;
            this.mode = 3;
         } else if (menuBack.equals(super.title)) {
            actionId = 32;
            this.mode = 5;
            // Only the back item reloads the map.
            this.mapHost.reloadMap();
         } else if (menuLegal.equals(super.title)) {
            actionId = 41;
            this.mode = 4;
         }

         if (actionId != -1) {
            Logger.log((short)16, "c", Logger.join(new String[]{"a=s", new StringBuffer().append("i=").append(actionId).toString()}));
         }
      }

      return 1;
   }

   public final CommandSpec getScreenState() {
      return Focus.MAP;
   }

   public final void paint(CanvasPainter painter) {
      synchronized(this.lock) {
         this.ready = false;
         this.canvas.onDraw(painter, this.canvas.width >> 1, this.canvas.height >> 1);
         super.paint(painter);
      }
   }

   /**
    * Ignored unless started and the token is the current one. Token validity sets offlineMode,
    * which chooses between the back and next items.
    */
   public final void onTaskDone(SharedObject token) {
      if (this.started && token == this.activeMediaToken) {
         this.routeLoading = false;
         this.offlineMode = token.isValid();
         this.renderIfReady();
      }

   }

   /**
    * If the manager state changed since reload, this screen leaves and reports the back press as
    * not handled. Otherwise it is handled when super handles it or the panel was built and not yet
    * painted.
    */
   public final boolean handleBack(boolean consumed) {
      Bytes state = this.manager.getState();
      Bytes previous = this.prevScreenState;
      boolean handled;
      if (state.equals(previous)) {
         handled = super.handleBack(consumed);
         if (handled) {
            handled = true;
         } else if (this.ready) {
            handled = true;
         } else {
            handled = false;
         }
      } else {
         this.leave();
         handled = false;
      }

      return handled;
   }

   public final void buildPanel() {
      int selectedIndex;
      if (this.commandSet != null) {
         selectedIndex = this.commandSet.indexOf(this.commandSet.getFocusedItem());
      } else {
         selectedIndex = -1;
      }

      // Reset because each addLabel keeps the widest label width plus 8.
      this.maxJ = 0;
      // The pane is 80% of the canvas width; for example 240 gives 192.
      int paneWidth = this.canvas.width * 80 / 100;
      // Subtraction binds before the shift; for example height 320, line height 20 and margin 2
      // give (300>>1)-2-4 = 144.
      int paneHeight = (this.canvas.height - CharUtil.getLineHeight() >> 1) - CharUtil.margin - 4;
      this.listContainer = new Pane(0, CharUtil.margin, paneWidth, paneHeight, false);
      this.commandSet = CharUtil.createContainer(this.listContainer);
      this.listContainer.setChild(this.commandSet);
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

      ClippedText titleText = new ClippedText(this.bodyRenderer, title);
      titleText.setMaxWidth(BaseMenuScreen.getWidthOf(this.commandSet));
      BaseMenuScreen.addItem(this.commandSet, titleText);
      if (this.mapHost.hasGps()) {
         this.addLabel(menuGps, true);
         this.addLabel(menuLocation, true);
      }

      // Shows the close item while active; otherwise back when offline, or a disabled next item.
      if (!this.active) {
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
      int freeHeight = this.commandSet.contentHeight - 4 * 2 - this.commandSet.padding;
      if (freeHeight - this.maxJ > 0) {
         this.commandSet.setWidth(this.listContainer.getInnerWidth());
      }

      // For example, width 240 with icon width 16 gives 128.
      int highlightX = this.canvas.width + CharUtil.getIconWidth() >> 1;
      int highlightY = this.canvas.height - CharUtil.getLineHeight() >> 1;
      // Centres the pane; for example (240-192)>>1 = 24.
      this.listContainer.setX(this.canvas.width - this.listContainer.width >> 1);
      this.listContainer.setHighlight(highlightX, highlightY);
      // Focus is restored by index, so the rebuilt list must hold at least selectedIndex+1 items.
      if (selectedIndex < 0) {
         this.commandSet.selectFirstEnabled();
      } else {
         Item item = this.commandSet.getItem(selectedIndex);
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

   public final void clearState() {
      super.clearState();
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

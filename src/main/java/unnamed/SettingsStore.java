package unnamed;

import javax.microedition.lcdui.Command;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import com.google.googlenav.GoogleNav;

/**
 * The main controller: it owns the map (the map store, the status line and the my-location view),
 * the map overlay shown on it (search results, route steps, candidates) and the screen flow
 * (NavigationController). The canvas sends it every paint, size, key and command; the event queue
 * (a CanvasPainter) hands it the timer and the posted events on the UI thread.
 */
public final class SettingsStore implements Navigator, MapItem {

  /** Last branch reached while a map overlay handled a key (see BaseMenuScreen.handleKeyEvent). */
  public static int trace;

  /** The timer ticks this often (ms). */
  private static final int TICK = 250;

  /**
   * The event the key under a label gives: the one the screen's or overlay's own code takes for what
   * the label names. Other labels keep their key's event, one of type Back or Cancel is the back key
   * (8), and the map's labels (an Integer: menu and options 5, search 6) go to the map's handler.
   */
  private static final Hashtable softKeyEvents = new Hashtable();

  static {
    // the terms' accept and the directions options' send take the right soft key's event
    softKeyEvents.put(Focus.ACCEPT, TextRange.forAction(6));
    softKeyEvents.put(Focus.DONE, TextRange.forAction(6));
    TextRange select = TextRange.forAction(7);
    softKeyEvents.put(Focus.SELECT, select);
    softKeyEvents.put(Actions.select, select);
    softKeyEvents.put(Actions.ACTION_DIRECTIONS, select);
    softKeyEvents.put(Actions.ACTION_DETAILS, select);
    softKeyEvents.put(FocusStyles.NORMAL, select);
    // a page's or the notices' focused link: opened, as select opens it
    softKeyEvents.put(Focus.HIDDEN, select);
    // an overlay's own soft key action is its '#' (BaseMenuScreen.handleKeyEvent): the candidates'
    // list to the one on the map and back
    TextRange pound = new TextRange('#', '#', 13, false);
    softKeyEvents.put(Actions.ACTION_NEXT, pound);
    softKeyEvents.put(Actions.ACTION_OPEN, pound);
    softKeyEvents.put(Focus.MAP, TextRange.forAction(8));
    // a favourite's options (MenuScreen's -4)
    softKeyEvents.put(Focus.OPTIONS, TextRange.forAction(11));
    // Integer values, not TextRanges, mark the map's own labels for handleKeyPress.
    softKeyEvents.put(Focus.MENU, new Integer(5));
    softKeyEvents.put(Commands.LEFT, new Integer(5));
    softKeyEvents.put(CommandSet.SEARCH, new Integer(6));
  }

  public final CommandSpec cancelCommand = Focus.CANCEL;
  public final NavigationController navigationController;

  /**
   * Links opened once the key that chose them is handled: one chosen on the map overlay, the
   * street view of the route's steps; url: one chosen in a place's page, opened on the timer.
   */
  public String lastLink;
  public String pendingCommand;
  public String url;
  public Route selectedRoute;
  public boolean markersHidden;
  public boolean paused;
  /** When the location session began and when its last fix came (ms). */
  public long startTime;
  public long lastFixTime;

  private final GoogleNav googleNav;
  private final AppState holder;
  private final AppState statusView;
  private final SessionCore position;
  private final Config canvas;
  private final CanvasPainter events;
  private final NavigationView mapView;
  /** My location as the map shows it; changed tells of a new fix for onGpsFix. */
  private final Tile location;
  private final OptionMenu optionMenu;
  private final SavedSearchBrowser savedSearchBrowser;
  private final DirectionsStepView resultList;
  /** The candidates of an endpoint to choose from. */
  private final SelectionMenu choices;
  private final HelpScreen helpScreen;
  /** The favourites' markers: the overlay while no other is set. */
  private final PlaceListPage favourites;
  /** The overlay drawn on the map. */
  private BaseMenuScreen current;
  private boolean trafficOn;
  private boolean following;
  private boolean painted;
  /** A message showed at the last tick (its end repaints once more). */
  private boolean messageShown;
  /** Timer ticks so far: the frame of the my-location icon. */
  private int frame;
  private CommandSpec leftSpec;
  private CommandSpec rightSpec;
  private Timer timer;
  /** The route asked of the server until its reply is in. */
  private Route pendingRoute;
  /** The route's points the map is moving along, the index reached, the last one and the stride. */
  private Bytes[] animPath;
  private int animAt;
  private int animTo;
  private int animStride;

  public SettingsStore(GoogleNav googleNav, AppState holder, SessionCore position, Config canvas,
      String platformTags, AppState statusView, Alignment alignment) {
    this.googleNav = googleNav;
    this.holder = holder;
    this.position = position;
    this.canvas = canvas;
    this.statusView = statusView;
    this.startTime = System.currentTimeMillis();
    events = new CanvasPainter(this, canvas);
    location = new Tile(position);
    mapView = new NavigationView(googleNav, location, this, holder, statusView);
    // Satellite is offered unless the platform tags hold NO_SATELLITE.
    optionMenu = new OptionMenu(this, canvas, platformTags.indexOf("NO_SATELLITE") < 0, position);
    savedSearchBrowser = new SavedSearchBrowser(this, holder, statusView, alignment);
    resultList = new DirectionsStepView(this, holder, statusView, alignment);
    choices = new SelectionMenu(this, holder, statusView, alignment);
    // The controller is built before the help screen and the favourites, which take it or its menu
    // screen. Those fields are set on it afterwards.
    navigationController = new NavigationController(canvas, optionMenu, null, holder, statusView, position,
        googleNav, this, null, resultList, WhatsNewScreen.shouldShowWhatsNew(), Account.getCurrent(), this);
    navigationController.savedSearchBrowser = savedSearchBrowser;
    helpScreen = new HelpScreen(navigationController, platformTags, position);
    navigationController.helpScreen = helpScreen;
    favourites = new PlaceListPage(this, holder, statusView, navigationController.getMenuScreen());
    // The overlay starts as the favourites, as after setScreen(null).
    current = favourites;
  }

  /** The font size chosen (0 small, 1 medium, 2 large). */
  public static int getFontSize() {
    // Small (0) while no size has been saved.
    return Preferences.getInt("FontSize", 0);
  }

  // *** life cycle (GoogleNav) ***

  /** Restores the last search and builds the options menu. */
  public void initialize() {
    savedSearchBrowser.loadSavedSearch();
    optionMenu.rebuildPanel();
    if (Platform.nativeMenu) {
      optionMenu.onOptionChanged(Focus.MENU);
    }
  }

  /** Starts the timer that drives the map, the location and the screens. */
  public void activate() {
    paused = false;
    // Only one timer at a time: activate called twice schedules once. stopTimer nulls it, so a
    // resume builds a new one, as a cancelled Timer can't be reused.
    if (timer == null) {
      timer = new Timer();
      timer.schedule(new TimerTask() {
        public void run() {
          // The task runs on the timer's thread. CanvasPainter hands the tick to the UI thread,
          // where onTimer runs.
          events.scheduleTimer();
        }
      }, TICK, TICK);
    }
    repaint();
  }

  /** Ready once the canvas has been painted (its size is known). */
  public boolean isReady() {
    return painted;
  }

  /**
   * The first screen: on a fresh install (no LAST_VERSION yet) the terms to accept, else what's
   * new or the search box.
   */
  public void showIntro() {
    // With no LAST_VERSION record, the terms come first.
    if (Platform.getInstance().getFileStore().readRecord("LAST_VERSION") == null) {
      helpScreen.activate2();
      helpScreen.activate();
    } else {
      navigationController.onStart();
    }
    repaint();
  }

  public void pause() {
    paused = true;
    navigationController.suspendActiveScreen();
    stopTimer();
  }

  public void resume() {
    navigationController.resumeSuspendedScreen();
    googleNav.getDisplay().setCurrent(canvas);
    activate();
  }

  /** Ends the session; saveState keeps the route shown for the next start. */
  public void close(boolean saveState) {
    stopTimer();
    if (saveState) {
      navigationController.saveDirections();
    }
    navigationController.hideActiveScreen();
  }

  private void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /** Every event type goes to the log (Logger buffers all of them). */
  public boolean isLogged(short type) {
    // The type is not looked at: the answer depends only on AppState existing.
    return AppState.getInstance() != null;
  }

  // *** canvas (Config) ***

  public void setSize(int width, int height) {
    holder.viewWidth = width;
    holder.viewHeight = height;
    optionMenu.refreshAll();
    navigationController.refreshActiveScreen();
    repaint();
  }

  public void onShow() {
    mapView.onStart();
    repaint();
  }

  public void onHide() {
    mapView.onPause();
  }

  public void repaint() {
    canvas.repaint();
  }

  /**
   * The map, its overlay and status line, the active screen on top, then the options panel; where
   * the app draws its own soft keys, these above the bar of their labels.
   */
  public void paint(CanvasPainter g) {
    // Set before anything else, so isReady is true from the first paint on.
    painted = true;
    navigationController.updateActiveScreen();
    BaseScreen screen = navigationController.activeScreen;
    CharUtil theme = CharUtil.getDefault();
    int bar = theme.getScreenHeight(false);
    if (Platform.hasSoftKeys()) {
      // Keeps the map and the screens off the bar where the labels are drawn below.
      g.clipTo(0, 0, theme.getScreenWidth(), bar);
    }
    holder.render(g, trafficOn, screen == null && current == favourites, true, true);
    if (screen == null) {
      mapView.drawMarker(g, frame);
      current.paintAllItems(g);
      current.paintItems(g);
      mapView.drawLayer(g);
      mapView.drawCrosshair(g);
      statusView.drawStatus(g);
    } else {
      // under the screen: seen where it paints nothing over the map (a favourite being saved)
      statusView.drawStatus(g);
      screen.paintPage(g);
    }
    optionMenu.paint(g);
    // Runs after updateActiveScreen, so the labels belong to the screen painted now.
    updateSoftKeys(screen);
    if (Platform.hasSoftKeys()) {
      // the labels (none while the options panel takes the keys), each over its half of the bar
      boolean panel = optionMenu.isPanelActive();
      int width = theme.getScreenWidth();
      int height = theme.getScreenHeight(true) - bar;
      g.setClip(0, bar, width, height);
      // Right half is width - width / 2, so odd widths are covered in full: with 241 the halves
      // are 120 and 121.
      new ButtonWidget(0, bar, width / 2, height, leftSpec == null || panel ? "" : leftSpec.label)
          .paintClipped(g, 0, 0);
      new ButtonWidget(width / 2, bar, width - width / 2, height,
          rightSpec == null || panel ? "" : rightSpec.label).paintClipped(g, 0, 0);
    }
  }

  private void updateSoftKeys(BaseScreen screen) {
    if (screen != null) {
      leftSpec = screen.getLeftCommand();
      rightSpec = screen.getRightCommand();
    } else {
      // The favourites overlay names no soft keys of its own.
      leftSpec = current != favourites ? current.getLeftCommand() : null;
      rightSpec = current != favourites ? current.getRightCommand() : null;
      // A key the overlay names nothing for goes to the map's handler, under the map's label: the
      // left soft key opens the options menu (a native one where the device has it), the right one
      // the search box.
      if (leftSpec == null && !Platform.nativeMenu) {
        leftSpec = Focus.MENU;
      }
      if (rightSpec == null) {
        rightSpec = CommandSet.SEARCH;
      }
    }
    canvas.updateSoftKeys(leftSpec, rightSpec);
  }

  public void handleKeyRelease(TextRange key) {
  }

  /**
   * The options panel, else the active screen, else the map overlay, else the map: arrows pan a
   * quarter of the view, 1 and 3 zoom in and out, 0 goes to my location, * opens the favourites,
   * select opens the point menu, the left soft key the options and the right one the search box.
   * A soft key under a label first becomes the event that label stands for (softKeyEvents).
   */
  public void handleKeyPress(TextRange key) {
    // Only actions 5 and 6 are soft keys. Their labels are the ones set at the last paint, so the
    // key does what its label showed.
    CommandSpec spec = key.action == 5 ? leftSpec : key.action == 6 ? rightSpec : null;
    // While the options panel is open, its labels are blank and the soft keys go to it unchanged.
    if (spec != null && !optionMenu.isPanelActive()) {
      Object event = softKeyEvents.get(spec);
      // An Integer stands for the map's handler, not a key. It returns before the options panel,
      // the screen or the overlay see anything.
      if (event instanceof Integer) {
        // the my-location hint closes on this key as on any other
        mapView.handleKeyEvent(key);
        handleMapSoftKey(((Integer) event).intValue());
        repaint();
        return;
      } else if (event != null) {
        // From here on the key is the mapped event, for the panel, the screen and the overlay
        // alike.
        key = (TextRange) event;
      } else if (spec.commandType == Command.BACK || spec.commandType == Command.CANCEL) {
        key = TextRange.forAction(8);
      }
      if (spec == Focus.ACCEPT) {
        helpScreen.clearFocus();
      }
    }
    if (optionMenu.handleKey(key)) {
      repaint();
      return;
    }
    if (navigationController.activeScreen != null) {
      handleScreenKey(key);
    } else {
      if (current == savedSearchBrowser) {
        // the results' status line goes on any key, as SavedSearchBrowser.handleKey clears it, also
        // on the arrows its rows take first: it would cover the row they focus
        statusView.setStatus(null);
      }
      if (!current.handleKeyEvent(key)) {
        handleMapKey(key);
      }
    }
    // A null menu after the key means a candidate was chosen.
    if (current == choices && choices.menu == null) {
      // a candidate chosen: back to the endpoints
      setScreen(null);
      navigationController.returnToEndpoints(choices.source);
    }
    // lastLink wins over pendingCommand. Both are cleared before opening, so a pendingCommand is
    // dropped whenever a lastLink was set.
    String link = lastLink != null ? lastLink : pendingCommand;
    lastLink = null;
    pendingCommand = null;
    if (link != null) {
      openUrl(link);
    }
    repaint();
  }

  /**
   * Screen codes: 1 done (the flow reads its result), 2 back, 5 the key is the map's; the help
   * screen also tells of the my-location setting toggled (13), of its route hint chosen (15) and
   * of its privacy row (16).
   */
  private void handleScreenKey(TextRange key) {
    BaseScreen screen = navigationController.activeScreen;
    int code = navigationController.handleKeyCode(key);
    // Read after handleKeyCode. It is non-null only once the terms are decided, and then it wins
    // over the code.
    Boolean accepted = screen == helpScreen ? helpScreen.takeResult() : null;
    if (accepted != null) {
      // The terms decided: accepted goes on to the first screen, declined exits (wiping the store,
      // so the next start asks again).
      helpScreen.deactivate();
      if (accepted.booleanValue()) {
        navigationController.onStart();
      } else {
        googleNav.exit();
      }
    } else if (code == 1) {
      handleResult(navigationController.handleSelect());
    } else if (code == 2) {
      navigationController.hideActiveScreen();
    } else if (code == 5 && (key.action >= 1 && key.action <= 4 || key.getKeyChar() == '1'
        || key.getKeyChar() == '3' || key.getKeyChar() == '0')) {
      // a point picked on the map (the wizard's, the favourites' mark): the map pans, zooms and
      // goes to my location under it
      handleMapKey(key);
    } else if (screen == helpScreen && code == 13) {
      if (HelpScreen.isLocationEnabled()) {
        position.start();
      } else {
        position.stop();
      }
    } else if (screen == helpScreen && code == 15) {
      helpScreen.deactivate();
      navigationController.restoreLastRoute();
    } else if (screen == helpScreen && code == 16) {
      // the privacy row of the privacy page: the privacy policy, as help's privacy link opens it
      openUrl("http://www.google.com/gmm/privacy.html");
    }
  }

  private void handleMapKey(TextRange key) {
    // the my-location view first: its hint closes on any key, and 0 goes to my location
    if (mapView.handleKeyEvent(key)) {
      return;
    }
    // Pans a quarter of the view: a 240 x 320 view moves 60 across or 80 up and down.
    int dx = holder.viewWidth / 4;
    int dy = holder.viewHeight / 4;
    switch (key.action) {
      case 1:
        pan(0, -dy);
        return;
      case 2:
        pan(0, dy);
        return;
      case 3:
        pan(-dx, 0);
        return;
      case 4:
        pan(dx, 0);
        return;
      case 5:
      case 6:
        handleMapSoftKey(key.action);
        return;
      case 7:
        navigationController.showMapScreen();
        return;
      case 8:
        // back, which results that found nothing leave (their label is Back): the map cleared
        if (current == savedSearchBrowser && current.menu.size() == 0) {
          clearMap();
        }
        return;
      default:
        break;
    }
    char c = key.getKeyChar();
    if (c == '1' || c == '3') {
      mapView.stepZoom(c == '3', statusView);
    } else if (c == '*') {
      navigationController.handleStarKey(key);
    }
  }

  /** The map's soft keys: the left one (5) opens the options menu, the right one the search box. */
  private void handleMapSoftKey(int action) {
    if (action == 5) {
      refreshOptions();
      optionMenu.syncMyLocationOption();
    } else {
      navigationController.handleCommand(CommandSet.SEARCH, null);
    }
  }

  /** Pans the map; not under the details or the list, which cover it and keep their arrows. */
  private void pan(int dx, int dy) {
    // A focused item keeps the arrows for the details or the list, and the map stays put.
    if (current.hasFocusedItem()) {
      return;
    }
    // Following and moving along a route stop first; otherwise onTimer would set the centre back
    // on the next tick and undo the pan.
    reset();
    holder.moveBy(dx, dy);
  }

  /** A screen finished outside a key (the favourites' timed save, a name typed): as code 1 of a key. */
  public void onScreenDone() {
    handleResult(navigationController.handleSelect());
    repaint();
  }

  /**
   * Acts on the result code of a finished screen (NavigationController.handleSelect): a favourite
   * chosen (5); the point menu's directions to the point (7), my location (8), search near the
   * point (9) and panorama (11); the modify-search box's new search (6).
   */
  private void handleResult(int code) {
    switch (code) {
      case 5:
        navigationController.applyLayerSelection(favourites, current);
        break;
      case 6:
        navigationController.searchAgain();
        break;
      case 7:
        navigationController.requestDirections(new CellRecord(2), new CellRecord(3));
        break;
      case 8:
        mapView.setActive(false);
        break;
      case 9:
        navigationController.showHotkeyField("o");
        break;
      case 11:
        navigationController.showPanoramaAt(holder.getCenter());
        break;
      case 12:
        // the overview's candidates row: the endpoints screen
        navigationController.showEndpoints(navigationController.getDirectionsScreen().directions);
        break;
      case 13:
      case 14:
        // the start's (13) or the end's (14) candidates, on the map
        choices.openMenu(navigationController.getCellInfoScreen().route, code == 13 ? 2 : 3);
        break;
      default:
        break;
    }
  }

  /** A native command: a soft key of the screen or overlay, the alert's cancel, or an option. */
  public void onCommand(CommandSpec spec, Object source) {
    // The alert's cancel only brings the canvas back.
    if (spec == cancelCommand) {
      googleNav.getDisplay().setCurrent(canvas);
    } else if (spec == leftSpec) {
      // A native soft key command becomes the same key press as the hardware soft key, so it goes
      // through softKeyEvents too.
      handleKeyPress(new TextRange(0, Platform.leftSoftKey, 5, false));
    } else if (spec == rightSpec) {
      handleKeyPress(new TextRange(0, Platform.rightSoftKey, 6, false));
    } else {
      handleSelection(spec);
    }
  }

  // *** options menu (OptionMenu) ***

  /** Satellite tiles are shown: the pair offers the map. */
  public boolean prefersMapOption() {
    return holder.isInverted();
  }

  /** A route is shown: the pair offers its steps. */
  public boolean prefersRouteStepsOption() {
    return selectedRoute != null;
  }

  /** Traffic is shown: the pair offers hiding it. */
  public boolean prefersHideTrafficOption() {
    return trafficOn;
  }

  /** Clearing the map needs results or a route on it. */
  public boolean isClearMapEnabled() {
    return current != favourites;
  }

  /**
   * Runs an entry of the options menu. The commands NavigationController answers (search,
   * directions, favourites, sign-in, help, about, shortcuts) go there; the option entries are told
   * apart by their priority, which each pair of toggled entries shares (OptionMenu's static block):
   * 3 my location, 5 search, 7 sign-in, 9 directions (the route's steps while one is shown),
   * 11 clear the map, 15 satellite or map, 20 favourites, 25 shortcuts, 35 help, 40 about,
   * 48/49 traffic, 50 exit.
   */
  public void handleSelection(CommandSpec spec) {
    // The controller gets the first chance. The priority switch runs only when it declines the
    // command.
    if (navigationController.handleCommand(spec, null)) {
      repaint();
      return;
    }
    switch (spec.priority) {
      case 3:
        mapView.setActive(false);
        break;
      case 5:
        navigationController.handleCommand(CommandSet.SEARCH, null);
        break;
      case 7:
        navigationController.handleCommand(CommandSet.LOGIN, null);
        break;
      case 9:
        if (selectedRoute != null) {
          navigationController.getDirectionsScreen().activate();
        } else {
          navigationController.handleCommand(CommandSet.DIRECTIONS, null);
        }
        break;
      case 11:
        clearMap();
        break;
      case 15:
        setSatelliteView(!holder.isInverted());
        break;
      case 20:
        navigationController.handleCommand(CommandSet.MENU, null);
        break;
      case 25:
        navigationController.handleCommand(CommandSet.HOTKEYS, null);
        break;
      case 35:
        navigationController.handleCommand(CommandSet.HELP, null);
        break;
      case 40:
        navigationController.handleCommand(CommandSet.ABOUT, null);
        break;
      case 48:
      case 49:
        trafficOn = !trafficOn;
        break;
      case 50:
        // Returns without refreshing or repainting, since the app is ending.
        googleNav.finishApp();
        return;
      default:
        break;
    }
    // Runs after every option, so the toggled labels match what the map now shows.
    refreshOptions();
    repaint();
  }

  /**
   * Takes the results or the route off the map, with the results' status line.
   */
  private void clearMap() {
    // The favourites are never released: setScreen falls back to them.
    if (current != favourites) {
      current.release();
    }
    setScreen(null);
    // With no route shown, this is release(null), which still matches and clears the favourites'
    // selection.
    release(selectedRoute);
    statusView.setStatus(null);
  }

  /** The paired entries and the clear entry follow what the map shows now. */
  private void refreshOptions() {
    optionMenu.refreshDirectionsOption();
    optionMenu.refreshSatelliteOption();
    optionMenu.refreshClearMapOption();
  }

  public void setSatelliteView(boolean satellite) {
    holder.setSatelliteView(satellite);
  }

  // *** links ***

  /**
   * Phone, message and web links go to the phone; the others (dirto:, search:, gmm: pages, ...)
   * to the screen flow, after the overlay had its say.
   */
  public void openUrl(String link) {
    // Without a colon, indexOf gives -1 and the argument is the whole link.
    int colon = link.indexOf(':');
    String argument = link.substring(colon + 1);
    if (current.handleSpecialLink(link, argument)) {
      return;
    }
    // The "http" prefix also covers https links.
    if (link.startsWith("http") || link.startsWith("tel:") || link.startsWith("sendsms:")) {
      openExternal(link);
    } else {
      navigationController.handleLink(link, argument, current);
    }
  }

  /** Opens a link in another application of the phone (sendsms: is the phone's sms:). */
  public void openExternal(String link) {
    if (link.startsWith("sendsms:")) {
      // Drops the 8 characters of "sendsms:"; "sendsms:123" becomes "sms:123".
      link = "sms:" + link.substring(8);
    }
    googleNav.startRequest(link);
  }

  /** Handles the launch URL once the UI thread is free. */
  public void onUrlChanged(CellRecord record) {
    canvas.runOnUiThread(record);
  }

  // *** search ***

  public void search(String query, int mode, int type, int index, String label, String source) {
    savedSearchBrowser.startSearch();
    showPage(new CharUtil(savedSearchBrowser, query, mode, type, index, label, source, holder.getCenter(), 0),
        true);
  }

  /** Asks a page of results; its reply shows it in the results browser. */
  public void showPage(CharUtil page, boolean show) {
    AppState.getInstance().enqueue(page);
  }

  /** Runs a task (a result page arrived) on the UI thread. */
  public void enqueue(StreamTask task) {
    canvas.runOnUiThread(task);
  }

  // *** the map and its overlay ***

  public boolean isActive() {
    return navigationController.activeScreen == null;
  }

  /** The map is on the display with no screen over it. */
  public boolean isShowing() {
    return canvas.isShown() && navigationController.activeScreen == null;
  }

  /** Sets the overlay; null brings back the favourites. */
  public void setScreen(BaseMenuScreen screen) {
    // current is never null, which is why the rest of the class calls it without a check.
    current = screen != null ? screen : favourites;
    repaint();
  }

  /** Shows the overlay's list in the given mode (0 none, 1 marker, 2 details, 3 list). */
  public void setState(byte mode) {
    // An overlay without a list ignores the mode but is still repainted.
    if (current.menu != null) {
      current.menu.writeByte(mode);
      current.refreshCurrentItem();
    }
    repaint();
  }

  /** Stops following my location and moving along a route, and ends a zoom in progress. */
  public void reset() {
    following = false;
    animPath = null;
    mapView.onPause();
  }

  /** Centres the map on a point (a result, a step, a candidate). */
  public void showPoint(Bytes point, boolean animate) {
    // Unlike centerOn, this stops following and moving along a route, so the point stays centred
    // past the next tick.
    reset();
    holder.setCenter(point);
  }

  public void centerOn(Bytes point, boolean animate) {
    // Nothing is reset here: while following or moving along a route, the next tick recentres the
    // map elsewhere.
    holder.setCenter(point);
  }

  /**
   * Moves the map along the route's points from one index to another, a few timer ticks for each
   * of the steps passed.
   */
  public void animateBetween(Bytes[] path, int from, int to, int steps) {
    reset();
    animPath = path;
    animAt = from;
    animTo = to;
    // Aims at about four ticks per step passed. The outer max keeps the stride at least 1, and the
    // inner one avoids dividing by zero when steps is 0. With from 0, to 3 and steps 5, 3 / 20 is
    // 0, so the stride is 1.
    animStride = Math.max(1, Math.abs(to - from) / (4 * Math.max(1, steps)));
  }

  /** The overlay's item in focus, when there is one (its bubble is the focus box). */
  public MapItem getSelectedItem() {
    return current.getFocusedItem() != null ? this : null;
  }

  public void hideBubble() {
    current.resetFocusCommand();
    repaint();
  }

  /** Shows a message on the status line; duration 1 short, 2 normal, 3 long. */
  public void showMessage(String text, int duration) {
    statusView.notifyUser(text, duration);
  }

  /** The route's request state changed; null clears the status line. */
  public void setPending(String status) {
    statusView.setStatus(status);
    repaint();
  }

  // *** directions ***

  /** Shows a route; request sends it (again) to the server first, and onTimer shows its reply. */
  public void showRoute(Route route, boolean request) {
    if (request) {
      // Setting the status to -1 also keeps onTimer from taking the old status for the answer.
      if (!route.loaded && !route.isReady()) {
        // its reply, parsed in full, sets the status anew: the one of the reply before is no answer
        route.status = -1;
      }
      AppState.getInstance().enqueue(route);
      // Only one request is awaited: a second one replaces this one, and onTimer never acts on the
      // first reply.
      pendingRoute = route;
      return;
    }
    // Neither trips nor a loaded reply: there is nothing to draw.
    if (route.tripCount == 0 && !route.loaded) {
      // no trips and no reply (the endpoints screen's back): the form, with the endpoints as typed
      navigationController.editRoute(route);
      return;
    }
    selectedRoute = route;
    navigationController.showRoute(route);
    // A negative selectedTrip leaves the step list untouched.
    if (route.selectedTrip >= 0) {
      // a transit route stays in the overview until one of its trips is chosen
      resultList.setMenu(route);
    }
  }

  /** Opens the directions form with the endpoints known so far (kind 4 is still to be chosen). */
  public void pickEndpoints(CellRecord from, CellRecord to) {
    navigationController.getDirectionsWizard().show(
        new CanvasPainter(navigationController.toPanel(from), navigationController.toPanel(to)));
  }

  public Route getSelectedRoute() {
    return selectedRoute;
  }

  /** The overlay the map draws: the routes the step view marks, while it is the one shown. */
  Alignment getOverlay() {
    return current == resultList ? resultList.listener : null;
  }

  /**
   * The route leaves the map (cleared, or the step list's back); nor does a favourite stay selected
   * (a route saved or opened from the favourites is one, which the map can't show then).
   */
  public void release(PanelHost route) {
    // Any other route only causes a repaint.
    if (route == selectedRoute) {
      selectedRoute = null;
      favourites.setMenu(null);
    }
    repaint();
  }

  /** Offers the route to the favourites, which keep it in a slot the user picks. */
  public void saveRoute(Route route) {
    navigationController.getMenuScreen().setEntry(route);
  }

  /** Shows the notices of the route's trip shown. */
  public void showNotices(Route route) {
    navigationController.showNotices(route);
  }

  // *** events (CanvasPainter's queue) and location ***

  public void showDialog(String title, String message, boolean cancel) {
    canvas.showAlert(title, message, cancel, null, this);
  }

  /** Moves the zoom, the location, the screens and the overlay on; repaints what changed. */
  public void onTimer() {
    frame++;
    // While a fix is held, every tick repaints, so the my-location icon moves on with frame (4
    // frames a second).
    boolean dirty = navigationController.checkPendingLocation() || mapView.hasFix();
    dirty |= mapView.tickTimeout();
    // Cleared before onGpsFix, so a fix that arrives meanwhile is seen on the next tick.
    if (location.changed) {
      location.clearChanged();
      onGpsFix();
    }
    dirty |= mapView.showNextHint();
    if (following && mapView.hasFix()) {
      holder.setCenter(mapView.getGeoPoint());
    }
    if (animPath != null) {
      // Steps toward animTo from either side and clamps there, so the last point is always reached
      // exactly. With from 10, to 50 and steps 2 the stride is 5, so the map reaches point 50
      // after 8 ticks (2 s at 250 ms).
      animAt = animAt < animTo ? Math.min(animAt + animStride, animTo) : Math.max(animAt - animStride, animTo);
      holder.setCenter(animPath[animAt]);
      if (animAt == animTo) {
        animPath = null;
      }
    }
    // pendingRoute is cleared before the reply is acted on, so a handler that asks again
    // (showRoute with request) keeps its new request.
    Route reply = pendingRoute;
    if (reply != null && (reply.loaded || reply.isCompleted())) {
      // Found goes to the overview (whose candidates row, code 12, opens the endpoints screen),
      // endpoints to choose from at once to that screen; else the form tells the error.
      pendingRoute = null;
      // Status 0 means the route was found.
      if (reply.loaded && reply.status == 0) {
        showRoute(reply, false);
      } else if (reply.loaded && reply.hasAlternates()) {
        navigationController.showEndpoints(reply);
      } else {
        navigationController.showRouteError(reply);
      }
      dirty = true;
    }
    BaseScreen screen = navigationController.activeScreen;
    if (screen != null) {
      dirty |= screen.tickTimer(false);
    } else {
      dirty |= current.tickTimer();
    }
    // Repaints on the tick a message appears and on the one it goes, then not again until it
    // changes.
    boolean message = holder.isMessageShowing() || statusView.isMessageShowing();
    dirty |= message != messageShown;
    messageShown = message;
    // The url is taken and cleared before it is opened, so one set while opening waits for the
    // next tick instead of being lost.
    String link = url;
    url = null;
    if (link != null) {
      openUrl(link);
    }
    if (dirty) {
      repaint();
    }
  }

  public void handleDataRequest(Persistable request) {
    AppState.getInstance().enqueue(request);
  }

  public void requestEta(PanelHost route, boolean show) {
    AppState.getInstance().enqueue((Route) route);
  }

  public void onPhotoMapCellId() {
    navigationController.showPanoramaAt(holder.getCenter());
  }

  public void onLoginRequest() {
    navigationController.showLoginPanel();
  }

  public void onGpsError(int code) {
    showMessage(Platform.getString(254), 2);
  }

  public void onGpsFix() {
    lastFixTime = System.currentTimeMillis();
    if (mapView.updateLocation()) {
      repaint();
    }
  }

  /** My location is on (the location session is enabled). */
  public boolean isTracking() {
    return position.isEnabled();
  }

  /** Keeps the map on my location until the map is panned. */
  public void followLocation() {
    following = true;
  }
}

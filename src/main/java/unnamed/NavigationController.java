package unnamed;

import com.google.googlenav.GoogleNav;

public final class NavigationController {
    private AppState statusView;
    private Config canvas;
    private final AppState mapView;
    private GoogleNav googleNav;
    private SettingsStore viewState;
    private boolean whatsNewPending;
    SavedSearchBrowser savedSearchBrowser;
    private OptionMenu optionMenu;
    final SettingsStore controller;
    private final SessionCore position;
    private AccountInfo accountInfo;
    private DirectionsStepView resultList;
    private CellRecord pendingFrom;
    private ContactScreen contactScreen;
    private LinkListPanel linkListPanel;
    private CellInfoScreen cellInfoScreen;
    private String searchQuery;
    private String pendingSearch;
    private HotkeyTextField hotkeyField;
    private CellRecord pendingTo;
    private DirectionsWizard directionsWizard;
    private DirectionsScreen directionsScreen;
    private String resultTitle;
    private MenuScreen menuScreen;
    private String searchContext;
    private StatusScreen statusScreen;
    private long locationDeadline;
    private WebBrowser webBrowser;
    private ProbeSession probeSession;
    private QueryTask queryTask;
    private MapScreen mapScreen;
    private StreetViewScreen streetView;
    private MapCallback mapCallback;
    private WhatsNewScreen whatsNewScreen;
    private LoginPanel loginPanel;
    HelpScreen helpScreen;
    private BaseScreen suspendedScreen;
    public BaseScreen activeScreen;
    public BaseScreen displayedScreen;
    public PrefetchTask prefetchTask;

    public final byte getProbeState() {
        return probeSession.state;
    }

    public final boolean isDirectionsDisplayed() {
        return displayedScreen instanceof DirectionsScreen;
    }

    public NavigationController(SessionCore position, AppState mapView, SavedSearchBrowser savedSearchBrowser,
            SettingsStore controller) {
        this.position = position;
        this.mapView = mapView;
        this.savedSearchBrowser = savedSearchBrowser;
        this.controller = controller;
    }

    public NavigationController(Config canvas, OptionMenu optionMenu, Account account, AppState mapView,
            AppState statusView, SessionCore position, GoogleNav googleNav, SettingsStore viewState, String searchQuery,
            DirectionsStepView resultList, boolean whatsNewPending, AccountInfo accountInfo, SettingsStore controller) {
        this.optionMenu = optionMenu;
        this.accountInfo = accountInfo;
        this.controller = controller;
        this.position = position;
        this.resultList = resultList;
        this.statusView = statusView;
        this.canvas = canvas;
        this.mapView = mapView;
        this.googleNav = googleNav;
        this.viewState = viewState;
        this.searchQuery = searchQuery;
        this.whatsNewPending = whatsNewPending;
    }

    public final void startProbe(CharUtil source) {
        probeSession = new ProbeSession(this, source);
    }

    public final void postRequest(Panel from, Panel to, MessageBuffer message) {
        dispatchRequest(new CanvasPainter(from, to, message));
    }

    private void searchAt(String query, int mode, int type) {
        controller.search(query, mode, type, -1, null, "o");
    }

    private void search(String query, int mode) {
        controller.search(query, mode, 2, -1, null, "o");
    }

    public final void submitSearch(String query) {
        getSearchTask().activate();
        getSearchTask().start(query, true);
    }

    /**
     * The modify-search box's new search (code 6): the box closes and its query goes through the
     * search box, which closes on it as on a query its own rows send (handleSelect).
     */
    public final void searchAgain() {
        probeSession.deactivate();
        submitSearch(probeSession.getDisplayName());
        handleSelect();
    }

    public void clearPendingDirections() {
        pendingTo = null;
        pendingFrom = null;
        pendingSearch = null;
        locationDeadline = 0L;
    }

    public void clearPendingSearch() {
        resultTitle = null;
        searchQuery = null;
        searchContext = null;
    }

    public final void showModifySearch(byte state) {
        probeSession.state = state;
        probeSession.activate();
    }

    public final void openPage(String url) {
        getWebBrowser().activate();
        getWebBrowser().navigate(url);
    }

    public final void showHotkeyField(String shortcut) {
        getHotkeyField().shortcut = shortcut;
        getHotkeyField().activate();
    }

    public final void returnToEndpoints(Route route) {
        getCellInfoScreen().setRouteAndRender(route);
    }

    public final void showEndpoints(Route route) {
        getCellInfoScreen().loadRoute(route);
    }

    public final void editRoute(Route route) {
        getDirectionsWizard().setRequestType(route);
    }

    public final void showRouteError(Route route) {
        getDirectionsWizard().onRequest(route);
    }

    private void dispatchRequest(CanvasPainter request) {
        getDirectionsWizard().show(request);
    }

    public final void showPanoramaAt(Bytes location) {
        getStreetView().showAt(location);
    }

    public final int handleKeyCode(TextRange key) {
        return activeScreen.handleKey(key);
    }

    public final int handleKeyChar(TextRange key) {
        return activeScreen.handleKeyOrDefault(key);
    }

    public final boolean shouldHandleKey(TextRange key) {
        BaseScreen screen = this.activeScreen;
        if (screen != null && screen.isFocusable()
                && (key.fromStart == 6 || key.keyCode == 42 || key.action == 7 || key.action == 8)) {
            return true;
        }
        return false;
    }

    public final void paintActiveScreen(CanvasPainter g) {
        BaseScreen screen = this.activeScreen;
        if (screen != null) {
            screen.paintPage(g);
        }
    }

    public final void saveDirections() {
        if (directionsScreen != null) {
            directionsScreen.saveDirections();
        }
    }

    public final void resumeSuspendedScreen() {
        if (suspendedScreen != null) {
            try {
                suspendedScreen.onResume();
            } finally {
                suspendedScreen = null;
            }
        }
    }

    public final void showContacts(Route route) {
        if (contactScreen == null) {
            contactScreen = new ContactScreen(this, controller);
        }
        contactScreen.setModel(route);
        contactScreen.activate();
    }

    /** Opens the notices of the route's trip shown. */
    public final void showNotices(Route route) {
        if (linkListPanel == null) {
            linkListPanel = new LinkListPanel(this, controller);
        }
        linkListPanel.setSource(route);
    }

    public void showResult(SearchResult result) {
        boolean noTitle = StringUtil.isEmpty(resultTitle);
        String primary;
        if (noTitle) {
            primary = result.getPrimaryLabel();
        } else {
            primary = resultTitle;
        }
        String secondary;
        if (!noTitle) {
            secondary = null;
        } else {
            secondary = result.getSecondaryLabel();
        }
        savedSearchBrowser.addResult(searchQuery, primary, secondary, searchContext, result.getPoint(), 0, 0);
    }

    public Panel toPanel(CellRecord record) {
        switch (record.zoomLevel) {
            case 0:
                return Panel.of(record.serverAddress, null);
            case 1:
                return Panel.of(record.serverAddress, record.startPoint);
            case 2:
                return Panel.myLocation(position.getCode());
            case 3:
                return Panel.at(mapView.getCenter());
            default:
                return null;
        }
    }

    public final DirectionsScreen getDirectionsScreen() {
        if (directionsScreen == null) {
            directionsScreen = new DirectionsScreen(this, resultList, statusView, controller);
        }
        return directionsScreen;
    }

    public final void onStart() {
        if (!whatsNewPending) {
            Logger.log((short) 10, "i");
            getSearchTask().reset();
            getSearchTask().activate();
            return;
        }
        showWhatsNew();
    }

    public final void showMapScreen() {
        if (mapScreen == null) {
            mapScreen = new MapScreen(this, mapView);
        }
        mapScreen.activate();
    }

    public final QueryTask getQueryTask() {
        if (queryTask == null) {
            queryTask = new QueryTask(this, controller);
        }
        return queryTask;
    }

    public final CellInfoScreen getCellInfoScreen() {
        if (cellInfoScreen == null) {
            cellInfoScreen = new CellInfoScreen(this, canvas);
        }
        return cellInfoScreen;
    }

    public final HotkeyTextField getHotkeyField() {
        if (hotkeyField == null) {
            hotkeyField = new HotkeyTextField(this, canvas, false, getMenuScreen(), optionMenu);
        }
        return hotkeyField;
    }

    public final DirectionsWizard getDirectionsWizard() {
        if (directionsWizard == null) {
            directionsWizard = new DirectionsWizard(this, mapView, position, canvas, getMenuScreen(), statusView,
                    optionMenu, DirectionsWizard.getCapabilities());
            CellRecord.getInstance().ensureLoaded();
        }
        return directionsWizard;
    }

    private PrefetchTask getSearchTask() {
        if (prefetchTask == null) {
            prefetchTask = new PrefetchTask(this, searchQuery, position);
        }
        return prefetchTask;
    }

    private WebBrowser getWebBrowser() {
        if (webBrowser == null) {
            webBrowser = new WebBrowser(this, canvas, controller);
        }
        return webBrowser;
    }

    private StreetViewScreen getStreetView() {
        if (streetView == null) {
            streetView = new StreetViewScreen(this, canvas, mapView, statusView, controller);
        }
        return streetView;
    }

    public final MenuScreen getMenuScreen() {
        if (menuScreen == null) {
            menuScreen = new MenuScreen(this, canvas, Platform.getInstance(), mapView, statusView,
                    optionMenu);
        }
        return menuScreen;
    }

    public final void showMapCallback() {
        if (mapCallback == null) {
            mapCallback = new MapCallback(this, statusView, Platform.getInstance());
        }
        mapCallback.activate();
    }

    public final void showLoginPanel() {
        if (loginPanel == null) {
            loginPanel = new LoginPanel(this);
        }
        loginPanel.activate();
    }

    /** Opens the help, at the page of that heading (the about page's is string 196) if given. */
    public final void showHelp(String page) {
        helpScreen.activate();
        if (page != null) {
            helpScreen.navigate(page, true);
        }
    }

    /** Opens a link of a screen (help's legal pages) as the main controller does. */
    public final void openUrl(String url) {
        controller.openUrl(url);
    }

    public final void showWhatsNew() {
        if (WhatsNewScreen.shouldShowWhatsNew()) {
            if (whatsNewScreen == null) {
                whatsNewScreen = new WhatsNewScreen(this);
            }
            whatsNewScreen.activate();
        }
    }

    public final void showRoute(Route route) {
        getDirectionsScreen().setDirections(route);
        if (!route.isCompleted() || route.selectedTrip < 0 || route.status == 3) {
            getDirectionsScreen().activate();
        }
    }

    public final void openRouteItem(Route item) {
        if (!(item instanceof ContentEntry)) {
            if (item instanceof ToggleLink) {
                getDirectionsWizard().restoreState(item.toRequest(), 4);
                return;
            }
            getDirectionsWizard().restoreState(item.toRequest(), 1);
            return;
        }
        getDirectionsScreen().activate();
    }

    public final void requestRoute(CellRecord from, CellRecord to, NavigationController resolver,
            MessageBuffer message) {
        int fromKind = from.zoomLevel;
        int toKind = to.zoomLevel;
        CanvasPainter request = new CanvasPainter(false, false);
        if (fromKind == 4) {
            if (toKind != 4) {
                request.destination = resolver.toPanel(to);
            }
        } else {
            request.origin = resolver.toPanel(from);
        }
        request.payload = message;
        dispatchRequest(request);
    }

    public final void handleStarKey(TextRange key) {
        if (key.getKeyChar() == '*' && !getMenuScreen().active) {
            getMenuScreen().enterChoiceMode();
        }
    }

    public final void restoreLastRoute() {
        Route route = DirectionsScreen.loadSavedDirections((IconCache) CharUtil.getDefault().sheet);
        if (route != null) {
            controller.showRoute(route, route instanceof Directions);
        }
    }

    private static void rememberLocation(CellRecord record) {
        RecentObjectList memory = RecentObjectList.forName("locationMemory");
        if (record.serverAddress != null) {
            memory.addEntry(Panel.of(record.serverAddress, null));
        }
    }

    private static void rememberQuery(CellRecord record) {
        ObjectList memory = ObjectList.getOrCreate("queryMemory");
        if (record.serverAddress != null) {
            memory.addEntry(record.serverAddress);
        }
    }

    public final void suspendActiveScreen() {
        suspendedScreen = activeScreen;
        if (suspendedScreen != null) {
            suspendedScreen.onPause();
        }
    }

    private void logSearchState() {
        if (hotkeyField != null) {
            Logger.log((short) 2, "",
                    Logger.join(new String[]{"q=", "t=",
                            new StringBuffer().append("s=").append(hotkeyField.shortcut).toString(), "c=c"}));
        }
    }

    public final void hideActiveScreen() {
        BaseScreen screen = this.activeScreen;
        if (screen != null) {
            if (hotkeyField != null && hotkeyField.active) {
                logSearchState();
            }
            screen.deactivate();
        }
    }

    public final void refreshActiveScreen() {
        BaseScreen screen = this.activeScreen;
        if (screen != null) {
            screen.onLayout();
        }
    }

    public final boolean isProbeActive() {
        BaseScreen screen = this.activeScreen;
        if (screen != null && screen == probeSession) {
            return true;
        }
        return false;
    }

    public final boolean isSearchActive() {
        BaseScreen screen = this.activeScreen;
        if (screen != null && prefetchTask != null && screen == prefetchTask) {
            return true;
        }
        return false;
    }

    public final boolean isStreetViewLoading() {
        if (streetView != null && streetView.active && !streetView.isBlocking()) {
            return true;
        }
        return false;
    }

    public final boolean hasActiveScreen() {
        if (activeScreen != null) {
            return true;
        }
        return false;
    }

    public final boolean canExit() {
        if (isSearchActive() && ((PrefetchTask) activeScreen).busy) {
            return false;
        }
        return true;
    }

    public final boolean isActiveScreenClosable() {
        BaseScreen screen = this.activeScreen;
        if (screen != null && screen.isModal()) {
            return false;
        }
        return true;
    }

    public final boolean isActiveScreenBusy() {
        BaseScreen screen = this.activeScreen;
        if (screen != null && screen.isBlocking()) {
            return true;
        }
        return false;
    }

    public boolean hasPendingSearch() {
        if (searchQuery != null && locationDeadline == 0L) {
            return true;
        }
        return false;
    }

    // Runs the deferred search or directions once a fix arrives or the wait has timed out.
    public boolean checkPendingLocation() {
        if (locationDeadline != 0L && (position.hasFix() || System.currentTimeMillis() > locationDeadline)) {
            if (pendingSearch != null) {
                if (position.hasFix()) {
                    mapView.setCenter(position.getCode());
                }
                search(pendingSearch, 2);
            } else if (pendingFrom != null) {
                requestDirections(pendingFrom, pendingTo);
                return true;
            }
            return true;
        }
        return false;
    }

    public final void updateActiveScreen() {
        BaseScreen visibleScreen;
        if (this.webBrowser != null && this.webBrowser.active) {
            visibleScreen = this.webBrowser;
        } else if (prefetchTask != null && prefetchTask.active) {
            visibleScreen = prefetchTask;
        } else if (statusScreen != null && statusScreen.active) {
            visibleScreen = statusScreen;
        } else if (hotkeyField != null && hotkeyField.active) {
            visibleScreen = hotkeyField;
        } else if (directionsWizard != null && directionsWizard.active) {
            visibleScreen = directionsWizard;
        } else if (directionsScreen != null && directionsScreen.active) {
            visibleScreen = directionsScreen;
        } else if (menuScreen != null && menuScreen.active) {
            visibleScreen = menuScreen;
        } else if (probeSession != null && probeSession.active) {
            visibleScreen = probeSession;
        } else if (contactScreen != null && contactScreen.active) {
            visibleScreen = contactScreen;
        } else if (linkListPanel != null && linkListPanel.active) {
            visibleScreen = linkListPanel;
        } else if (queryTask != null && queryTask.active) {
            visibleScreen = queryTask;
        } else if (cellInfoScreen != null && cellInfoScreen.active) {
            visibleScreen = cellInfoScreen;
        } else if (mapScreen != null && mapScreen.active) {
            visibleScreen = mapScreen;
        } else if (streetView != null && streetView.active) {
            visibleScreen = streetView;
        } else if (mapCallback != null && mapCallback.active) {
            visibleScreen = mapCallback;
        } else if (whatsNewScreen != null && whatsNewScreen.active) {
            visibleScreen = whatsNewScreen;
        } else if (loginPanel != null && loginPanel.active) {
            visibleScreen = loginPanel;
        } else if (helpScreen != null && helpScreen.active) {
            visibleScreen = helpScreen;
        } else {
            visibleScreen = null;
        }
        activeScreen = visibleScreen;
    }

    public final int handleSelect() {
        if (prefetchTask != null && prefetchTask.active) {
            int result = 0;
            Boolean answer = prefetchTask.getResult();
            if (answer == null) {
                if (statusScreen == null) {
                    statusScreen = new StatusScreen(this, googleNav.getDisplay(), Platform.getInstance(),
                            mapView);
                }
                statusScreen.activate();
            } else if (answer) {
                result = 2;
            } else {
                result = 3;
            }
            prefetchTask.deactivate();
            return result;
        }
        if (statusScreen != null && statusScreen.active) {
            statusScreen.deactivate();
            return 0;
        }
        if (hotkeyField != null && hotkeyField.active) {
            if (!hotkeyField.isCancelled()) {
                controller.search(hotkeyField.getText(), 2, 0, hotkeyField.getSelectedIndex(), null,
                        hotkeyField.shortcut);
                hotkeyField.deactivate();
                return 1;
            }
            logSearchState();
            hotkeyField.deactivate();
            return 0;
        }
        if (directionsWizard != null && directionsWizard.active) {
            controller.showRoute(directionsWizard.createRequest(), true);
            directionsWizard.deactivate();
            return 1;
        }
        if (directionsScreen != null && directionsScreen.active) {
            directionsScreen.deactivate();
            int mode = directionsScreen.mode;
            if (mode == 5) {
                return 12;
            }
            if (!directionsScreen.isDetailMode()) {
                if (mode == 0) {
                    getDirectionsWizard().restoreState(directionsScreen.directions.toRequest(), 2);
                }
            } else {
                Route directions = directionsScreen.directions;
                controller.showRoute(directions, true);
            }
        }
        if (cellInfoScreen != null && cellInfoScreen.active) {
            cellInfoScreen.deactivate();
            int resultCode = cellInfoScreen.resultCode;
            if (resultCode == 1) {
                return 13;
            }
            if (resultCode == 2) {
                return 14;
            }
            if (resultCode != 3) {
                if (resultCode == 4) {
                    controller.showRoute(cellInfoScreen.route, false);
                }
            } else {
                controller.showRoute(cellInfoScreen.route, true);
            }
        }
        if (probeSession != null && probeSession.active) {
            if (!probeSession.newSearchChosen) {
                controller.search(probeSession.getDisplayName(), probeSession.mode, 1, -1,
                        probeSession.source.label, "o");
                return 0;
            }
            return 6;
        }
        if (linkListPanel != null && linkListPanel.active) {
            linkListPanel.deactivate();
            return 0;
        }
        if (contactScreen != null && contactScreen.active) {
            contactScreen.deactivate();
        } else {
            if (queryTask != null && queryTask.active) {
                queryTask.deactivate();
                return 0;
            }
            if (cellInfoScreen != null && cellInfoScreen.active) {
                cellInfoScreen.deactivate();
                return 0;
            }
            if (menuScreen != null && menuScreen.active) {
                return 5;
            }
            if (mapScreen != null && mapScreen.active) {
                mapScreen.deactivate();
                switch (mapScreen.mode) {
                    case 1:
                        return 7;
                    case 2:
                        return 8;
                    case 3:
                        return 9;
                    case 4:
                        showHotkeyField("c");
                        return 0;
                    case 5:
                        return 11;
                    case 6:
                        return 15;
                    default:
                        break;
                }
            } else {
                if (streetView != null && streetView.active) {
                    streetView.deactivate();
                }
                if (mapCallback != null && mapCallback.active) {
                    mapCallback.deactivate();
                }
                if (whatsNewScreen != null && whatsNewScreen.active) {
                    whatsNewScreen.deactivate();
                    return 0;
                }
                if (helpScreen != null && helpScreen.active) {
                    helpScreen.deactivate();
                    return 0;
                }
                if (loginPanel != null && loginPanel.active) {
                    loginPanel.deactivate();
                    return 0;
                }
            }
        }
        return 0;
    }

    public final boolean handleCommand(CommandSpec command, MessageBuffer message) {
        if (command.equals(CommandSet.HOTKEYS)) {
            showHotkeyField("m");
            return true;
        }
        if (!command.equals(CommandSet.DIRECTIONS)) {
            if (!command.equals(CommandSet.SEARCH)) {
                if (!command.equals(CommandSet.MENU)) {
                    if (!command.equals(CommandSet.LOGIN)) {
                        if (command.equals(CommandSet.HELP)) {
                            showHelp(null);
                            return true;
                        }
                        if (command.equals(CommandSet.ABOUT)) {
                            showHelp(Platform.getString(196));
                            return true;
                        }
                    } else {
                        if (Account.isSignedIn()) {
                            return true;
                        }
                        if (Account.isSigningIn()) {
                            String accountId = accountInfo.accountId;
                            return false;
                        }
                        showLoginPanel();
                        return true;
                    }
                    return false;
                }
                getMenuScreen().enterChoiceMode();
                return true;
            }
            getSearchTask().activate();
            return true;
        }
        getDirectionsWizard().setRouteRequest(message);
        return true;
    }

    public final boolean handleLink(String link, String argument, BaseMenuScreen form) {
        boolean isFrom = link.startsWith("dirfrom:");
        boolean isTo = link.startsWith("dirto:");
        CanvasPainter request;
        if (!isFrom && !isTo) {
            request = null;
        } else {
            String target = link.substring(link.indexOf(':') + 1);
            Panel endpoint;
            // Detailed targets carry their fields separated by \u0003.
            if (target.indexOf('\u0003') != -1) {
                String[] parts = StringUtil.split(target, '\u0003');
                String label;
                if (parts.length > 2) {
                    label = parts[2];
                } else {
                    label = null;
                }
                int useResult;
                if (parts.length > 3 && "1".equals(parts[3])) {
                    useResult = 1;
                } else {
                    useResult = 0;
                }
                String extra;
                if (parts.length > 4 && !StringUtil.isEmpty(parts[4])) {
                    extra = parts[4];
                } else {
                    extra = null;
                }
                if (useResult != 0) {
                    endpoint = Panel.forResult(new SearchResult(Bytes.parse(parts[0]), label, (byte) 0));
                } else {
                    endpoint = Panel.create(parts[1], Bytes.parse(parts[0]), null, label, extra);
                }
            } else {
                endpoint = Panel.of(target, null);
            }
            if (!isTo) {
                request = new CanvasPainter(endpoint, null);
            } else {
                request = new CanvasPainter(null, endpoint);
            }
        }
        if (request == null) {
            if (!link.startsWith("hotkey:")) {
                if (!link.startsWith("nearby:")) {
                    if (link.startsWith("search:")) {
                        searchAt(argument, 2, 0);
                        return true;
                    }
                    if (!link.startsWith("kmlload:")) {
                        if (!link.startsWith("modifysearch:")) {
                            if (link.startsWith("gmm:")) {
                                openPage(link);
                                return true;
                            }
                            if (!link.startsWith("streetview_latlon:")) {
                                if (!link.startsWith("streetview_panoid:")) {
                                    if (link.startsWith("streetview_directionstep:")) {
                                        String[] parts = StringUtil.split(argument, '\u0003');
                                        int stepCount = parts.length - 1;
                                        if (stepCount >= 1) {
                                            int stepIndex = Integer.parseInt(parts[0]);
                                            SessionCore[] steps = new SessionCore[stepCount];
                                            for (int i = 0; i < stepCount; i++) {
                                                String step = parts[i + 1];
                                                if (!StringUtil.isEmpty(step)) {
                                                    steps[i] = SessionCore.parse(step);
                                                }
                                            }
                                            getStreetView().showStep(stepIndex, steps);
                                            return true;
                                        }
                                    }
                                } else {
                                    String[] parts = StringUtil.split(argument, '\u0003');
                                    if (parts.length >= 2) {
                                        String panoramaId = parts[0];
                                        Bytes location = Bytes.parse(parts[1]);
                                        getStreetView().showPanorama(panoramaId, location);
                                        return true;
                                    }
                                }
                                return false;
                            }
                            showPanoramaAt(Bytes.parse(argument));
                            return true;
                        }
                        showModifySearch((byte) Integer.parseInt(argument));
                        return true;
                    }
                    searchAt(argument, 2, 3);
                    return true;
                }
                showHotkeyField("o");
            } else {
                if (form instanceof SavedSearchBrowser) {
                    getMenuScreen().setEntry(((SavedSearchBrowser) form).getCurrentItem());
                    return true;
                }
                if (form instanceof LayerForm) {
                    getMenuScreen().enterChoiceMode();
                    return true;
                }
                if (form instanceof DirectionsStepView) {
                    Route layer = (Route) form.getMenu();
                    if (layer.hasHotkey()) {
                        getMenuScreen().setPosition(layer.index);
                        getMenuScreen().enterChoiceMode();
                        return true;
                    }
                    getMenuScreen().setEntry(layer);
                    return true;
                }
            }
            return true;
        }
        getDirectionsWizard().show(request);
        return true;
    }

    public final boolean applyLayerSelection(LayerForm layerForm, BaseMenuScreen form) {
        String title = getMenuScreen().title;
        statusView.notifyUser(title, 2);
        ActionTarget item = getMenuScreen().entryAt(getMenuScreen().position(), true);
        boolean handled = false;
        if (item != null) {
            if (item instanceof Route) {
                boolean refreshed = false;
                Route route = (Route) item;
                if (getMenuScreen().mode == 1) {
                    if (position != null && position.hasFix() && route.origin.isMyLocation()) {
                        route.origin = Panel.myLocation(position.getCode());
                        refreshed = true;
                    } else if (route instanceof Directions) {
                        route.markReady();
                        refreshed = true;
                    }
                    if (route instanceof ContentEntry && route.tripCount == 1) {
                        route.setActiveTrip(0);
                        refreshed = true;
                    }
                    controller.showRoute(route, refreshed);
                }
            } else {
                mapView.setCenter(((SearchResult) getMenuScreen().current()).getPoint());
                viewState.repaint();
                layerForm.close();
                layerForm.getSelection().state = 6;
                handled = true;
            }
        }
        getMenuScreen().deactivate();
        short action = getMenuScreen().mode;
        if (form instanceof DirectionsStepView) {
            // The route the step view shows takes the favourite picked for it; only a route (or an
            // emptied slot) is taken.
            Route selected = (Route) form.getMenu();
            if (getMenuScreen().selectedIndex == selected.index && action == 2 && (item == null || item instanceof Route)
                    || action == 0 && item instanceof Route) {
                Route source = (Route) item;
                if (item != null) {
                    selected.setText(source.getText());
                    selected.setHotkeySlot(source.index, source.hotkeyStore);
                } else {
                    selected.reset();
                    selected.setText("");
                }
            }
            form.refreshLayout();
        }
        return handled;
    }

    public boolean searchNear(CellRecord record, String query, String title, String context, int dx, int dy) {
        // dx and dy are the latitude and longitude spans (microdegrees) of a launch URL.
        if (dx != 0 || dy != 0) {
            mapView.projectSize(dy, dx);
        }
        Bytes location;
        switch (record.zoomLevel) {
            case 0:
                searchQuery = query;
                this.resultTitle = title;
                this.searchContext = context;
                search(record.serverAddress, 1);
                return true;
            case 1:
                location = record.startPoint;
                break;
            case 2:
                if (position.isEnabled()) {
                    if (position.hasFix()) {
                        location = position.getCode();
                        break;
                    }
                    // No fix yet: keep the search and wait up to 12 seconds for one.
                    searchQuery = query;
                    this.resultTitle = title;
                    this.searchContext = context;
                    locationDeadline = System.currentTimeMillis() + 12000;
                    return true;
                }
            default:
                return false;
            case 3:
                location = mapView.getCenter();
                break;
        }
        savedSearchBrowser.addResult(query, title, null, context, location, dx, dy);
        clearPendingSearch();
        return true;
    }

    public void requestDirections(CellRecord from, CellRecord to) {
        int hadPending;
        if (this.pendingFrom == null) {
            hadPending = 0;
        } else {
            hadPending = 1;
        }
        clearPendingDirections();
        if (hadPending == 0) {
            rememberLocation(from);
            rememberLocation(to);
        }
        if (!position.isEnabled() || hadPending != 0 && !position.hasFix()) {
            if (from.zoomLevel == 2) {
                from = new CellRecord(4);
            }
            if (to.zoomLevel == 2) {
                to = new CellRecord(4);
            }
        }
        if (!position.hasFix() && (from.zoomLevel == 2 || to.zoomLevel == 2)) {
            if (from.zoomLevel != 2 || to.zoomLevel != 2) {
                this.pendingFrom = from;
                this.pendingTo = to;
                locationDeadline = System.currentTimeMillis() + 12000;
                return;
            }
        } else {
            if (from.zoomLevel != 4 && to.zoomLevel != 4) {
                CanvasPainter request = new CanvasPainter(toPanel(from), toPanel(to));
                controller.showRoute(new Directions(request), true);
                return;
            }
            controller.pickEndpoints(from, to);
        }
    }

    public void searchAround(String query, CellRecord record, int dx, int dy) {
        rememberQuery(record);
        this.pendingSearch = null;
        ObjectList.getOrCreate("queryMemory").addEntry(query);
        // dx and dy are the latitude and longitude spans (microdegrees) of a launch URL.
        if (dx != 0 || dy != 0) {
            mapView.projectSize(dy, dx);
        }
        switch (record.zoomLevel) {
            case 0:
                query = new StringBuffer().append(query).append(" loc: ").append(record.serverAddress).toString();
                rememberQuery(record);
                break;
            case 1:
                controller.showPoint(record.startPoint, true);
                break;
            case 2:
                if (position.isEnabled()) {
                    if (!position.hasFix()) {
                        this.pendingSearch = query;
                        locationDeadline = System.currentTimeMillis() + 12000;
                        controller.showMessage(Platform.getString(499), 2);
                        break;
                    }
                    mapView.setCenter(position.getCode());
                    break;
                }
                controller.showMessage(Platform.getString(254), 2);
                break;
            default:
                break;
        }
        if (this.pendingSearch == null) {
            search(query, 2);
        }
    }
}

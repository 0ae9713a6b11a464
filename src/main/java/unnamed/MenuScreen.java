package unnamed;

public final class MenuScreen extends BaseScreen implements Navigator, Stream {
    public CellRecord items;
    public int selectedIndex = -1;
    public int savedIndex = -1;
    public byte phase;
    public String errorMessage = null;
    public short mode = -1;
    private Pane pageHolder;
    public String title;
    private ListContainer mainMenu;
    private ListContainer subMenu;
    private final AppState mapView;
    private ActionTarget currentEntry;
    private AppState statusSink;
    private Controller nameInput;
    private int lastResult;
    private final TextRenderer textFont;
    private final TextRenderer labelFont;
    private int itemOffset;
    private boolean pending = false;
    private long deadlineMillis;
    int state;
    private TextWidget renameItem;

    private static final String tagDelete = Platform.getString(199);
    private static final String tagRename = Platform.getString(210);
    private static final String tagMark = Platform.getString(405);
    private static final String tagMove = Platform.getString(206);
    private boolean cursorHidden = false;

    @Override
    public int getIndexAt(int i) {
        return i;
    }

    private ListContainer openMenuPage(boolean hasLocate) {
        pageHolder = this.fonts.createPane(hasLocate, true);
        return (ListContainer) pageHolder.getChild();
    }

    @Override
    public int position() {
        selectedIndex = Math.min(selectedIndex, items.getHotkeyCount() - 1);
        return selectedIndex;
    }

    private int pageCapacity() {
        return pageHolder.getChild().width - 8;
    }

    @Override
    public int size() {
        return items.getHotkeyCount();
    }

    @Override
    public byte readByte() {
        return phase;
    }

    public Describable current() {
        return getElementAt(this.position());
    }

    @Override
    public boolean isBlocking() {
        return super.isBlocking() || this.isTimedOut();
    }

    public boolean isIdle() {
        return state == -1;
    }

    public boolean isPrompting() {
        return this.state == 3;
    }

    private boolean isTimedOut() {
        return this.state == 4;
    }

    @Override
    public Describable getElementAt(int i) {
        ActionTarget element = this.entryAt(i, false);
        return (i >= 0 && element instanceof SearchResult) ? (SearchResult) element : null;
    }

    private void addTitle(ListContainer listContainer, String title) {
        BaseMenuScreen.addPlainText(listContainer, title, this.labelFont);
    }

    @Override
    public void onActivate() {
        this.errorMessage = null;
        this.lastResult = this.handleAction(null);
    }

    public void resetState() {
        this.setState(-1);
    }

    public void onDeactivate() {
        this.resetState();
    }

    public void onLayout() {
        this.updateState();
    }

    /** No entry is selected any more, and the map shows none. */
    private void resetSelection() {
        this.setPosition(-1);
    }

    @Override
    public void writeByte(byte b) {
        this.phase = b;
    }

    public void setTitleMode(String title) {
        this.mode = 3;
        this.title = title;
        this.activate();
        this.buildMenu();
    }

    public void setEntry(ActionTarget entry) {
        this.mode = 0;
        this.currentEntry = entry;
        this.activate();
    }

    public void enterChoiceMode() {
        this.mode = 1;
        this.activate();
    }

    public void openEntryOptions() {
        this.savedIndex = this.selectedIndex;
        this.currentEntry = this.entryAt(this.selectedIndex, false);
        this.mode = 2;
        // shown again from its own list: it starts from no state, as a screen being opened does
        this.resetState();
        this.activate();
    }

    private void buildOptionsMenu(String heading) {
        this.subMenu = this.openMenuPage(true);
        this.addTitle(this.subMenu, Platform.getString(209));
        BaseMenuScreen.addHeading(this.subMenu, heading);
        TextWidget first = this.addItem(this.subMenu, tagDelete, true, false);
        this.renameItem = this.addItem(this.subMenu, tagRename, true, false);
        this.addItem(this.subMenu, tagMove, true, false);
        this.subMenu.scrollTo(first);
        this.subMenu.updateBounds();
    }

    public MenuScreen(NavigationController owner, Config canvas, Platform platform, AppState mapView, AppState statusSink, OptionMenu optionMenu) {
        super(owner, canvas);
        // The favourites: the hotkey store, whose saved routes keep their icons in their own cache.
        this.items = new CellRecord(new IconCache(Integer.MAX_VALUE));
        this.statusSink = statusSink;
        this.mapView = mapView;
        this.textFont = StyleFactory.createPlainStyle(true);
        this.labelFont = StyleFactory.createBoldStyle();
        this.nameInput = platform.createController(this, Platform.getString(477), Focus.SELECT, Focus.BACK);
        this.setState(-1);
    }

    private TextWidget addItem(ListContainer listContainer, String label, boolean noEllipsis, boolean focusable) {
        int w = this.pageCapacity();
        int h = (!noEllipsis) ? 4 : LinkLabel.measureSampleWidth(this.textFont);
        TextWidget item = new TextWidget(4, 0, w, h, 0, this.textFont, label, focusable, this.fonts.sheet);
        item.shrinkToFit = true;
        listContainer.appendChild(item);
        return item;
    }

    public ActionTarget entryAt(int index, boolean fetchIfAbsent) {
        if (index < 0) {
            // no entry selected, as after a delete
            return null;
        }
        if (!(items instanceof CellRecord)) {
            return items.getHotkey(index);
        }
        if (fetchIfAbsent) {
            return items.getHotkey(index);
        }
        return items.getHotkeyAt(index);
    }

    public boolean hasSelectable() {
        for (int i = 0; i < items.getHotkeyCount(); i++) {
            ActionTarget entry = items.getHotkey(i);
            if (entry instanceof SearchResult) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        for (int i = 0; i < items.getHotkeyCount(); i++) {
            ActionTarget entry = items.getHotkey(i);
            if (entry != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPosition(int i) {
        this.selectedIndex = i;
        if (i >= 0) {
            if (this.phase == 0) {
                this.phase = 1;
            }
        } else {
            this.phase = 0;
        }
    }

    private void setState(int n) {
        switch (n) {
        case 0:
            this.buildMenu();
            break;
        case 1: {
            this.nameInput.setText(this.currentEntry.getText());
            this.nameInput.show();
            break;
        }
        case 2: {
            this.buildOptionsMenu(this.currentEntry.getText());
            break;
        }
        case 4: {
            // the state is left again two seconds from now
            this.deadlineMillis = System.currentTimeMillis() + 2000;
            this.pending = true;
        }
        }
        this.state = n;
        if (this.state != 3) {
            if (this.state == 4) {
                this.statusSink.setStatus(Platform.getString(212));
            } else {
                this.statusSink.setStatus(null);
            }
        } else {
            this.statusSink.setStatus(Platform.getString(198));
        }
    }

    public void updateState() {
        if (this.active) {
            int topIndex = -1;
            switch (this.state) {
            case 0:
                if (this.mainMenu != null) {
                    topIndex = this.mainMenu.indexOfChild(this.mainMenu.getSelected());
                }
                this.buildMenu();
                if (topIndex != -1) {
                    this.mainMenu.scrollTo(this.mainMenu.getChild(topIndex));
                }
                break;
            case 2:
                if (this.subMenu != null) {
                    topIndex = this.subMenu.indexOfChild(this.subMenu.getSelected());
                }
                this.buildOptionsMenu(this.currentEntry.getText());
                if (topIndex != -1) {
                    this.subMenu.scrollTo(this.subMenu.getChild(topIndex));
                }
                break;
            }
        }
    }

    public Stream resolveHandler() {
        if (this.selectedIndex != -1) {
            ActionTarget entry = this.entryAt(this.selectedIndex, true);
            if (entry instanceof Route) {
                Route r = (Route) entry;
                r.setPosition(0);
                return r;
            }
            return this;
        }
        return null;
    }

    @Override
    public CommandSpec getRightCommand() {
        if (this.state == 3) {
            return Focus.CANCEL;
        }
        if (this.state == 4) {
            return null;
        }
        return Focus.BACK;
    }

    @Override
    public CommandSpec getLeftCommand() {
        if (this.state == 0 && this.mode == 1 && this.mainMenu.getSelected() != null && this.mainMenu.indexOfChild(this.mainMenu.getSelected()) > 0) {
            return Focus.OPTIONS;
        }
        if (this.state != 4 && (this.state == 3 || !Platform.isOnline())) {
            return Focus.EXIT;
        }
        return null;
    }

    @Override
    public void onCommand(CommandSpec command, Object arg) {
        if (command.equals(Focus.SELECT)) {
            this.lastResult = this.handleAction(null);
            // the name typed is kept: the flow reads the result (1, done) as it does a key's
            this.owner.controller.onScreenDone();
        } else if (command.equals(Focus.BACK) || command.equals(Focus.CANCEL)) {
            this.lastResult = this.advanceState();
        }
    }

    @Override
    public void paintPage(CanvasPainter buf) {
        char icon;
        switch (this.state) {
        case 0:
        case 1:
        case 2:
            this.pageHolder.paintClipped(buf, 0, 0);
            break;
        case 3:
            if (!this.cursorHidden) {
                icon = CharUtil.getCursorChar(this.mapView);
            } else {
                icon = '\ued1a';
            }
            this.fonts.drawIcon(buf, this.fonts.getScreenWidth() / 2, this.fonts.getScreenHeight(false) / 2, icon);
            break;
        }
    }

    private int advanceState() {
        int retCode = 2;
        switch (this.state) {
        case 0: {
            this.setState(-1);
            retCode = 2;
            break;
        }
        case 1: {
            this.setState(2);
            this.subMenu.scrollTo(this.renameItem);
            retCode = 3;
            break;
        }
        case 2: {
            this.setState(-1);
            retCode = 2;
            break;
        }
        case 3: {
            this.setState(0);
            retCode = 3;
            break;
        }
        default: {
            this.setState(-1);
            retCode = 2;
            break;
        }
        }
        return retCode;
    }

    private void buildMenu() {
        switch (this.mode) {
        case 0: {
            this.buildList(Platform.getString(345), false, new String[]{Platform.getString(386), Platform.getString(31)}, -65536, true);
            break;
        }
        case 1: {
            this.buildList(Platform.getString(342), true, null, -1, false);
            break;
        }
        case 2: {
            this.buildList(Platform.getString(243), false, new String[]{Platform.getString(30)}, -16777216, true);
            break;
        }
        case 3: {
            this.buildList(this.title, false, new String[0], -16777216, false);
            break;
        }
        }
    }

    private void buildList(String title, boolean locate, String[] headers, int hColor, boolean clickable) {
        this.mainMenu = this.openMenuPage(false);
        this.addTitle(this.mainMenu, title);
        if (headers != null) {
            for (int i = 0; i < headers.length; ++i) {
                BaseMenuScreen.addHeading(this.mainMenu, headers[i]).color = hColor;
            }
        }
        if (locate) {
            this.addItem(this.mainMenu, tagMark, false, false).setMask('*', true);
        }
        TextWidget first = null;
        this.itemOffset = this.mainMenu.getChildCount();
        for (int i = 0; i < this.items.getHotkeyCount(); ++i) {
            String numStr = String.valueOf(i + 1);
            numStr = ((i < 9) ? ("\u0001" + numStr) : (numStr + ". "));
            String indicator = "";
            ActionTarget entry = this.entryAt(i, false);
            if (entry instanceof Route) {
                indicator = " \u0001\ued16";
            }
            String name = numStr + (indicator + " ") + ((entry != null) ? entry.getText() : Platform.getString(87));
            entry = this.entryAt(i, false);
            boolean selectable = clickable;
            if (entry != null) {
                selectable = ((entry instanceof Route) ? (this.mode != 3) : true);
            }
            if (selectable) {
                TextWidget row = this.addItem(this.mainMenu, name, false, !clickable && this.mode != 3);
                if (first == null) {
                    first = row;
                }
                // number keys 1..n select the entries
                row.setMask((char) ('1' + i), true);
            } else {
                BaseMenuScreen.addHeading(this.mainMenu, name).color = -3618616;
            }
        }
        if (first == null) {
            this.mainMenu.deselect();
        } else {
            this.mainMenu.scrollTo(first);
        }
    }

    @Override
    public boolean tickTimer(boolean uiChanged) {
        boolean needsRepaint = false;
        if (this.pageHolder != null) {
            needsRepaint = this.updateTime(this.pageHolder);
        }
        if (this.state == 4) {
            if (this.pending) {
                this.phase = 1;
                this.pending = (!items.setHotkey(this.currentEntry, this.selectedIndex));
                this.items.logHotkey("c", this.selectedIndex);
                if (!Platform.isOnline()) {
                    this.errorMessage = Platform.getString(197);
                }
            }
            if (System.currentTimeMillis() > this.deadlineMillis) {
                this.handleAction(null);
                // saved: the flow reads the result (1, done) as it does a key's
                this.owner.controller.onScreenDone();
                return true;
            }
        }
        if (uiChanged && this.state == 3) {
            this.cursorHidden = !this.cursorHidden;
            needsRepaint = true;
        }
        return needsRepaint;
    }

    @Override
    public int handleKey(TextRange key) {
        if (this.isTimedOut()) {
            return 3;
        }
        if (key.action == 5 || key.action == 8) {
            int ret = this.advanceState();
            if (ret == 2) {
                this.resetSelection();
            }
            return ret;
        } else if (this.state == 3) {
            if (key.action == 7 || key.keyCode == 42) {
                return this.handleAction(null);
            }
            return 5;
        } else {
            Widget page = (Widget) this.pageHolder.getChild();
            int hit = page.handleKey(key);
            if (hit == -3) {
                if (this.state == 0) {
                    this.selectedIndex = page.indexOfChild(page.getSelected()) - this.itemOffset;
                    if (this.selectedIndex != -1 && this.current() != null) {
                        Logger.log((short) 9, String.valueOf(((SearchResult) this.current()).getTimestamp()), String.valueOf(this.position()));
                        this.items.logHotkey("v", this.selectedIndex);
                    }
                }
                this.lastResult = this.handleAction((TextWidget) page.getSelected());
            } else if (hit == -4) {
                this.resetSelection();
                this.selectedIndex = page.indexOfChild(page.getSelected()) - this.itemOffset;
                this.openEntryOptions();
            }
            return this.lastResult;
        }
    }

    private int handleAction(TextWidget w) {
        String cmd;
        switch (this.state) {
        case 4: {
            this.setState(-1);
            return 1;
        }
        case -1: {
            switch (this.mode) {
            case 2: {
                this.setState(2);
                return 3;
            }
            case 0: {
                if (this.items.hasAllHotkeys()) {
                    this.setState(0);
                    return 3;
                }
                this.selectedIndex = this.items.getFreeHotkeySlot();
                this.setState(4);
                return 3;
            }
            case 1:
            case 3: {
                this.setState(0);
                return 3;
            }
            default: {
                this.setState(-1);
                return 2;
            }
            }
        }
        case 0: {
            switch (this.mode) {
            default: {
                this.setState(-1);
                return 2;
            }
            case 3: {
                if (this.entryAt(this.selectedIndex, false) != null) {
                    this.phase = 1;
                    this.setState(-1);
                    return 1;
                }
                break;
            }
            case 1: {
                if (w.getLabel().equals(tagMark) || this.selectedIndex < 0) {
                    this.setState(3);
                    return 3;
                }
                if (this.entryAt(this.selectedIndex, false) == null) {
                    break;
                }
                this.phase = 1;
                this.setState(-1);
                return 1;
            }
            case 0: {
                this.setState(4);
                return 3;
            }
            case 2: {
                if (this.items.swapHotkeys(this.savedIndex, this.selectedIndex)) {
                    this.errorMessage = Platform.getString(207);
                }
                this.setState(-1);
                return 1;
            }
            }
            break;
        }
        case 1: {
            this.currentEntry.setText(this.nameInput.getText());
            this.items.logHotkey("e", this.savedIndex);
            if (this.items.setHotkeyText(this.currentEntry.getText(), this.savedIndex)) {
                this.errorMessage = Platform.getString(211);
            }
            this.setState(-1);
            return 1;
        }
        case 2: {
            cmd = w.getLabel();
            if (cmd.equals(tagDelete)) {
                this.items.logHotkey("d", this.selectedIndex);
                if (this.items.clearHotkey(this.selectedIndex)) {
                    this.errorMessage = Platform.getString(200);
                    this.setPosition(-1);
                }
                this.setState(-1);
                return 1;
            }
            if (cmd.equals(tagRename)) {
                this.setState(1);
                break;
            }
            if (cmd.equals(tagMove)) {
                this.setState(0);
                return 3;
            }
            break;
        }
        case 3: {
            this.errorMessage = Platform.getString(289);
            this.currentEntry = SearchResult.create((this.mapView.getCenter()), "");
            this.setState(-1);
            this.mode = 0;
            return this.handleAction(null);
        }
        default: {
            return this.lastResult;
        }
        }
        return 3;
    }
}

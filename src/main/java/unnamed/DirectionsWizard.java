package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class DirectionsWizard extends BaseLayoutView implements Navigator {
    private static final String DATE_PICKER_TITLE;
    private static final String START_EMPTY_TEXT;
    private static final String END_EMPTY_TEXT;
    private static final String TIME_FOOTER_TITLE;
    private static final String DATE_ROW_LABEL;
    private static final String TIME_ROW_LABEL;
    private static final String TIME_HEADING;
    private static final String SECOND_TIME_FORMAT;
    private static final String FIRST_TIME_FORMAT;
    private static final String DEFAULT_TIME_TEXT;
    private static final String THIRD_TIME_FORMAT;
    private static final String DATE_TIME_FORMAT;
    public static final String MISSING_START_MESSAGE;
    public static final String MISSING_END_MESSAGE;
    private static final String DEFAULT_LOCATION_NAME;
    private static final String TIME_BUTTON_LABEL;
    private static final String END_SEARCH_TITLE;
    private static final String START_SEARCH_TITLE;
    private static final String MAP_POINT_NAME;
    private static final String CURRENT_POSITION_ITEM;
    private static final String PICK_ON_MAP_ITEM;
    private static final String DRIVE_TAB_LABEL;
    private static final String TRANSIT_TAB_LABEL;
    private static final String WALK_TAB_LABEL;
    private static final String START_LABEL;
    private static final String END_LABEL;
    private static final String ENTER_LOCATION_TEXT;
    private static final String ENTER_LOCATION_HELP;
    private static final String OPTION_TEXT;
    private static final String ROUTE_TEXT;
    private static final String TRANSIT_FOOTER;
    private static final String DEFAULT_FOOTER;
    private static final String FIRST_TIME_OPTION;
    private static final String SECOND_TIME_OPTION;
    private static final String THIRD_TIME_OPTION;
    private static final String LOCATION_ERROR_FORMAT;
    private static final String DEFAULT_ERROR_TEXT;
    private static final String START_ERROR_TEXT;
    private static final String TIME_ERROR_TEXT;
    private static final String NEXT_MODE_TEXT;
    public static final String PICK_START_HINT;
    public static final String PICK_END_HINT;
    private static final TextRenderer LABEL_FONT;
    private static final TextRenderer TAB_FONT;
    private static final TextRenderer VALUE_FONT;

    static {
        DATE_PICKER_TITLE = Platform.getString(216);
        START_EMPTY_TEXT = Platform.getString(32);
        END_EMPTY_TEXT = Platform.getString(29);
        TIME_FOOTER_TITLE = Platform.getString(40);
        DATE_ROW_LABEL = Platform.getString(47);
        TIME_ROW_LABEL = Platform.getString(443);
        TIME_HEADING = Platform.getString(445);
        SECOND_TIME_FORMAT = Platform.getString(10);
        FIRST_TIME_FORMAT = Platform.getString(51);
        DEFAULT_TIME_TEXT = Platform.getString(52);
        THIRD_TIME_FORMAT = Platform.getString(226);
        DATE_TIME_FORMAT = Platform.getString(444);
        MISSING_START_MESSAGE = Platform.getString(295);
        MISSING_END_MESSAGE = Platform.getString(294);
        DEFAULT_LOCATION_NAME = Platform.getString(297);
        TIME_BUTTON_LABEL = Platform.getString(49);
        END_SEARCH_TITLE = Platform.getString(89);
        START_SEARCH_TITLE = Platform.getString(399);
        MAP_POINT_NAME = Platform.getString(188);
        CURRENT_POSITION_ITEM = Platform.getString(495);
        PICK_ON_MAP_ITEM = Platform.getString(370);
        DRIVE_TAB_LABEL = Platform.getString(78);
        TRANSIT_TAB_LABEL = Platform.getString(455);
        WALK_TAB_LABEL = Platform.getString(501);
        START_LABEL = Platform.getString(403);
        END_LABEL = Platform.getString(93);
        ENTER_LOCATION_TEXT = Platform.getString(95);
        ENTER_LOCATION_HELP = new StringBuffer().append(Platform.getString(95)).append(" ").append(Platform.getString(3)).toString();
        OPTION_TEXT = Platform.getString(310);
        ROUTE_TEXT = Platform.getString(309);
        TRANSIT_FOOTER = Platform.getString(378);
        DEFAULT_FOOTER = Platform.getString(377);
        FIRST_TIME_OPTION = Platform.getString(54);
        SECOND_TIME_OPTION = Platform.getString(9);
        THIRD_TIME_OPTION = Platform.getString(225);
        LOCATION_ERROR_FORMAT = Platform.getString(23);
        DEFAULT_ERROR_TEXT = Platform.getString(259);
        START_ERROR_TEXT = Platform.getString(266);
        TIME_ERROR_TEXT = Platform.getString(267);
        NEXT_MODE_TEXT = Platform.getString(437);
        PICK_START_HINT = Platform.getString(371);
        PICK_END_HINT = Platform.getString(369);
        VALUE_FONT = StyleFactory.createPlainStyle(false);
        LABEL_FONT = StyleFactory.createBoldStyle();
        TAB_FONT = StyleFactory.createItalicStyle();
    }

    private AppState mapView;
    private SessionCore session;
    private RecentObjectList history;
    private int driveTabIndex;
    private int transitTabIndex;
    private int walkTabIndex;
    private ListContainer dialogList;
    private Pane dialogView;
    private int dialogMode;
    private int state;
    private Item footerItem;
    private FocusableBox startButton;
    private FocusableBox endButton;
    private FocusableBox timeButton;
    private boolean blinking;
    private boolean statusShown;
    private MenuScreen searchScreen;
    private AppState statusView;
    private DateTimeForm datePicker;
    private Controller timeInput;
    private Controller timeOptions;
    private Bytes savedMapCenter;
    private long mapPreviewUntil;
    private CanvasPainter request;
    private TextWidget timeSummary;
    private FocusableBox dateButton;
    private WrappedTextItem dateValue;
    private WrappedTextItem timeValue;
    private Date departureTime;
    private int timeOption;
    private ListEntry selectedEntry;
    private int enabledTabs;
    private int travelMode;
    public boolean destinationSet;
    public boolean useCurrentTime;
    public int timeLabelOffset;
    public int timeValueOffset;
    public int historyOffset;

    public final ObjectList createLayout() {
        return history;
    }

    private Panel getToLocation()
    {
        return request.destination;
    }

    private Panel getFromLocation()
    {
        return request.origin;
    }

    private HorizontalPicker getPicker() {
        return (HorizontalPicker) focused;
    }

    private void selectStartButton() {
        selected.scrollTo(startButton);
    }

    private void selectEndButton() {
        selected.scrollTo(endButton);
    }

    private void buildButtons()
    {
        int selectedIndex = CharUtil.indexOfItem(selected, selected.getSelected());
        selected.removeAllChildren();
        int startLabelWidth = LABEL_FONT.measureWidth(CharUtil.toText('s'));
        int endLabelWidth = LABEL_FONT.measureWidth(CharUtil.toText('e'));
        int timeLabelWidth = LABEL_FONT.measureWidth(CharUtil.toText('C'));
        int valueX = 4 + Math.max(Math.max(startLabelWidth, endLabelWidth), timeLabelWidth);

        if (CharUtil.hasMultipleTabs(getPicker()))
        {
            String buttonText = new StringBuffer().append(NEXT_MODE_TEXT).append(" ").append('\u00bb').toString();
            createSizedCell(selected, buttonText, false, valueX);
        }

        startButton = addFocusBox(selected, createLabeledRow(selected, START_LABEL, valueX - startLabelWidth - 4, LABEL_FONT, 0xff000000, hasFrom() ? toDisplayString(getFromLocation()) : START_EMPTY_TEXT, valueX, VALUE_FONT, -16621882));
        endButton = addFocusBox(selected, createLabeledRow(selected, END_LABEL, valueX - endLabelWidth - 4, LABEL_FONT, 0xff000000, hasTo() ? toDisplayString(getToLocation()) : END_EMPTY_TEXT, valueX, VALUE_FONT, -16621882));
        timeButton = null;
        if (travelMode == 2 && MapHost.supportsTransit())
        {
            timeLabelOffset = valueX - timeLabelWidth - 4;
            timeValueOffset = valueX;
            String time;
            if (!useCurrentTime)
            {
                String format = "";
                switch (timeOption)
                {
                case 0:
                    format = FIRST_TIME_FORMAT;
                    break;
                case 1:
                    format = SECOND_TIME_FORMAT;
                    break;
                case 2:
                    format = THIRD_TIME_FORMAT;
                    break;
                default:
                    break;
                }
                time = StringUtil.format(format, buildTimeText(timeOption == 2));
            } else
            {
                time = DEFAULT_TIME_TEXT;
            }
            timeButton = addFocusBox(selected, createLabeledRow(selected, TIME_BUTTON_LABEL, timeLabelOffset, LABEL_FONT, -16777216, time, timeValueOffset, VALUE_FONT, -16621882));
        }

        BaseMenuScreen.addSpace(selected, 4);
        footerItem = BaseMenuScreen.addButton(selected, travelMode == 2 ? TRANSIT_FOOTER : DEFAULT_FOOTER);

        if (selectedIndex == -1)
        {
            selectedIndex = 0;
        }
        selected.scrollTo(CharUtil.itemAt(selected, selectedIndex));
    }

    private void setState(int newState) {
        if (state == 3 || state == 4) {
            mapView.setCenter(savedMapCenter);
        }
        state = newState;

        switch (state) {
        default:
            break;
        case -1:
            deactivate();
            break;
        case 0:
            buildButtons();
            break;
        case 3:
        case 4:
            savedMapCenter = mapView.getCenter();
            Bytes center;
            if (state == 3)
                center = getFromLocation().point;
            else
                center = getToLocation().point;
            mapView.setCenter(center);
            mapPreviewUntil = System.currentTimeMillis() + 1000;
            break;

        case 5:
            searchScreen.setTitleMode(START_SEARCH_TITLE);
            break;

        case 6:
            searchScreen.setTitleMode(END_SEARCH_TITLE);
            break;

        case 7:
        case 8:
        case 9:
            dialogView = fonts.createPane(false, false);
            dialogList = (ListContainer) dialogView.getChild();
            switch (state) {
            case 7:
                BaseMenuScreen.addPlainText(dialogList, (new StringBuffer()).append(CharUtil.toText('s')).append(" ").append(START_EMPTY_TEXT).toString(), LABEL_FONT);
                fillLocationMenu(!hasTo() || !getToLocation().isMyLocation(), dialogList);
                dialogList.selectFirstEnabled();
                break;

            case 8:
                BaseMenuScreen.addPlainText(dialogList, (new StringBuffer()).append(CharUtil.toText('e')).append(" ").append(END_EMPTY_TEXT).toString(), LABEL_FONT);
                fillLocationMenu(!hasFrom() || !getFromLocation().isMyLocation(), dialogList);
                dialogList.selectFirstEnabled();
                break;

            case 9:
                BaseMenuScreen.addPlainText(dialogList, TIME_HEADING, LABEL_FONT);
                timeOptions.clearChoices();
                BaseMenuScreen.addRadioButton(dialogList, FIRST_TIME_OPTION, timeOptions, VALUE_FONT);
                BaseMenuScreen.addRadioButton(dialogList, SECOND_TIME_OPTION, timeOptions, VALUE_FONT);
                BaseMenuScreen.addRadioButton(dialogList, THIRD_TIME_OPTION, timeOptions, VALUE_FONT);
                timeOptions.getChoice(timeOption).press();
                BaseMenuScreen.addSpace(dialogList, 4);
                if (!hasDatePicker())
                {
                    if (useCurrentTime)
                    {
                        departureTime = new Date();
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(departureTime);
                    dateValue = createText(dialogList, TimeFormat.formatMonthDay(c), 0, VALUE_FONT, -16621882);
                    dateButton = addFocusBox(dialogList, createRow(dialogList, DATE_ROW_LABEL, 0, LABEL_FONT, -16777216, dateValue));
                    timeValue = createText(dialogList, TimeFormat.formatTime(c), 0, VALUE_FONT, -16621882);
                    addFocusBox(dialogList, createRow(dialogList, TIME_ROW_LABEL, 0, LABEL_FONT, -16777216, timeValue));
                } else
                {
                    timeSummary = createCell(dialogList, buildTimeText(false), false);
                }
                BaseMenuScreen.addSpace(dialogList, 4);
                BaseMenuScreen.addButton(dialogList, TIME_FOOTER_TITLE);
                if (!hasDatePicker())
                {
                    dialogList.scrollTo(dateButton);
                } else
                {
                    dialogList.scrollTo(timeSummary);
                }
                break;

            default:
                break;
            }
            break;
        }
        if (state != 1)
        {
            if (state == 2)
            {
                statusView.setStatus(PICK_END_HINT);
            } else
            {
                statusView.setStatus((String) null);
            }
        } else
        {
            statusView.setStatus(PICK_START_HINT);
        }
    }

    private void setDialogMode(int mode) {
        dialogMode = mode;
        switch (dialogMode) {
        default:
            break;
        case 0:
            scroller.setText("");
            setState(getTextEntryState());
            scroller.show();
            break;

        case 1:
            setState(10);
            if (useCurrentTime)
            {
                departureTime = new Date();
            }
            datePicker.setDate(departureTime);
            datePicker.setInputMode(3);
            datePicker.showScreen();
            break;

        case 2:
            // The edit key may come on a row that is no history entry (index -1, no point).
            Panel loc = getPoint(getIndexOf(dialogList));
            if (loc != null && loc.isEditable())
            {
                scroller.setText(loc.text);
                setState(getTextEntryState());
                scroller.show();
            }
            break;

        case 3:
        case 4:
            Calendar c = Calendar.getInstance();
            c.setTime(departureTime);
            String query;
            if (dialogMode != 3)
            {
                query = TimeFormat.formatHourMinute(c);
                setState(14);
            } else
            {
                query = TimeFormat.formatCompactDate(c);
                setState(13);
            }
            timeInput.setText(query);
            timeInput.show();
            break;
        }
    }

    private void createMenu() {
        int nextIndex = 0;
        HorizontalPicker picker = new HorizontalPicker(CharUtil.getDefault().originX, CharUtil.getDefault().originY, fonts.getScreenWidth(), fonts.getScreenHeight(false), TAB_FONT, false);
        Vector vector = new Vector();
        driveTabIndex = -1;
        transitTabIndex = -1;
        walkTabIndex = -1;
        if (hasTab(1))
        {
            nextIndex = 0 + 1;
            ListContainer container = CharUtil.createList(picker);
            vector.addElement(new Controller(container, DRIVE_TAB_LABEL, TAB_FONT));
            driveTabIndex = 0;
        }
        if (hasTab(2))
        {
            ListContainer container = CharUtil.createList(picker);
            vector.addElement(new Controller(container, TRANSIT_TAB_LABEL, TAB_FONT));
            transitTabIndex = nextIndex;
            nextIndex++;
        }
        if (hasTab(4))
        {
            ListContainer container = CharUtil.createList(picker);
            vector.addElement(new Controller(container, WALK_TAB_LABEL, TAB_FONT));
            walkTabIndex = nextIndex;
        }
        load();
        picker.setItems(vector);
        picker.setSelectedIndex(getTabIndex(travelMode));
        focused = picker;
        selected = (ListContainer) picker.getSelectedComponent();
    }

    public final void onRequest(Route route) {
        setRequestType(route);
        String text = null;
        switch (route.status)
        {
        case 3:
            String locationText = null;
            if (!route.isStartlessRoute())
            {
                if (route.isFinalLeg())
                {
                    locationText = route.destination.text;
                    selectEndButton();
                }
            } else
            {
                selectStartButton();
                locationText = route.origin.text;
            }
            if (!StringUtil.isEmpty(locationText))
            {
                text = StringUtil.format(LOCATION_ERROR_FORMAT, locationText);
            }
            break;

        case 5:
            selectStartButton();
            text = START_ERROR_TEXT;
            break;

        case 6:
            if (timeButton != null)
            {
                selected.scrollTo(timeButton);
            }
            text = TIME_ERROR_TEXT;
            break;

        default:
            selectStartButton();
            text = DEFAULT_ERROR_TEXT;
            break;
        }
        if (!StringUtil.isEmpty(text))
        {
            statusShown = true;
            statusView.setStatus(text);
        }
    }

    public final int handleKey(TextRange keystroke) {
        if (keystroke.action == 8)
        {
            logEvent("b");
            return goBack();
        }
        statusShown = false;
        statusView.setStatus((String) null);
        switch (state) {
        default:
            break;

        case 0:
            if (keystroke.action != 20)
            {
                switch (focused.handleKey(keystroke))
                {
                default:
                    setTab(getTabForIndex(getPicker().selectedIndex));
                    return 3;

                case -3:
                    String title = BaseMenuScreen.getItemText(selected);
                    Item focusedItem = selected.getSelected();
                    int code;
                    if (focusedItem == startButton)
                    {
                        code = 0;
                    } else
                    if (focusedItem == endButton)
                    {
                        code = 1;
                    } else
                    if (focusedItem == timeButton)
                    {
                        code = 2;
                    } else
                    if (StringUtil.isEmpty(title))
                    {
                        code = 3;
                    } else
                    if (title.indexOf(NEXT_MODE_TEXT) == -1)
                    {
                        code = 3;
                    } else
                    {
                        code = 4;
                    }
                    switch (code)
                    {
                    case 0:
                        logEvent("s");
                        setState(7);
                        return 3;

                    case 1:
                        logEvent("e");
                        setState(8);
                        return 3;

                    case 2:
                        logEvent("t");
                        setState(9);
                        return 3;

                    case 3:
                        int focusCode;
                        if (!hasFrom())
                        {
                            selectStartButton();
                            focusCode = 0;
                        } else
                        if (!hasTo())
                        {
                            focusCode = 1;
                            selectEndButton();
                        } else
                        {
                            if (footerItem != null)
                            {
                                selected.scrollTo(footerItem);
                            }
                            focusCode = 3;
                        }
                        switch (focusCode)
                        {
                        case 0:
                        case 1:
                            statusShown = true;
                            statusView.setStatus(focusCode == 0 ? MISSING_START_MESSAGE : MISSING_END_MESSAGE);
                            return 3;

                        default:
                            addLocation(getFromLocation());
                            addLocation(getToLocation());
                            return 1;
                        }

                    case 4:
                        setTab(getTabForIndex((getTabIndex(travelMode) + 1) % getPicker().getItems().size()));
                        return 3;

                    default:
                        return 3;
                    }
                }
            }
            // swap start and end
            Panel start = request.origin;
            request.origin = request.destination;
            request.destination = start;
            buildButtons();
            return 3;

        case 1:
        case 2:
            if (keystroke.action == 7)
            {
                setLocation(Panel.at(mapView.getCenter()));
                setState(state == 1 ? 3 : 4);
                return 3;
            }
            return 5;

        case 5:
        case 6:
            switch (searchScreen.handleKey(keystroke))
            {
            case 1:
                selectedEntry = searchScreen.entryAt(searchScreen.position(), true);
                searchScreen.selectedIndex = 0;
                if (selectedEntry instanceof SearchResult)
                    setLocation(Panel.forResult((SearchResult) selectedEntry));
                searchScreen.resetState();
                setState(0);
                return 3;

            case 2:
                return goBack();

            default:
                return 3;
            }

        case 7:
        case 8:
        case 9:
            switch (dialogView.handleKey(keystroke))
            {
            case -4:
                if (state != 8 && state != 7)
                {
                    break;
                }
                setDialogMode(2);
                return 4;

            case -3:
                break;

            default:
                return 4;
            }
            int code;
            if (state != 9)
            {
                if (isLabelCell(dialogList))
                    code = 2;
                else
                if (isTagCell(dialogList))
                    code = 1;
                else
                if (PICK_ON_MAP_ITEM.equals(BaseMenuScreen.getItemText(dialogList)))
                    code = 3;
                else
                if (!CURRENT_POSITION_ITEM.equals(BaseMenuScreen.getItemText(dialogList)))
                    code = 4;
                else
                    code = 0;
            } else
            {
                int selIndex = CharUtil.indexOfItem(dialogList, dialogList.getSelected());
                if (!hasDatePicker())
                {
                    switch (selIndex)
                    {
                    case 3:
                        code = 7;
                        break;

                    case 4:
                        code = 8;
                        break;

                    default:
                        code = 6;
                        break;
                    }
                } else
                {
                    switch (selIndex)
                    {
                    case 3:
                        code = 5;
                        break;

                    default:
                        code = 6;
                        break;
                    }
                }
            }
            if (code <= 4)
            {
                if (isEditing())
                {
                    Logger.log((short) 4, "s", String.valueOf(code));
                } else
                {
                    boolean searching = state == 2 || state == 4 ||
                        state == 6 || state == 8 ||
                        state == 12;
                    if (searching)
                        Logger.log((short) 4, "e", String.valueOf(code));
                }
            }
            switch (code)
            {
            case 0:
                setLocation(Panel.myLocation(session.getCode()));
                setState(0);
                return 3;

            case 1:
                setDialogMode(0);
                return 3;

            case 2:
                setState(state == 7 ? 5 : 6);
                return 3;

            case 3:
                setState(state != 7 ? 2 : 1);
                return 3;

            case 4:
                setLocation(getPoint(getIndexOf(dialogList)));
                break;

            case 5:
                setDialogMode(1);
                return 3;

            case 6:
                int pickerChoice = timeOptions.getSelectedIndex();
                if (pickerChoice != timeOption)
                {
                    useCurrentTime = false;
                    timeOption = pickerChoice;
                }
                break;

            case 7:
                setDialogMode(3);
                return 3;

            case 8:
                setDialogMode(4);
                return 3;

            default:
                return 3;
            }
            setState(0);
            return 3;
        }
        return 4;
    }

    public final void onCommand(CommandSpec action, Object data) {
        if (Focus.OK.equals(action))
        {
            switch (dialogMode)
            {
            case 0:
                break;

            case 1:
                useCurrentTime = false;
                departureTime = datePicker.getDate();
                timeSummary.setText(buildTimeText(false));
                state = 9;
                scroller.setText("");
                return;

            case 2:
                String editText = scroller.getText().trim();
                String oldText = BaseMenuScreen.getItemText(dialogList);
                if (!editText.equals(oldText))
                {
                    Panel oldLoc = Panel.of(oldText, null);
                    history.removeEntry(oldLoc);
                    if (!StringUtil.isEmpty(editText))
                    {
                        addLocation(Panel.of(editText, null));
                    }
                }
                break;

            case 3:
            case 4:
                Date newTime;
                if (dialogMode != 3)
                {
                    newTime = TimeFormat.parseHourMinute(timeInput.getText(), departureTime);
                } else
                {
                    newTime = TimeFormat.parseDate(timeInput.getText(), departureTime);
                }
                if (newTime != null)
                {
                    useCurrentTime = false;
                    departureTime = newTime;
                    Calendar c = Calendar.getInstance();
                    c.setTime(departureTime);
                    dateValue.setText(TimeFormat.formatMonthDay(c));
                    timeValue.setText(TimeFormat.formatTime(c));
                }
                state = 9;
                scroller.setText("");
                return;

            default:
                scroller.setText("");
                return;
            }
            String slocText = scroller.getText().trim();
            if (!StringUtil.isEmpty(slocText))
            {
                setLocation(Panel.of(slocText, null));
            }
            setState(0);
            scroller.setText("");
            return;
        }
        if (Focus.CANCEL.equals(action) || Focus.BACK.equals(action))
            goBack();
    }

    public final void paintPage(CanvasPainter screenGraphics) {
        switch (state)
        {
        case 0:
            super.paintPage(screenGraphics);
            if (statusShown)
            {
                statusView.drawStatus(screenGraphics);
                return;
            }
            break;

        case 1:
        case 2:
            char icon;
            if (!blinking)
            {
                icon = state == 1 ? '\ued1b' : '\ued1a';
            } else
            {
                icon = CharUtil.getCursorChar(mapView);
            }
            fonts.drawIcon(screenGraphics, fonts.getScreenWidth() / 2, fonts.getScreenHeight(false) / 2, icon);
            paintEndpoints(screenGraphics, state == 1, false);
            return;

        case 3:
        case 4:
            paintEndpoints(screenGraphics, state == 3, true);
            return;

        case 5:
        case 6:
            searchScreen.paintPage(screenGraphics);
            break;

        case 7:
        case 8:
        case 9:
            dialogView.paintClipped(screenGraphics, 0, 0);
            return;

        default:
            break;
        }
    }

    private void paintEndpoints(CanvasPainter screenGraphics, boolean isStart, boolean showPopup)
    {
        if (hasFrom() && getFromLocation().point != null &&
                (!isStart || state == 3))
        {
            Point screenPoint = mapView.toScreen(getFromLocation().point);
            LayoutMetrics.getInstance().paintMarker(screenGraphics, 4, screenPoint.x, screenPoint.y, 0);
        }
        if (hasTo() && getToLocation().point != null &&
            (isStart || state == 4))
        {
            Point screenPoint = mapView.toScreen(getToLocation().point);
            LayoutMetrics.getInstance().paintMarker(screenGraphics, 5, screenPoint.x, screenPoint.y, 0);
        }
        if (showPopup) {
            Point screenPoint;
            if (!isStart) screenPoint = mapView.toScreen(getToLocation().point);
            else screenPoint = mapView.toScreen(getFromLocation().point);
            String message = !isStart ? Platform.getString(94) : Platform.getString(404);
            TextRenderer[] styles = {
                    style
            };

            Pane popupItem = LayoutMetrics.getInstance().buildPopup(new String[]{message}, styles, screenPoint.x, screenPoint.y);
            popupItem.paintClipped(screenGraphics, (this.fonts.getScreenWidth() - popupItem.width) / 2, 0);
        }
    }

    public final Route createRequest() {
        if (hasFrom() && hasTo())
        {
            if (travelMode == 2)
            {
                Route route = new ContentEntry(request, (IconCache) fonts.sheet);
                if (!useCurrentTime)
                {
                    route.departureTime = departureTime;
                    route.timeMode = timeOption;
                }
                return route;
            }
            if (travelMode == 4)
            {
                return new ToggleLink(request);
            }
            return new Directions(request);
        }
        throw new IllegalStateException("DirectionsWizard.getRequest() called too early!");
    }

    public final void onDeactivate() {
        super.onDeactivate();
        state = -1;
        selectedEntry = null;
        FileStore records = Platform.getInstance().getFileStore();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutput output = new DataOutputStream(stream);
        try
        {
            output.writeInt(travelMode);
        }
        catch (IOException e)
        {
            records.tryDeleteBlob("tabFlagMemory");
        }
        records.saveBlob(stream.toByteArray(), "tabFlagMemory");
    }

    private void load()
    {
        travelMode = getTabForIndex(0);
        FileStore records = Platform.getInstance().getFileStore();
        DataInput input = Preferences.read(records, "tabFlagMemory");
        if (input != null)
        {
            try
            {
                travelMode = input.readInt();
                return;
            }
            catch (IOException e)
            {
                records.tryDeleteBlob("tabFlagMemory");
            }
        }
    }

    private void setTab(int tab)
    {
        if (travelMode != tab)
        {
            travelMode = tab;
            String logEvt;
            switch (tab) {
                case 2:
                    logEvt = "mt";
                    break;
                case 4:
                    logEvt = "mw";
                    break;
                default:
                    logEvt = "md";
                    break;
            }
            logEvent(logEvt);
            getPicker().setSelectedIndex(getTabIndex(travelMode));
            selected = (ListContainer) getPicker().getSelectedComponent();
            buildButtons();
        }
    }

    public final void setRequestType(Route route)
    {
        int requestType;
        if (!(route instanceof ContentEntry))
        {
            if (route instanceof ToggleLink && MapHost.supportsWalking())
            {
                requestType = 4;
            } else
            {
                requestType = 1;
            }
        } else
        {
            requestType = 2;
        }
        restoreState(route.toRequest(), requestType);
    }

    private void fillLocationMenu(boolean offerMyLocation, ListContainer list) {
        if (session.isEnabled() && offerMyLocation && session.hasFix())
        {
            createCell(list, CURRENT_POSITION_ITEM, false);
        }
        createCell(list, ENTER_LOCATION_TEXT, false);
        createCell(list, PICK_ON_MAP_ITEM, false);
        if (!searchScreen.isEmpty())
        {
            createKeyCell(list);
        }
        historyOffset = list.getChildCount();
        createLabelCell(list);
    }

    public final void show(CanvasPainter newRequest) {
        reset();
        request = newRequest;
        if (session.isEnabled() && session.hasFix() && !hasFrom())
        {
            request.origin = Panel.myLocation(session.getCode());
        }
        activate();
    }

    private void setLocation(Panel location)
    {
        if (!isEditing())
        {
            request.destination = location;
            return;
        }
        request.origin = location;
    }

    public final boolean addLocation(Panel location)
    {
        if (isValidLocation(location))
        {
            return history.addEntry(location);
        }
        return false;
    }

    private boolean hasTab(int modeFlag)
    {
        return (enabledTabs & modeFlag) != 0;
    }

    public static boolean isValidLocation(Panel location)
    {
        return location != null && !location.isEmpty() && !location.isMyLocation();
    }

    private boolean hasTo() {
        return getToLocation() != null;
    }

    private boolean hasFrom() {
        return getFromLocation() != null;
    }

    private boolean hasDatePicker() {
        return datePicker != null;
    }

    private boolean isEditing() {
        return state == 1 ||
               state == 7 ||
               state == 5 ||
               state == 11 ||
               state == 3;
    }

    public final boolean isIdle() {
        return state == -1;
    }

    public final void onActivate() {
        super.onActivate();
        if (state == 5 || state == 6)
        {
            searchScreen.updateState();
        }
    }

    private int goBack()
    {
        switch (state)
        {
        case 0:
            logEvent("b");
            setState(-1);
            return 2;

        case 1:
        case 11:
            state = 7;
            return 3;

        case 2:
        case 12:
            state = 8;
            return 3;

        case 3:
        case 4:
            break;

        case 5:
        case 6:
            searchScreen.resetState();
            state = state == 5 ? 7 : 8;
            return 3;

        case 10:
            state = 9;
            break;

        case 13:
        case 14:
            state = 9;
            return 3;

        default:
            setState(0);
            return 3;
        }
        return 3;
    }

    public final boolean tickTimer(boolean forced)
    {
        switch (state)
        {
        case 0:
            super.tickTimer(forced);
            break;

        case 1:
        case 2:
            if (forced)
            {
                blinking = !blinking;
                return true;
            }
            break;

        case 3:
        case 4:
            if (mapPreviewUntil < System.currentTimeMillis())
            {
                setState(0);
                return true;
            }
            break;

        case 5:
        case 6:
            return searchScreen.tickTimer(forced);

        case 7:
        case 8:
        case 9:
            return updateTime(dialogView);

        default:
            return super.tickTimer(forced);
        }
        return false;
    }

    private int getTabIndex(int mode) {
        switch (mode) {
        case 1:
            if (hasTab(1))
            {
                return driveTabIndex;
            }
            break;

        case 2:
            if (hasTab(2))
            {
                return transitTabIndex;
            }
            break;

        case 4:
            if (hasTab(4))
            {
                return walkTabIndex;
            }
            break;

        default:
            break;
        }
        return 0;
    }

    private int getTabForIndex(int index)
    {
        if (index != transitTabIndex)
        {
            if (index != walkTabIndex)
            {
                return 1;
            }
            return 4;
        }
        return 2;
    }

    public final boolean acceptsPointer() {
        return Platform.isTouchMode() && (state == 1 || state == 2);
    }

    public final CommandSpec getLeftCommand() {
        switch (state) {
        case 3:
        case 4:
            break;

        default:
            if (!Platform.isTouchOnly())
            {
                return Focus.SELECT;
            }
            break;
        }
        return null;
    }

    public final CommandSpec getRightCommand() {
        switch (state) {
        case 0:
            return Focus.CANCEL;
        case 3:
        case 4:
            return null;
        default:
            return Focus.BACK;
        }
    }

    private int getTextEntryState()
    {
        switch (state)
        {
        case 7:
            return 11;

        case 8:
            return 12;

        default:
            return 10;
        }
    }

    public static int getCapabilities() {
        int i = 0;
        if (MapHost.supportsDriving())
        {
            i |= 1;
        }
        if (MapHost.supportsTransit())
        {
            i |= 2;
        }
        if (MapHost.supportsWalking())
        {
            i |= 4;
        }
        return i;
    }

    public static String toDisplayString(Panel location) {
        if (location != null)
        {
            switch (location.type) {
            case 1:
                return DEFAULT_LOCATION_NAME;
            case 2:
                return MAP_POINT_NAME;
            case 3:
            case 5:
                if (!StringUtil.isEmpty(location.name))
                    return location.name;
                else
                if (StringUtil.isEmpty(location.text))
                    return DEFAULT_LOCATION_NAME;
                else
                    return location.text;
            case 4:
                return new StringBuffer()
                    .append(location.name)
                    .append(" ")
                    .append("\u0001\ued1f")
                        .toString();
            default:
                return location.text;
            }
        }
        else
            return "";
    }

    public final void activate() {
        MapHost.getInstance().resetView();
        super.activate();
        initScroller();
        setState(0);
        destinationSet = hasTo();
    }

    private void reset() {
        driveTabIndex = -1;
        transitTabIndex = -1;
        walkTabIndex = -1;
        load();
        request = new CanvasPainter(false, false);
        state = -1;
        timeOption = 0;
        departureTime = new Date();
        useCurrentTime = true;
        dialogMode = 0;
    }

    public DirectionsWizard(NavigationController nav, AppState appState, SessionCore session, Config config, MenuScreen menu, AppState statusSink, OptionMenu optionMenu, int flags)
    {
        this(nav, config, ENTER_LOCATION_TEXT, ENTER_LOCATION_HELP, OPTION_TEXT, ROUTE_TEXT, "locationMemory", optionMenu);
        statusShown = false;
        useCurrentTime = true;
        state = -1;
        mapView = appState;
        this.session = session;
        searchScreen = menu;
        statusView = statusSink;
        enabledTabs = flags;
        blinking = false;
        timeOptions = new Controller(false);
        Platform platform = Platform.getInstance();
        FontFactory fontProvider = platform.getFontFactory();
        datePicker = platform.createDatePicker(this, DATE_PICKER_TITLE, Focus.OK, Focus.CANCEL);
        timeInput = Platform.getInstance().createController(this, "", Focus.OK, Focus.CANCEL);
        timeInput.setInputFlags(2);
        reset();
        createMenu();
    }

    public DirectionsWizard(NavigationController nav, Config config,
            String title, String helpText, String optionText,
            String routeText, String historyKey, OptionMenu menu) {
        super(nav, config, title, helpText, optionText,
                routeText, menu);
        history = RecentObjectList.forName(historyKey);
    }

    private GridLayout createLabeledRow(ListContainer container, String label, int labelX, TextRenderer labelFont, int labelColor, String value, int valueX, TextRenderer valueFont, int valueColor)
    {
        return createRow(container, label, labelX, labelFont, labelColor, createText(container, value, valueX, valueFont, valueColor));
    }

    private GridLayout createRow(ListContainer container, String label, int labelX, TextRenderer labelFont, int labelColor, WrappedTextItem value)
    {
        GridLayout row = GridLayout.create(1);
        row.addChild(createText(container, label, labelX, labelFont, labelColor));
        row.addChild(value);
        return row;
    }

    private FocusableBox addFocusBox(ListContainer container, Item content) {
        FocusableBox box = new FocusableBox(0, 0, BaseMenuScreen.getWidthOf(container), content);
        container.appendChild(box);
        return box;
    }

    private WrappedTextItem createText(ListContainer container, String text, int x, TextRenderer textFont, int color) {
        WrappedTextItem item = new WrappedTextItem(x, 0, BaseMenuScreen.getWidthOf(container) - x - 8, textFont, text);
        item.color = color;
        return item;
    }

    public final void restoreState(CanvasPainter newRequest, int mode)
    {
        travelMode = mode;
        request = newRequest;
        activate();
    }

    public final void setRouteRequest(MessageBuffer message)
    {
        CanvasPainter routeRequest = new CanvasPainter(false, false);
        routeRequest.payload = message;
        show(routeRequest);
    }

    public final boolean isRowVisible(int row)
    {
        return history.get(history.indexFromEnd(row)).isEditable();
    }

    public final Panel getPoint(int index)
    {
        return history.get(history.indexFromEnd(index));
    }

    private String buildTimeText(boolean shortForm)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(departureTime);
        if (!shortForm)
            return StringUtil.format(DATE_TIME_FORMAT, TimeFormat.formatMonthDay(calendar), TimeFormat.formatTime(calendar));
        return TimeFormat.formatTime(calendar);
    }

    public final int getIndexOf(ListContainer list)
    {
        // index within the history entries that follow the fixed menu items
        int index = list.indexOfChild(list.getSelected()) - historyOffset - 1;
        if (index < 0)
            return -1;
        return index;
    }

    private static void logEvent(String event)
    {
        Logger.log((short) 4, "q", event);
    }

    public final void onLayout()
    {
        createMenu();
        buildButtons();
    }
}

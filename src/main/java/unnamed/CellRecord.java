package unnamed;

import com.google.googlenav.VservManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class CellRecord implements TextRenderer, KeyHandler,
        ViewCallbacks, Runnable, Persistable, CommandListener, ResourceWriter,
        Measurable, Persistable2, ListEntry, TileGrid {
    /**
     * Platform file store used by the preference table, the options block, the remote strings and
     * the LAST_VERSION check; only some constructors set it, so those methods need an instance
     * built by one of them.
     */
    private FileStore fileStore;
    /**
     * Wrapped renderer that the measuring and drawing methods delegate to; only the font-wrapping
     * constructor sets it.
     */
    private TextRenderer font;
    /**
     * Monitor on which loadRemoteStrings waits and write notifies; only the constructor taking a
     * server address, a version key and a flag creates it, so only such instances can fetch remote
     * strings.
     */
    private Object waitLock;
    /** Set by write, so loadRemoteStrings stops waiting on a failed fetch too. */
    private boolean replied;
    private MIDlet midlet;
    /**
     * Target of readFrom for HTML, CSS and image entries; stays null for a plain remote-strings
     * request, so readFrom then only feeds the writer.
     */
    private HtmlPage page;
    /**
     * Receives the directions and searches that run builds from a launch URL.
     */
    private NavigationController controller;
    /**
     * Told of every URL passed to setServerUrl, and switches the map view or opens the URL for
     * run; it must be set before setServerUrl is called.
     */
    private SettingsStore navigator;
    /**
     * Route whose points, kind, selection and destination the overlay and step methods read.
     */
    private Route source;
    /**
     * Holds nine ActionTarget slots for hotkeys, or up to 100 CacheStamps with the most recently
     * used last for the cell tower list, depending on the constructor that built the instance.
     */
    public Vector hotkeys;
    /**
     * Lazily built by getInstance with the option entries for the current locale.
     */
    private static CellRecord instance;
    private static CellRecord currentInstance;
    /**
     * Last record made by create; getDefaultLatLon makes a new one on each call.
     */
    private static CellRecord lastCreated;
    /**
     * 0 to 3, set by assignExperimentGroup and kept in the EXP_GROUP preference.
     */
    private static int experimentGroup;
    /**
     * Usage counters shared through loadStats and saveStats.
     */
    private static CellRecord cachedStats;
    /**
     * Instance waiting in loadRemoteStrings; readFrom and noReply hand it the first entry's bytes,
     * or null.
     */
    private ResourceWriter writer;
    /**
     * Strings of the chosen locale from /strings.dat, in the order of the resource's string ids.
     */
    private String[] stringTable;
    /**
     * Display steps built from the legs; removeStep and expandStep replace the array with a
     * shorter or longer copy.
     */
    private MapLayer[] routeSteps;
    /**
     * Every decoded point of the route line in order; step legs and steps refer to it by point
     * index.
     */
    public Bytes[] routePoints;
    /**
     * Message holding a step leg, an options block or a resource request, depending on the role.
     */
    public MessageBuffer protoData;
    public String[] icons;
    public String serverAddress;
    /**
     * Used per role as a start-point mode (1 to 5), an attachment type, the measured top offset of
     * a font, the third stats counter, an option value or a route field.
     */
    public int zoomLevel;
    /**
     * Set when the options must be fetched again or the version check finds an old install; on a
     * route, whether field 2 was present.
     */
    public boolean needsRefresh;
    /**
     * One entry per field 10 message, plus a final leg built for the destination.
     */
    public CellRecord[] stepLegs;
    /**
     * Image of an icon strip or of the cobranding logo, loaded on first use when not given.
     */
    public Image2 bitmapHandle;
    public IconCache hotkeyIcons;
    /**
     * Used per role as the image path of an icon strip, the remote strings path, the chosen string
     * table key, the last run version, or a resource identifier.
     */
    public String versionKey;
    /**
     * Used per role as a stats counter, the offset that toLocal adds, a resource request sequence,
     * or the value of route field 2.
     */
    public int openCount;
    public Bytes startPoint;
    /**
     * Used per role as a stats counter, a height offset for the font, the launch kind set once by
     * setMissed, or the value of route field 1.
     */
    public int missedCount;
    /**
     * True when the launch URL lacks "/gmm/x", so run opens it instead of parsing its query; on a
     * route, whether field 1 was present.
     */
    public boolean isRemoteUrl;
    /**
     * Maps String keys to byte arrays for stored preferences, Integer option ids to option
     * entries, or icon names to their values, by role.
     */
    public Hashtable preferences;
    /**
     * Used as the fourth stats counter or as the measured ink height of a font.
     */
    public int visitCount;
    /**
     * Raw remote strings table, loaded from storage or filled in by write after a fetch.
     */
    public byte[] remoteBlock;
    /**
     * Means, by role, unsaved preference changes, a finished version check, a route decoded
     * without error, or a changed launch URL.
     */
    public boolean dirty;
    /**
     * End point of each step leg; the last entry is the route's end point.
     */
    public Bytes[] legEnds;
    public Bytes endPoint;
    /**
     * When present, writeProto writes it together with protoData.
     */
    public MessageBuffer routeOptions;
    /** How the map overlay draws this route: type 1 a walk, in color (ARGB). */
    public int type;
    public int color;
    /**
     * Settings handed to VservManager by the first commandAction call.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * Set by the first commandAction call, so a later command does not start the end screen again
     * in the same run.
     */
    static boolean isEndInstanceRunning;
    
    /**
     * Reads the icon id from the leg held by the display step at that index.
     */
    public long getStepIconId(int index) {
        return routeSteps[index].cell.getIconId();
    }
    
    public static int getExperimentGroup() {
        return experimentGroup;
    }
    
    public static CellRecord getCurrentInstance() {
        return currentInstance;
    }
    
    public Bytes[][] getGrid() {
        return null;
    }
    
    /**
     * An empty table here keeps loadPreferences from reading the stored record, since that method
     * only loads while the table is null.
     */
    public synchronized void initPreferences() {
        preferences = new Hashtable();
    }
    
    public CellRecord(Image2 image, char character) {
        this(image, String.valueOf(character));
    }
    
    /**
     * Holds one route leg in a fresh step message; the flags only pick this overload.
     */
    public CellRecord(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g) {
        protoData = new MessageBuffer(MessageSchema.STEP);
    }
    
    /**
     * Starts an empty cell tower list that loadCellTowers fills.
     */
    private CellRecord(boolean a, boolean b, boolean c, boolean d, boolean e) {
        hotkeys = new Vector();
    }
    
    /**
     * Starts an empty hotkey list; the IconCache constructor adds the nine slots.
     */
    public CellRecord(boolean a, boolean b) {
        hotkeys = new Vector();
    }
    
    /**
     * Builds the request for the remote strings at the given path by delegating to the page
     * constructor with no page and sequence -1, so readFrom only passes the first entry to the
     * writer.
     */
    public CellRecord(String versionKey, ResourceWriter writer) {
        this(null, versionKey, -1);
        this.writer = writer;
    }
    
    public int substringWidth(String text, int start, int end) {
        return font.substringWidth(text, start, end);
    }
    
    /**
     * The slot must hold a hotkey, since the loaded action is used without a null check; only that
     * slot's own record is rewritten, not the mask.
     */
    public boolean setHotkeyText(String text, int slot) {
        ActionTarget action = getHotkey(slot);
        action.setText(text);
        return saveHotkey(slot, action);
    }
    
    /**
     * The record returned holds the string table of the normalized locale, chosen as the
     * locale-only constructor describes.
     */
    public static CellRecord create(String locale) {
        lastCreated = new CellRecord(locale, false);
        return lastCreated;
    }
    
    public final Tile createView(TileKey key) {
        return null;
    }
    
    public static boolean isAvailable() {
        return true;
    }
    
    public static boolean hasFeature() {
        return true;
    }
    
    /**
     * Takes the remainder of the client id and its absolute value, so a negative id still lands in
     * range; for example -7 modulo 4 gives -3, so the group is 3.
     */
    private static int pickGroup(int modulo) {
        return (int) Math.abs(AppState.getInstance().clientId % modulo);
    }
    
    /**
     * The flag is set before the request is queued, so ensureLoaded and checkOptionIds do not
     * queue a second one while it is pending.
     */
    private void markNeedsRefresh() {
        needsRefresh = true;
        AppState.getInstance().enqueue(new Item(false));
    }
    
    /**
     * Drops the cached image; getBitmap or getBitmapHandle load it again on next use.
     */
    public void trimHistory() {
        bitmapHandle = null;
    }
    
    public void clearNeedsRefresh() {
        needsRefresh = false;
    }
    
    /**
     * Also opens the platform file store, which the preference methods need.
     */
    public CellRecord(boolean a, boolean b, boolean c) {
        this(false);
        fileStore = Platform.getInstance().getFileStore();
    }
    
    /**
     * Shows the same modal alert whether or not the error is fatal.
     */
    public void showError(int code, boolean fatal) {
        showErrorAlert(code);
    }
    
    /**
     * Every event helper below logs under the same event code with a one-letter category.
     */
    private static void logEvent(String category, String data) {
        Logger.log((short) 57, category, data);
    }
    
    /**
     * Start point given by free text, with mode 0.
     */
    public CellRecord(String text) {
        this(text, 0, 0, 0);
    }
    
    /**
     * Start point at fixed coordinates, with mode 1.
     */
    public CellRecord(int latitude, int longitude) {
        this(null, latitude, longitude, 1);
    }
    
    /**
     * The title and body come from the dialog strings for the code; the alert stays until
     * dismissed and its only command leads to commandAction on this instance.
     */
    public void showErrorAlert(int code) {
        Object[] dialogText = CanvasPainter.getDialogStrings(code, false);
        Alert alert = new Alert((String) dialogText[0], (String) dialogText[1], null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(new Command(Platform.getString(0), Command.EXIT, 0));
        alert.setCommandListener(this);
        // midlet must have been set by the MIDlet constructor for the alert to reach the screen.
        Display.getDisplay(midlet).setCurrent(alert);
    }
    
    public final void setEnabled(boolean b) {}
    
    public void attach(Persistable p) {}
    
    public final void load() {}
    
    public final void finish() {}
    
    public final void reset() {}
    
    public static void logPing() {
        logEvent("p", "");
    }
    
    public static void logDismiss() {
        logEvent("d", "");
    }
    
    public static void logNew() {
        logAction("n", 0);
    }
    
    public static void logRefresh() {
        logAction("r", 0);
    }
    
    public static void logCommand(int commandId) {
        logAction("s", commandId);
    }
    
    /**
     * Stores the level on the given record and passes it back for use in an expression.
     */
    public static int setZoom(CellRecord record, int level) {
        record.zoomLevel = level;
        return level;
    }
    
    public String getIcon(int index) {
        return icons[index];
    }
    
    public CellRecord getStepLeg(int index) {
        return stepLegs[index];
    }
    
    public MapLayer getRouteStep(int index) {
        return routeSteps[index];
    }
    
    public String getStringAt(int index) {
        return stringTable[index];
    }
    
    /**
     * Loads the stored table on first use and returns the stored array itself, or null when the
     * key is absent.
     */
    public synchronized byte[] getPreference(String key) {
        loadPreferences();
        return (byte[]) preferences.get(key);
    }
    
    /**
     * Shifts y through toLocal so text lines up with the measured ink offsets.
     */
    public void drawText(CanvasPainter g, String text, int x, int y) {
        font.drawText(g, text, x, toLocal(y));
    }
    
    public void drawSubstring(CanvasPainter g, String text, int x, int y, int start, int end) {
        font.drawSubstring(g, text, x, y, start, toLocal(end));
    }
    
    /**
     * Writes the step message as an int length followed by its encoded bytes; an IOException
     * leaves through rethrow unchanged.
     */
    public void writeTo(DataOutput output) {
        try {
            byte[] data = protoData.toByteArray();
            output.writeInt(data.length);
            output.write(data);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    public void setTextColor(int color) {
        font.setTextColor(color);
    }
    
    public int measureWidth(String text) {
        return font.measureWidth(text);
    }
    
    public int charWidth(char c) {
        return font.charWidth(c);
    }
    
    /**
     * Field 6 is the same place name that getPlaceName reads.
     */
    public void setPlaceName(String value) {
        protoData.setString(6, value);
    }
    
    public void incrementOpenCount() {
        openCount++;
    }
    
    public void incrementMissed() {
        missedCount++;
    }
    
    /**
     * Adds to the fourth stats counter that saveStats writes.
     */
    public void addUsage(int bytes) {
        visitCount += bytes;
    }
    
    /**
     * Adds to the third stats counter that saveStats writes.
     */
    public void addServerChanges(int changes) {
        zoomLevel += changes;
    }
    
    public void setPointIndex(int value) {
        protoData.setInt(5, value);
    }
    
    /**
     * Runs the version check once, which may set the refresh flag, and then reports that flag.
     */
    public synchronized boolean isDirty() {
        checkVersionUpgrade();
        return needsRefresh;
    }
    
    public int getDefaultColor() {
        return -16777216;
    }
    
    public int getKind() {
        return 39;
    }
    
    public int getNoIndex() {
        return -1;
    }
    
    public final int getPosition() {
        return 0;
    }
    
    public boolean isSticky() {
        return false;
    }
    
    public boolean isCompact() {
        return false;
    }
    
    public boolean isVisible() {
        return true;
    }
    
    public boolean isEnabled() {
        return true;
    }
    
    public static boolean isJapanese() {
        return "ja".equals(Platform.getLocale());
    }
    
    /**
     * One options block per locale, for example "OptionDefinitionBlock_de".
     */
    private static String optionsKey() {
        return new StringBuffer().append("OptionDefinitionBlock_").append(Platform.getLocale()).toString();
    }
    
    /**
     * The remote strings path is the platform locale followed by a fixed file name, and it becomes
     * versionKey, while the given locale becomes serverAddress.
     */
    public CellRecord(MIDlet host, String locale) {
        this(locale, new StringBuffer().append(Platform.getLocale()).append("/strings_remote_3564353165.dat").toString(), false);
        midlet = host;
    }
    
    /**
     * Icon strip loaded from an image path, with one character per equal-width cell.
     */
    public CellRecord(String imagePath, String characters) {
        this(imagePath, null, characters);
    }
    
    /**
     * Icon strip from an image already loaded, with one character per equal-width cell.
     */
    public CellRecord(Image2 image, String characters) {
        this(null, image, characters);
    }
    
    /**
     * Runs for any command on a display whose listener is this instance, such as the exit command
     * of showErrorAlert, and shows the end screen through VservManager at most once per run.
     */
    public void commandAction(Command c, Displayable d) {
        vservMidlet = midlet;
        if (isEndInstanceRunning) {
            return;
        }
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        VservManager vservManager = new VservManager(vservMidlet, configHashTable);
        vservManager.showAtEnd();
    }
    
    /**
     * All points of the route line, read from the source route on each call.
     */
    public Bytes[] getLinePoints() {
        return source.getAllPoints();
    }
    
    /**
     * The step points of the route, read from the source route on each call.
     */
    public Bytes[] getStopPoints() {
        return source.getCurrentSegments();
    }
    
    /** The number of step points of the route overlay. */
    public int size() {
        return getStopPoints().length;
    }
    
    /** The number of points of the route overlay's line. */
    public int getPointCount() {
        return getLinePoints().length;
    }
    
    /**
     * The source route's unique id identifies this overlay.
     */
    public int getOffset() {
        return source.getUniqueId();
    }
    
    public int getHotkeyCount() {
        return hotkeys.size();
    }
    
    public int getRouteStepCount() {
        return routeSteps.length;
    }
    
    public int getStepLegCount() {
        return stepLegs.length;
    }
    
    /**
     * Moves the wrapped font's baseline by the same offsets as drawText; with a baseline of 12, a
     * top offset of -3 and an offset of 2, the result is 17.
     */
    public int getBaseline() {
        return toLocal(font.getBaseline());
    }
    
    /**
     * Line height is the two given offsets plus the measured ink height.
     */
    public int getLineHeight() {
        return openCount + missedCount + visitCount;
    }
    
    /**
     * Subtracts the measured top offset and adds the given offset; y 20 with a top offset of 4 and
     * an offset of 1 gives 17.
     */
    private int toLocal(int externalCoord) {
        return externalCoord - zoomLevel + openCount;
    }
    
    public ActionTarget getHotkeyAt(int index) {
        return (ActionTarget) hotkeys.elementAt(index);
    }
    
    /**
     * Searches from the newest end, and a hit is moved to the end so the least recently used stamp
     * stays at index 0 for addStamp to evict.
     */
    public synchronized CacheStamp findStamp(int x, int y) {
        for (int i = hotkeys.size() - 1; i >= 0; --i) {
            CacheStamp stamp = (CacheStamp) hotkeys.elementAt(i);
            if (stamp.x == x && stamp.y == y) {
                hotkeys.removeElementAt(i);
                hotkeys.addElement(stamp);
                return stamp;
            }
        }
        return null;
    }
    
    /**
     * Sets bit i for each filled slot among the first nine; slots 0 and 2 filled give mask 5,
     * which the HOTKEYS record stores.
     */
    private short buildHotkeyMask() {
        int i = 0;
        short mask = 0;
        for (short bit = 1; i < 9; ++i, bit <<= 1) {
            if (hotkeys.elementAt(i) != null) {
                mask |= bit;
            }
        }
        return mask;
    }
    
    /**
     * Always stores the new state, even -1; the result is true only for a real state that differs,
     * so 5 to 7 gives true while 5 to -1 gives false and leaves -1.
     */
    public final boolean hasState(int state) {
        boolean changed = state != -1 && state != zoomLevel;
        zoomLevel = state;
        return changed;
    }
    
    /**
     * The first stop gets one fixed color, the last another and every other stop a third; index 0
     * is tested first, so a single stop takes the first color.
     */
    public int colorAt(int x) {
        if (x == 0) {
            return -16711936;
        } else if (x == getStopPoints().length - 1) {
            return -65536;
        }
        return -16384;
    }
    
    /**
     * Builds a fresh action of the same kind from the route's cache and copies its text; an action
     * of any other kind is returned itself after its text is set again.
     */
    private static ActionTarget copyAction(ActionTarget action) {
        String text = action.getText();
        if (!(action instanceof Directions)) {
            if (!(action instanceof ContentEntry)) {
                if (action instanceof ToggleLink) {
                    action = new ToggleLink(((Route) action).cache);
                }
            } else {
                action = new ContentEntry(((Route) action).cache);
            }
        } else {
            action = new Directions(((Route) action).cache);
        }
        action.setText(text);
        return action;
    }
    
    /**
     * A null panel, or one with no point, name or address, gives an empty location message.
     */
    public static MessageBuffer panelToProto(Panel panel) {
        MessageBuffer proto = new MessageBuffer(MessageSchema.LOCATION);
        if (panel != null) {
            if (panel.point != null) {
                MessageBuffer point = pointToProto(panel.point);
                proto.setMessage(2, point);
            }
            if (!StringUtil.isEmpty(panel.name)) {
                proto.setString(1, panel.name);
            }
            if (!StringUtil.isEmpty(panel.address)) {
                proto.setString(3, panel.address);
            }
        }
        return proto;
    }
    
    /**
     * Field 4 is written only for a positive offset, so 0 and negative offsets leave it absent.
     */
    public static MessageBuffer buildPointEntry(Bytes position, int index, int scale, int offset) {
        MessageBuffer point = new MessageBuffer(MessageSchema.POINT_ENTRY);
        MessageBuffer coords = toPoint(position);
        point.setMessage(1, coords);
        point.setInt(2, index);
        point.setInt(3, scale);
        if (offset > 0) {
            point.setInt(4, offset);
        }
        return point;
    }
    
    /**
     * Writes kind 5 with the point in field 14, the form that pointFromOptional reads back as a
     * pair.
     */
    public static MessageBuffer pointToProto(Bytes position) {
        MessageBuffer snapshot = new MessageBuffer(MessageSchema.POSITION);
        snapshot.setInt(1, 5);
        MessageBuffer spot = new MessageBuffer(MessageSchema.LAT_LNG);
        spot.setInt(1, position.latitude);
        spot.setInt(2, position.longitude);
        snapshot.setMessage(14, spot);
        return snapshot;
    }
    
    /**
     * Bare message with latitude in field 1 and longitude in field 2.
     */
    public static MessageBuffer toPoint(Bytes position) {
        MessageBuffer point = new MessageBuffer(null);
        point.setInt(1, position.latitude);
        point.setInt(2, position.longitude);
        return point;
    }
    
    /**
     * Stores pixel coordinates at level 22 with the level itself in field 3, the triple that
     * readPointTriple reads back.
     */
    public static MessageBuffer toScaledProto(Bytes position) {
        MessageBuffer scaled = new MessageBuffer(null);
        Element scale = Element.forLevel(22);
        scaled.setInt(1, position.toPixelX(scale));
        scaled.setInt(2, position.toPixelY(scale));
        scaled.setInt(3, scale.zoomLevel);
        return scaled;
    }
    
    /**
     * Reads two ints and a scale byte in that order; an IOException leaves through rethrow
     * unchanged.
     */
    public static Bytes readPoint(DataInput input) {
        try {
            int x = input.readInt();
            int y = input.readInt();
            byte scale = input.readByte();
            return Bytes.create(x, y, scale);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    public static Bytes readPointTriple(MessageBuffer proto) {
        int x = proto.getInt(1);
        int y = proto.getInt(2);
        int scale = proto.getInt(3);
        return Bytes.create(x, y, scale);
    }
    
    public static Bytes readPointPair(MessageBuffer proto) {
        int x = proto.getInt(1);
        int y = proto.getInt(2);
        return new Bytes(x, y);
    }
    
    /**
     * Field 3 holds optional raw data; without it the record keeps null.
     */
    public static CellRecord fromAttachmentProto(MessageBuffer proto) {
        String url = proto.getString(1);
        int type = proto.getInt(2);
        if (proto.hasField(3)) {
            byte[] data = proto.getBytes(3);
            return new CellRecord(url, type, data);
        }
        return new CellRecord(url, type, null);
    }
    
    /**
     * Fields 14 and 15 are parallel lists, so the name and value at the same position become one
     * table entry, and the names keep their order for toProto.
     */
    public static CellRecord fromProtoWithStrings(MessageBuffer proto) {
        String versionKey = proto.getString(13);
        String key = proto.getString(16);
        int count = proto.getCount(14);
        Hashtable prefs = new Hashtable();
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            String name = proto.getStringAt(14, i);
            names[i] = name;
            String value = proto.getStringAt(15, i);
            prefs.put(name, value);
        }
        return new CellRecord(versionKey, key, prefs, names);
    }
    
    /**
     * Field 1 gives the kind: 1 reads a pair from field 2, 4 a triple from field 13, 5 a pair from
     * field 14; a null message or any other kind gives null.
     */
    public static Bytes pointFromOptional(MessageBuffer point) {
        if (point != null) {
            switch (SearchResult.readInt(point, 1)) {
                case 1:
                    return readPointPair(point.getMessage(2));
                case 4:
                    return readPointTriple(point.getMessage(13));
                case 5:
                    return readPointPair(point.getMessage(14));
            }
        }
        return null;
    }
    
    /**
     * A DefaultZoom property wins; one that is not a number is logged and the locale default used,
     * level 3 for en and fr_CA and level 5 otherwise.
     */
    public static Element defaultZoom() {
        String spec = Platform.getInstance().getProperty("DefaultZoom");
        if (spec != null) {
            try {
                return Element.forLevel(Integer.parseInt(spec));
            } catch (NumberFormatException e) {
                Logger.logError("GN", e);
            }
        }
        String locale = Platform.getLocale();
        if (locale.equals("en") || locale.equals("fr_CA")) {
            return Element.forLevel(3);
        }
        return Element.forLevel(5);
    }
    
    /**
     * A DefaultLatLon property of two integers separated by one comma wins; a wrong count of parts
     * or a bad number falls back to the locale tables below.
     */
    public static Bytes getDefaultLatLon() {
        String spec = Platform.getInstance().getProperty("DefaultLatLon");
        if (spec != null) {
            String[] parts = StringUtil.split(spec, ',');
            if (parts.length == 2) {
                try {
                    int lat = Integer.parseInt(parts[0]);
                    int lon = Integer.parseInt(parts[1]);
                    return new Bytes(lat,lon);
                } catch (NumberFormatException e) {
                    Logger.logError("GN", e);
                }
            }
        }
        String locale = Platform.getLocale();
        // Region checks use the normalized locale of a new record, which may come from the system
        // locale, while language checks use the platform locale.
        CellRecord defaultRecord = create(locale);
        String version = defaultRecord.serverAddress;
        if (version.equals("en_GB")) {
            return new Bytes(51500208, -126729);
        }
        if (version.equals("en_AU")) {
            return new Bytes(-26037042, 137197266);
        }
        if (version.equals("en_NZ")) {
            return new Bytes(-41286480, 174776217);
        }
        if (version.equals("de_AT")) {
            return new Bytes(48209206, 16372778);
        }
        if (version.equals("de_LI")) {
            return new Bytes(47141076, 9521482);
        }
        // A suffix test matches every language of that region, such as fr_CA and en_CA.
        if (version.endsWith("CA")) {
            return new Bytes(49875832, -97150726);
        }
        if (version.endsWith("BE")) {
            return new Bytes(50854509, 4376678);
        }
        if (version.endsWith("CH")) {
            return new Bytes(46948020, 7448206);
        }
        if (locale.equals("ar")) {
            return new Bytes(26820553, 30802498);
        }
        if (locale.equals("bg")) {
            return new Bytes(42733883, 25485830);
        }
        if (locale.equals("ca")) {
            return new Bytes(40463667, -3749220);
        }
        if (locale.equals("cs")) {
            return new Bytes(50087811, 14420460);
        }
        if (locale.equals("da")) {
            return new Bytes(55679423, 12577114);
        }
        if (locale.equals("de")) {
            return new Bytes(52372026, 9735672);
        }
        if (locale.equals("el")) {
            return new Bytes(39074208, 21824312);
        }
        if (locale.equals("es")) {
            return new Bytes(40420006, -3709924);
        }
        if (locale.equals("fi")) {
            return new Bytes(60169653, 24939480);
        }
        if (locale.equals("fil") || locale.equals("tl")) {
            return new Bytes(12879721, 121774017);
        }
        if (locale.equals("fr")) {
            return new Bytes(48859972, 2340260);
        }
        if (locale.equals("he")) {
            return new Bytes(31046051, 34851612);
        }
        if (locale.equals("hi")) {
            return new Bytes(20593684, 78962880);
        }
        if (locale.equals("hu")) {
            return new Bytes(47162494, 19503304);
        }
        if (locale.equals("id")) {
            return new Bytes(-789275, 113921327);
        }
        if (locale.equals("it")) {
            return new Bytes(41889998, 12500162);
        }
        if (locale.equals("ja")) {
            return new Bytes(35670267, 139769955);
        }
        if (locale.equals("ko")) {
            return new Bytes(37560908, 126987705);
        }
        if (locale.equals("lt")) {
            return new Bytes(55169438, 23881275);
        }
        if (locale.equals("lv")) {
            return new Bytes(55879635, 24603189);
        }
        if (locale.equals("nl")) {
            return new Bytes(51589256, 4774396);
        }
        if (locale.equals("no")) {
            return new Bytes(59910761, 10749092);
        }
        if (locale.equals("pl")) {
            return new Bytes(52235474, 21004057);
        }
        if (version.equals("pt_BR")) {
            return new Bytes(-22863878, -43244097);
        }
        if (version.equals("pt_PT")) {
            return new Bytes(38707163, -9135517);
        }
        if (locale.equals("ro")) {
            return new Bytes(45943161, 24966760);
        }
        if (locale.equals("ru")) {
            return new Bytes(55750449, 37621136);
        }
        if (locale.equals("sk")) {
            return new Bytes(48669026, 19699024);
        }
        if (locale.equals("sl")) {
            return new Bytes(46151241, 14995463);
        }
        if (locale.equals("sr")) {
            return new Bytes(44016521, 21005859);
        }
        if (locale.equals("sv")) {
            return new Bytes(59330650, 18067360);
        }
        if (locale.equals("th")) {
            return new Bytes(15870032, 100992541);
        }
        if (locale.equals("tr")) {
            return new Bytes(41034435, 28977556);
        }
        if (locale.equals("uk")) {
            return new Bytes(48379433, 31165580);
        }
        if (locale.equals("vi")) {
            return new Bytes(14058324, 108277199);
        }
        if (version.equals("zh_CN")) {
            return new Bytes(39937795, 116387224);
        }
        if (version.equals("zh_TW")) {
            return new Bytes(25022112, 121478019);
        }
        // Point used when no check above matches.
        return new Bytes(36149777, -95993398);
    }
    
    /**
     * Logs 1 for true and 0 for false.
     */
    public static void logFlag(boolean enabled) {
        String value = "0";
        if (enabled) {
            value = "1";
        }
        logEvent("f", value);
    }
    
    /**
     * With the control group excluded the computed group is 1 to 3, otherwise 0 to 3; it is passed
     * as the fallback when reading EXP_GROUP and the value read is written back.
     */
    public static void assignExperimentGroup() {
        int preferredGroup = 0;
        if (Platform.excludesControlGroup()) {
            preferredGroup = pickGroup(3) + 1;
        } else {
            preferredGroup = pickGroup(4);
        }
        experimentGroup = Preferences.getInt("EXP_GROUP", preferredGroup);
        Preferences.putInt("EXP_GROUP", experimentGroup);
    }
    
    /**
     * Starts the cobranding image load early on a carrier device.
     */
    public void prefetchBitmapIfNeeded() {
        if (isCarrierDevice() && getBitmap() == null) {
            getBitmap();
        }
    }
    
    /**
     * Queues an options request only when no options are held and none is pending.
     */
    public void ensureLoaded() {
        if (protoData == null && !needsRefresh) {
            markNeedsRefresh();
        }
    }
    
    /**
     * Always reads field 3; only when updating are the refresh flag and the count taken from field
     * 2.
     */
    public static void loadOptionsInto(CellRecord instance, MessageBuffer optionsWrapper, boolean updating) {
        instance.zoomLevel = SearchResult.readInt(optionsWrapper, 3);
        if (updating) {
            instance.needsRefresh = optionsWrapper.hasField(2);
            instance.openCount = SearchResult.readInt(optionsWrapper, 2);
        }
    }
    
    /**
     * Levels above 11 give 5 and the rest give 4.
     */
    public int indexOf(Element element) {
        return element.zoomLevel > 11 ? 5 : 4;
    }
    
    /**
     * Keeps only the first code given, so a later URL does not change it.
     */
    private void setMissed(int code) {
        if (missedCount == 0) {
            missedCount = code;
        }
    }
    
    /**
     * Only modes 2, 3 and 4 may be built this way; the check runs after the fields are set, so any
     * other mode throws.
     */
    public CellRecord(int mode) {
        this(null, 0, 0, mode);
        if (mode != 2 && mode != 4 && mode != 3) {
            throw new IllegalArgumentException(new StringBuffer().append("Invalid source: ").append(mode).toString());
        }
    }
    
    /**
     * Formatted as count,average,longest.
     */
    private static String formatSnapshot(TileSnapshot snapshot) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        int count = snapshot.getCount();
        buffer.append(count);
        buffer.append(",");
        int average = snapshot.getAverage();
        buffer.append(average);
        buffer.append(",");
        int longest = snapshot.longest;
        buffer.append(longest);
        return buffer.toString();
    }
    
    public String getCobrandingAltText() {
        return Platform.getInstance().getProperty("CobrandingAltText");
    }
    
    public String getLocationProviderAddress() {
        return Platform.getInstance().getProperty("LocationProviderAddress");
    }
    
    public String getCobrandingImage() {
        return Platform.getInstance().getProperty("CobrandingImage");
    }
    
    /**
     * Step legs keep their data in protoData: field 1 leg type, 2 instruction, 3 distance, 4
     * duration, 5 point index, 6 place name, 7 end stop, 8 departure, 9 arrival, 10 agency index,
     * 11 description, 12 icon id, 13 line name, 15 a long value and 16 panorama id.
     */
    public String getInstruction() {
        return SearchResult.readString(protoData, 2);
    }
    
    public boolean hasDuration() {
        return protoData.hasField(4);
    }
    
    public int getLegType() {
        return SearchResult.readInt(protoData, 1);
    }
    
    public int getDuration() {
        return SearchResult.readInt(protoData, 4);
    }
    
    public int getDistance() {
        return SearchResult.readInt(protoData, 3);
    }
    
    public int getPointIndex() {
        return SearchResult.readInt(protoData, 5);
    }
    
    /**
     * The cast keeps only the low 32 bits of the long value.
     */
    public int getLongOrNegative() {
        long value = SearchResult.readLongOrNegative(protoData, 15);
        return (int) value;
    }
    
    public long getIconId() {
        return SearchResult.readLong(protoData, 12);
    }
    
    public MessageBuffer getDepartureTime() {
        return protoData.getMessage(8);
    }
    
    public MessageBuffer getArrivalTime() {
        return protoData.getMessage(9);
    }
    
    public String getDescription() {
        return SearchResult.readString(protoData, 11);
    }
    
    public String getPlaceName() {
        return SearchResult.readString(protoData, 6);
    }
    
    public String getEndStopName() {
        return SearchResult.readString(protoData, 7);
    }
    
    public String getLineName() {
        return SearchResult.readString(protoData, 13);
    }
    
    public String getPanoramaId() {
        return protoData.getString(16);
    }
    
    public boolean hasPanoramaId() {
        return protoData.hasField(16);
    }
    
    public boolean hasAgencyIndex() {
        return protoData.hasField(10);
    }
    
    public int getAgencyIndex() {
        return protoData.getInt(10);
    }
    
    public int getTextColor() {
        return font.getTextColor();
    }
    
    public int getOpenCount() {
        return openCount;
    }
    
    public int getVisitCount() {
        return visitCount;
    }
    
    public String getName() {
        return serverAddress;
    }
    
    public static Bytes getStartPoint(CellRecord instance) {
        return instance.startPoint;
    }
    
    public static void setCurrentInstance(CellRecord instance) {
        currentInstance = instance;
    }
    
    /** Tiles the map keeps: twice as many on a device with a heap of 4 MB or more. */
    public static int getTileCacheSize() {
        return Runtime.getRuntime().totalMemory() >= 4194304 ? 48 : 24;
    }
    
    /** Tiles the map asks at once. */
    public static int getTileCacheLimit() {
        return 8;
    }
    
    private CellRecord(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
    }
    
    public CellRecord(boolean a) {
    }
    
    /**
     * Built by fromProtoWithStrings; toProto writes the same fields back.
     */
    public CellRecord(String versionKey, String serverAddress, Hashtable preferences, String[] icons) {
        this.preferences = preferences;
        this.icons = icons;
        this.versionKey = versionKey;
        this.serverAddress = serverAddress;
    }
    
    /**
     * navigator is set before setServerUrl runs, since that method reports the URL to it; an empty
     * or missing LaunchURL leaves no URL to run.
     */
    public CellRecord(SettingsStore nav) {
        navigator = nav;
        controller = nav.navigationController;
        // The launch URL comes with the JAD's LaunchURL property.
        String url = Platform.getInstance().getProperty("LaunchURL");
        if (!StringUtil.isEmpty(url)) {
            setServerUrl(url, true);
        }
    }
    
    public CellRecord(Route source) {
        color = -1463791361;
        this.source = source;
    }
    
    /**
     * Start point found by cell id, marked by mode 5.
     */
    public CellRecord(CellInfo info) {
        zoomLevel = 5;
    }
    
    /**
     * -1 is the state that hasState does not count as a change.
     */
    public CellRecord() {
        zoomLevel = -1;
    }
    
    public CellRecord(int length, String[] icons) {
        this.icons = icons;
    }
    
    public CellRecord(Route source, boolean writeToProto) {
        this.source = source;
    }
    
    public CellRecord(FileStore store) {
        fileStore = store;
    }
    
    /**
     * Holder of the remote strings: serverAddress is the locale and versionKey the path, and the
     * wait monitor is created here.
     */
    public CellRecord(String serverAddress, String versionKey, boolean unused) {
        waitLock = new Object();
        fileStore = Platform.getInstance().getFileStore();
        this.serverAddress = serverAddress;
        this.versionKey = versionKey;
    }
    
    /**
     * serverAddress carries free text and zoomLevel the mode, as parseStartPoint uses them.
     */
    private CellRecord(String text, int latitude, int longitude, int mode) {
        serverAddress = text;
        startPoint = new Bytes(latitude, longitude);
        zoomLevel = mode;
    }
    
    private CellRecord(String url, int type, byte[] data) {
        serverAddress = url;
        zoomLevel = type;
        remoteBlock = data;
    }
    
    /**
     * A strip without an image but with a path is registered with Preferences; its image is loaded
     * by getBitmapHandle.
     */
    private CellRecord(String versionKey, Image2 bitmapHandle, String serverAddress) {
        this.bitmapHandle = bitmapHandle;
        this.versionKey = versionKey;
        this.serverAddress = serverAddress;
        if (bitmapHandle == null && versionKey != null) {
            Preferences.register(this);
        }
    }
    
    /**
     * Called once per fetch by the request; null shows error alert 1 and leaves remoteBlock empty,
     * and either way the waiter is woken under the lock.
     */
    public void write(String key, byte[] bytes) {
        if (bytes == null) {
            showErrorAlert(1);
        } else {
            remoteBlock = bytes;
        }
        synchronized (waitLock) {
            replied = true;
            waitLock.notifyAll();
        }
    }
    
    /**
     * Reads the ServerAddress property once, using the built-in default when it is empty, and
     * keeps the result for later calls.
     */
    public synchronized String getServerAddress() {
        if (serverAddress == null) {
            serverAddress = Platform.getInstance().getProperty("ServerAddress");
            if (StringUtil.isEmpty(serverAddress)) {
                serverAddress = "http://www.google.com/glm/mmap";
            }
        }
        return serverAddress;
    }
    
    /**
     * An IOException leaves the handle null, so the next call tries to load it again.
     */
    public Image2 getBitmap() {
        if (isCarrierDevice() && bitmapHandle == null) {
            try {
                bitmapHandle = Platform.getInstance().getImageFactory().loadImage(getCobrandingImage());
            } catch (IOException e) {
                // no image: the alt text is shown
            }
        }
        return bitmapHandle;
    }
    
    /**
     * en_AU and en_NZ use the en_GB strings; null becomes en.
     */
    private static String fallbackLocale(String locale) {
        if (locale != null) {
            if (locale.equals("en_AU") || locale.equals("en_NZ")) {
                return "en_GB";
            }
            return locale;
        }
        return "en";
    }
    
    public static boolean isEnglishLocale() {
        return (Platform.getLocale().equals("en")
                || Platform.getLocale().equals("en_US") || Platform.getLocale().equals(
                        "en_GB")) && !Platform.isCarrierBuild();
    }
    
    /**
     * Trims and then matches known paths and KML, KMZ or GMML endings, also before a query or
     * anchor; for example "a.kmz?x=1" matches while "a.kmzx" does not.
     */
    public static boolean isKmlUrl(String url) {
        url = url.trim();
        return url.indexOf("/gmm/x") != -1 || url.endsWith(".kml") || url
                .endsWith(".kmz") || url.endsWith(".gmml")
                || url.indexOf(".kml?") != -1 || url.indexOf(".kmz?") != -1
                || url.indexOf(".gmml?") != -1 || url.indexOf(".kml#") != -1
                || url.indexOf(".kmz#") != -1 || url.indexOf(".gmml#") != -1 || (
                        url.startsWith("http://maps.google.com/maps") && url
                        .indexOf("output=kml") != -1);
    }
    
    /**
     * Missing icons are joined as empty strings, so no icons still gives a result.
     */
    public String getFirstTwoIcons() {
        String icon1 = "";
        if (icons.length > 0) {
            icon1 = icons[0];
        }
        String icon2 = "";
        if (icons.length > 1) {
            icon2 = icons[1];
        }
        return SearchResult.joinWithComma(icon1, icon2);
    }
    
    /**
     * Writes each icon name to field 14 and its value to field 15 in the same order, the layout
     * fromProtoWithStrings reads.
     */
    public MessageBuffer toProto() {
        MessageBuffer proto = new MessageBuffer(null);
        proto.setString(13, versionKey);
        proto.setString(16, serverAddress);
        for (int i = 0; i < icons.length; ++i) {
            String icon = icons[i];
            String value = (String) preferences.get(icon);
            proto.addString(14, icon);
            proto.addString(15, value);
        }
        return proto;
    }
    
    /**
     * Requests one refresh as soon as any option id has no option entry. Nothing is checked while a
     * refresh is already pending.
     */
    public void checkOptionIds(int[] optionIds) {
        if (!needsRefresh) {
            for (int i = 0; i < optionIds.length; ++i) {
                Integer optionId = new Integer(optionIds[i]);
                if (!preferences.containsKey(optionId)) {
                    markNeedsRefresh();
                    break;
                }
            }
        }
    }
    
    /**
     * A null value removes the key and reports whether it was there; any call marks the table
     * changed.
     */
    public synchronized boolean putPreference(String key, byte[] value) {
        loadPreferences();
        dirty = true;
        if (value == null) {
            return preferences.remove(key) != null;
        }
        preferences.put(key, value);
        return true;
    }
    
    /**
     * An equal stamp is taken out first so it is never listed twice; at 100 entries the oldest at
     * index 0 goes before the new one is added at the end.
     */
    public synchronized void addStamp(CacheStamp stamp) {
        hotkeys.removeElement(stamp);
        if (hotkeys.size() >= 100) {
            hotkeys.removeElementAt(0);
        }
        hotkeys.addElement(stamp);
    }
    
    /**
     * Loads each slot through getHotkey, which may read storage, and gives the size when none is
     * empty.
     */
    public int getFreeHotkeySlot() {
        for (int i = 0; i < hotkeys.size(); ++i) {
            if (getHotkey(i) == null) {
                return i;
            }
        }
        return hotkeys.size();
    }
    
    /**
     * True when any listed leg has field 17.
     */
    public boolean hasLegWithNotices() {
        for (int i = 0; i < stepLegs.length; ++i) {
            if (stepLegs[i].protoData.hasField(17)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasLegWithPanorama() {
        for (int i = 0; i < stepLegs.length; ++i) {
            if (getStepLeg(i).hasPanoramaId()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Range of a signed 16-bit value, the width of each delta that writeProto writes.
     */
    private static boolean fitsShort(int value) {
        return value >= -32768 && value <= 32767;
    }
    
    /**
     * Gives the strip image's height for any character in the strip, and -1 otherwise.
     */
    public int getLeftBearing(char c) {
        if (accepts(c)) {
            Image2 img = getBitmapHandle();
            return img.getHeight();
        }
        return -1;
    }
    
    /**
     * Each character gets an equal share of the strip's width; a 48 pixel strip of "abcd" gives
     * 12.
     */
    public int getAdvanceWidth(char c) {
        if (accepts(c)) {
            Image2 img = getBitmapHandle();
            int totalWidth = img.getWidth();
            int iconCount = serverAddress.length();
            int iconWidth = totalWidth / iconCount;
            return iconWidth;
        }
        return -1;
    }
    
    /**
     * True when bit number bit is set; bit 2 of mask 5 is set, bit 1 is not.
     */
    private static boolean hasBit(int mask, int bit) {
        return (mask & 1 << bit) > 0;
    }
    
    public static boolean isAllowed() {
        return (1 != 0 || isNotJapanese());
    }
    
    /**
     * With nine slots, reaching 9 means every slot is filled.
     */
    public boolean hasAllHotkeys() {
        return getFreeHotkeySlot() == 9;
    }
    
    /**
     * Test and alternate servers are recognized by fixed parts of the server address.
     */
    public boolean isAmpUrl() {
        String url = getServerAddress();
        return url.indexOf("amp.google") != -1 || url
                .indexOf("gjm.google") != -1 || url.indexOf("/glm/test") != -1;
    }
    
    public boolean isTypeTwo(int index) {
        CellRecord leg = stepLegs[index];
        return leg.getLegType() == 2;
    }
    
    /**
     * Gives 0 when no steps exist or the step at that index is null.
     */
    public int getStepPointIndex(int index) {
        if (routeSteps == null || routeSteps[index] == null) {
            return 0;
        }
        return routeSteps[index].pointIndex;
    }
    
    public int getLegPointIndex(int index) {
        if (stepLegs == null || stepLegs[index] == null) {
            return 0;
        }
        return stepLegs[index].getPointIndex();
    }
    
    /**
     * The characters of the strip are kept in serverAddress.
     */
    public boolean accepts(char c) {
        return serverAddress.indexOf(c) >= 0;
    }
    
    public static boolean isGroupOne() {
        return experimentGroup == 1;
    }
    
    public static boolean isGroupThree() {
        return experimentGroup == 3;
    }
    
    public static boolean isGroupTwo() {
        return experimentGroup == 2;
    }
    
    public static boolean isGroupZero() {
        return experimentGroup == 0;
    }
    
    public static boolean isNotCarrier() {
        return !Platform.isCarrierBuild();
    }
    
    public static boolean isNotJapanese() {
        return !isJapanese();
    }
    
    /**
     * Needs both a fixed device name prefix and a LocationProviderAddress property.
     */
    public boolean isCarrierDevice() {
        return Platform.getInstance().getDeviceName().startsWith("ms-vodafone")
                && getLocationProviderAddress() != null;
    }
    
    /**
     * Requires the source route to be loaded and to have at least one line point.
     */
    public boolean hasRouteLine() {
        return source.loaded && getLinePoints().length > 0;
    }
    
    /**
     * Built on first call from the stored options of the current locale.
     */
    public static synchronized CellRecord getInstance() {
        if (instance == null) {
            instance = new CellRecord(false, false, false, false);
        }
        return instance;
    }
    
    /**
     * The record holds the four counters in the order open, missed, zoomLevel and visit; any
     * IOException discards the record and starts from zero.
     */
    public static synchronized CellRecord loadStats() {
        if (cachedStats == null) {
            CellRecord stats = null;
            DataInput input = Preferences.openStoredRecord("Stats");
            if (input != null) {
                try {
                    stats = new CellRecord(false, false, false, false, false, false);
                    stats.openCount = input.readInt();
                    stats.missedCount = input.readInt();
                    stats.zoomLevel = input.readInt();
                    stats.visitCount = input.readInt();
                } catch (IOException e) {
                    stats = null;
                    Logger.logError("STATS", e);
                    // Clearing the stored record keeps the same error from repeating at the next
                    // start.
                    Platform.getInstance().getFileStore().writeRecord("Stats", null);
                }
            }
            cachedStats = stats;
            if (cachedStats == null) {
                cachedStats = new CellRecord(false, false, false, false, false, false);
            }
        }
        return cachedStats;
    }
    
    /**
     * Only version 1 is read, and a list over 100 entries is skipped; an IOException gives an
     * empty list rather than a partial one.
     */
    public static CellRecord loadCellTowers() {
        DataInput input = Preferences.read("CellTowerDB");
        CellRecord db = new CellRecord(false, false, false, false, false);
        if (input == null) {
            return db;
        }
        try {
            int version = input.readUnsignedShort();
            if (version == 1) {
                int count = input.readUnsignedShort();
                if (count <= 100) {
                    db.hotkeys.ensureCapacity(count);
                    for (int i = 0; i < count; ++i) {
                        CacheStamp stamp = CacheStamp.read(input);
                        db.hotkeys.addElement(stamp);
                    }
                }
            }
            return db;
        } catch (IOException e) {
            return new CellRecord(false, false, false, false, false);
        }
    }
    
    /**
     * Starts with nine null slots and reads the HOTKEYS record, whose first short tells the
     * format.
     */
    public CellRecord(IconCache iconCache) {
        this(false, false);
        hotkeyIcons = iconCache;
        DataInput input = Preferences.read("HOTKEYS");
        for (int i = 0; i < 9; ++i) {
            hotkeys.addElement(null);
        }
        if (input != null) {
            try {
                short version = input.readShort();
                short mask;
                switch (version) {
                    // Older formats hold the hotkeys inline after the mask; each is moved to its
                    // own record and the mask rewritten in the newer format.
                    case 1024:
                    case 1025:
                    case 1026:
                    case 1027:
                        boolean success = true;
                        mask = input.readShort();
                        // Reading stops at the first slot that fails to save.
                        for (int i = 0; i < 9 && success; ++i) {
                            if (hasBit(mask, i)) {
                                ActionTarget action = readHotkey(input, version, iconCache, false);
                                success &= saveHotkey(i, action);
                            }
                        }
                        // The single & makes the mask save run even after a failed slot; any
                        // failure leaves no slot loaded.
                        if (!(success & saveHotkeyMask(mask))) {
                            mask = 0;
                        }
                        break;
                    // The newer format holds only the mask, and each slot lives in its own record.
                    case 1028:
                        mask = input.readShort();
                        break;
                    default:
                        mask = 0;
                }
                // Each set bit loads its slot from its record, links the action to the slot and
                // stores it in the list.
                for (int i = 0; i < 9; ++i) {
                    if (hasBit(mask, i)) {
                        ActionTarget action = getHotkey(i);
                        if (action != null) {
                            action.setHotkeySlot(i, this);
                            hotkeys.setElementAt(action, i);
                        }
                    }
                }
            } catch (IOException e) {
                Logger.logError("FAVORITE", e);
            }
        }
    }
    
    /**
     * Entries come in message order, not in the order of ids; null ids or no data give an empty
     * list.
     */
    public Vector filterByIds(int[] ids) {
        if (ids == null || protoData == null) {
            return new Vector();
        }
        Vector result = new Vector(ids.length);
        int count = protoData.getCount(1);
        for (int i = 0; i < count; ++i) {
            MessageBuffer record = protoData.getMessageAt(1, i);
            int id = record.getInt(1);
            for (int j = 0; j < ids.length; ++j) {
                if (id == ids[j]) {
                    result.addElement(record);
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * A strip of one character is drawn whole; otherwise the clip is narrowed to one cell and the
     * strip is drawn shifted left by index times width, so for "abc" 30 pixels wide, 'b' draws at
     * x - 10.
     */
    public boolean drawGlyph(char c, CanvasPainter g, int x, int baseline) {
        int width = getAdvanceWidth(c);
        int height = getLeftBearing(c);
        int index = serverAddress.indexOf(c);
        int offset = index * width;
        if (index >= 0) {
            Image2 img = getBitmapHandle();
            if (serverAddress.length() == 1) {
                g.drawImageAt(img, x, baseline);
            } else {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                g.clipTo(x, baseline, width, height);
                g.drawImageAt(img, x - offset, baseline);
                // The caller's clip is restored so later drawing is not limited to the glyph cell.
                g.setClip(cx, cy, cw, ch);
            }
            return true;
        }
        return false;
    }
    
    /**
     * An identifier such as "help.html#top" requests "help.html" and keeps "top" as the anchor
     * that readFrom activates.
     */
    public CellRecord(HtmlPage page, String identifier, int sequence) {
        this.protoData = new MessageBuffer(MessageSchema.RESOURCE_REQUEST);
        this.page = page;
        this.openCount = sequence;
        this.versionKey = identifier;
        int separator = identifier.indexOf('#');
        if (separator != -1) {
            this.serverAddress = identifier.substring(separator + 1);
            identifier = identifier.substring(0, separator);
        }
        this.protoData.setString(4, identifier);
    }
    
    /**
     * Cuts at the first underscore, or else the first dash; "zh_TW" and "zh-TW" give "zh".
     */
    private static String stripSuffix(String locale) {
        int lowerBound = locale.indexOf('_');
        if (lowerBound < 0) {
            lowerBound = locale.indexOf('-');
        }
        if (lowerBound >= 0) {
            return locale.substring(0, lowerBound);
        } else {
            return locale;
        }
    }
    
    /**
     * Dashes become underscores, a 2 or 3 letter language is lowercased and a 2 letter region
     * uppercased, so "pt-br" gives "pt_BR"; anything else, or null, gives "en".
     */
    static String normalizeLocale(String locale) {
        if (locale != null) {
            locale = locale.replace('-', '_');
            String[] parts = StringUtil.split(locale, '_');
            if (parts[0].length() == 2 || parts[0].length() == 3) {
                StringBuffer sb = new StringBuffer();
                sb.append(parts[0].toLowerCase());
                if (parts.length >= 2 && parts[1].length() == 2) {
                    sb.append("_");
                    sb.append(parts[1].toUpperCase());
                }
                return sb.toString();
            }
        }
        return "en";
    }
    
    /**
     * Loads the image from its path on first use; an IOException becomes a RuntimeException.
     */
    private Image2 getBitmapHandle() {
        if (bitmapHandle == null && versionKey != null) {
            try {
                bitmapHandle = Platform.getInstance().getImageFactory().loadImage(versionKey);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        // The width must divide evenly by the count of characters, so every cell has the same
        // width; 50 pixels for 4 characters throws.
        if (bitmapHandle != null
                && bitmapHandle.getWidth() % serverAddress.length() != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("Image width (").append(bitmapHandle.getWidth()).append(
                    ") is not ").append("divisible by icon# (").append(
                            serverAddress.length()).append(")");
            throw new RuntimeException(sb.toString());
        }
        return bitmapHandle;
    }
    
    /**
     * Logs t= with the elapsed time and a= with the method.
     */
    public static void logRequest(int elapsedMs, String method) {
        String time = new StringBuffer().append("t=").append(elapsedMs)
                .toString();
        String action = new StringBuffer().append("a=").append(method)
                .toString();
        logEvent("r", Logger.join(new String[] {
            time, action
        }));
    }
    
    /**
     * Logs m= with the action, and for "s" adds i= with the code.
     */
    private static void logAction(String action, int code) {
        String data = new StringBuffer().append("m=").append(action)
                .toString();
        if ("s".equals(action)) {
            action = new StringBuffer().append("m=").append(action)
                    .toString();
            String param = new StringBuffer().append("i=").append(code)
                    .toString();
            data = Logger.join(new String[] {
                action, param
            });
        }
        logEvent("a", data);
    }
    
    /**
     * Logs the type of the search result whose Street View is opened, as t=.
     */
    public static void trackResultType(byte type) {
        Logger.log((short) 22, "sv-o", new StringBuffer().append("t=").append(type).toString());
    }
    
    /**
     * Logs d= with f or b and s= with the state.
     */
    public static void logMode(boolean forward, int state) {
        String direction = "f";
        if (!forward) {
            direction = "b";
        }
        String dirParam = new StringBuffer().append("d=").append(direction)
                .toString();
        String stateParam = new StringBuffer().append("s=").append(state)
                .toString();
        logEvent("m", Logger.join(new String[] {
            dirParam, stateParam
        }));
    }
    
    /**
     * The type tag comes from the stored hotkey, left empty when the slot is empty.
     */
    public void logHotkey(String action, int index) {
        String typeCode = "";
        if (getHotkey(index) != null) {
            typeCode = getHotkey(index).getTypeTag();
        }
        String actionParam = new StringBuffer().append("a=").append(action)
                .toString();
        String indexParam = new StringBuffer().append("i=").append(
                String.valueOf(index)).toString();
        String typeParam = new StringBuffer().append("t=").append(typeCode)
                .toString();
        Logger.log((short) 9,
                "f",
                Logger.join(new String[] {
                    actionParam, indexParam, typeParam
                }));
    }
    
    /**
     * Each snapshot is logged as count,average,longest under its own key.
     */
    public static void logRouteSnapshots(TileSnapshot rff, TileSnapshot rbf, TileSnapshot rfl, TileSnapshot rbl, TileSnapshot mf, TileSnapshot mb) {
        String rffStr = formatSnapshot(rff);
        String rbfStr = formatSnapshot(rbf);
        String rflStr = formatSnapshot(rfl);
        String rblStr = formatSnapshot(rbl);
        String mfStr = formatSnapshot(mf);
        String mbStr = formatSnapshot(mb);
        String tRoute = "t=r";
        String rffParam = new StringBuffer().append("rff=").append(rffStr)
                .toString();
        String rbfParam = new StringBuffer().append("rbf=").append(rbfStr)
                .toString();
        String rflParam = new StringBuffer().append("rfl=").append(rflStr)
                .toString();
        String rblParam = new StringBuffer().append("rbl=").append(rblStr)
                .toString();
        String mfParam = new StringBuffer().append("mf=").append(mfStr)
                .toString();
        String mbParam = new StringBuffer().append("mb=").append(mbStr)
                .toString();
        Logger.log((short) 22, "sv-r", Logger
                .join(new String[] {
                    tRoute, rffParam, rbfParam, rflParam, rblParam, mfParam,
                    mbParam
                }));
    }
    
    /**
     * f= is passed as null when the path is empty.
     */
    public static void logTileLoad(String type, int width, int foreground, int background, int count, int buffering, String filePath) {
        String tParam = new StringBuffer().append("t=").append(type)
                .toString();
        String twParam = new StringBuffer().append("tw=").append(width)
                .toString();
        String tfParam = new StringBuffer().append("tf=").append(foreground)
                .toString();
        String tlParam = new StringBuffer().append("tl=").append(background)
                .toString();
        String nParam = new StringBuffer().append("n=").append(count)
                .toString();
        String bParam = new StringBuffer().append("b=").append(buffering)
                .toString();
        String fParam = null;
        if (!StringUtil.isEmpty(filePath)) {
            fParam = new StringBuffer().append("f=").append(filePath)
                    .toString();
        }
        Logger.log((short) 22, "TL", Logger
                .join(new String[] {
                    tParam, twParam, tfParam, tlParam, nParam, bParam, fParam
                }));
    }
    
    /**
     * An empty slot, or one holding a route, is read back from its own record; an IOException
     * there gives null.
     */
    public ActionTarget getHotkey(int index) {
        ActionTarget action = getHotkeyAt(index);
        if (action instanceof Route || action == null) {
            try {
                DataInput input = Preferences.read(new StringBuffer().append(
                        "HOTKEYS").append(index).toString());
                action = readHotkey(input, (short) 1028, hotkeyIcons, false);
                if (action != null) {
                    action.setHotkeySlot(index, this);
                }
                return action;
            } catch (IOException e) {
                return null;
            }
        }
        return action;
    }
    
    /**
     * Clears the slot, saves the new mask and empties the slot record; the old action is reset
     * only when that record save works.
     */
    public boolean clearHotkey(int index) {
        ActionTarget action = getHotkeyAt(index);
        hotkeys.setElementAt(null, index);
        saveHotkeyMask(buildHotkeyMask());
        boolean success = saveHotkey(index, (ActionTarget) null);
        if (success) {
            action.reset();
        }
        return success;
    }
    
    /**
     * Moves the hotkey: the destination slot is replaced by a copy of the source and the source is
     * emptied; equal indexes do nothing and give false.
     */
    public boolean swapHotkeys(int fromIndex, int toIndex) {
        boolean success = false;
        if (fromIndex != toIndex) {
            ActionTarget oldAction = getHotkey(fromIndex);
            hotkeys.setElementAt(copyAction(oldAction), toIndex);
            hotkeys.setElementAt(null, fromIndex);
            // Each save runs only if the one before it worked, so a failure skips the rest.
            success = saveHotkey(toIndex, oldAction)
                    && saveHotkey(fromIndex, (ActionTarget) null)
                    && saveHotkeyMask(buildHotkeyMask());
        }
        if (success) {
            ActionTarget newAction = getHotkeyAt(toIndex);
            newAction.setHotkeySlot(toIndex, this);
        }
        return success;
    }
    
    /**
     * An empty label gets a default chosen by the action's kind and numbered from 1, so slot 0
     * gives a name ending in 1.
     */
    public boolean setHotkey(ActionTarget action, int slot) {
        String label = action.getText();
        int ordinal = slot + 1;
        String suffix = String.valueOf(ordinal);
        if ("".equals(label)) {
            String prefix;
            if (action instanceof SearchResult) {
                prefix = Platform.getString(202);
            } else if (action instanceof ContentEntry) {
                prefix = Platform.getString(204);
            } else if (action instanceof ToggleLink) {
                prefix = Platform.getString(205);
            } else {
                prefix = Platform.getString(203);
            }
            label = StringUtil.format(prefix, suffix);
        }
        action.setText(label);
        // The list holds a copy, while the original is saved and, after a good save, linked to the
        // slot.
        hotkeys.setElementAt(copyAction(action), slot);
        boolean saved = saveHotkey(slot, action)
                && saveHotkeyMask(buildHotkeyMask());
        if (saved) {
            action.setHotkeySlot(slot, this);
        }
        return saved;
    }
    
    /**
     * The stored record is read and rewritten only once, while dirty is false; the result is true
     * whenever the known version differs from the running one.
     */
    public synchronized boolean checkVersionUpgrade() {
        if (!dirty) {
            FileStore fs = Platform.getInstance().getFileStore();
            String buildVersion = Platform.getInstance().getVersion();
            try {
                if (versionKey == null) {
                    try {
                        byte[] data = Platform.getInstance().getFileStore().readRecord("LAST_VERSION");
                        if (data != null && data.length > 0) {
                            ByteArrayInputStream in = new ByteArrayInputStream(data);
                            versionKey = new DataInputStream(in).readUTF();
                        }
                    } catch (IOException e) {
                        Logger.logError("Upgrade", e);
                    }
                    if (versionKey == null) {
                        // With no stored version, builds from 2.3.0 on record themselves and older
                        // ones record the empty string; both ask for a refresh.
                        boolean isRecentBuild = Platform.getInstance().getVersion().compareTo("2.3.0") >= 0;
                        if (isRecentBuild) {
                            versionKey = Platform.getInstance().getVersion();
                        } else {
                            versionKey = "";
                        }
                        needsRefresh = true;
                    } else {
                        // Versions are compared as strings, so "2.2.9" counts as older than
                        // "2.3.0".
                        needsRefresh = versionKey.compareTo("2.3.0") < 0;
                    }
                }
                String oldVersion = versionKey;
                byte[] data = fs.readRecord("LAST_VERSION");
                // The record is rewritten when it is missing or empty or when the version changed,
                // and the change is logged with the new and previous version.
                if (StringUtil.isEmpty(versionKey) || !versionKey.equals(buildVersion)
                        || data == null || data.length == 0) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    dos.writeUTF(buildVersion);
                    fs.writeRecord("LAST_VERSION", out.toByteArray());
                    String newVersion = buildVersion;
                    if (newVersion == null) {
                        newVersion = "";
                    }
                    String prevVersion = versionKey;
                    if (prevVersion == null) {
                        prevVersion = "";
                    }
                    Logger.log((short) 12, newVersion, prevVersion);
                }
            } catch (IOException e) {
                Logger.logError("Upgrade", e);
            }
            // versionKey keeps the previous version after the record is rewritten, so the result
            // stays true for the rest of the run.
            dirty = true;
        }
        boolean versionMismatch = StringUtil.isEmpty(versionKey)
                || !versionKey.equals(Platform.getInstance().getVersion());
        return versionMismatch;
    }
    
    /**
     * Sends the mode as one int in a queued stream task; a failure to encode is only logged.
     */
    public static void sendNavRequest(int mode) {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            dataOut.writeInt(mode);
            byte[] payload = bytesOut.toByteArray();
            AppState.getInstance().enqueue(new StreamTask(16, payload, false, false));
        } catch (IOException e) {
            Logger.logError("GoogleNav", e);
        }
    }
    
    /**
     * Always writes the newer format, version 1028 followed by the mask.
     */
    private static boolean saveHotkeyMask(short mask) {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutput dataOut = new DataOutputStream(bytesOut);
            dataOut.writeShort(1028);
            dataOut.writeShort(mask);
            byte[] data = bytesOut.toByteArray();
            Platform.getInstance().getFileStore().saveBlob(data, "HOTKEYS");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Writes the counters in the order loadStats reads them; nothing is written before stats were
     * loaded.
     */
    public static synchronized void saveStats() {
        if (cachedStats != null) {
            CellRecord instance = cachedStats;
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeInt(instance.openCount);
                dataOut.writeInt(instance.missedCount);
                dataOut.writeInt(instance.zoomLevel);
                dataOut.writeInt(instance.visitCount);
                byte[] data = bytesOut.toByteArray();
                Platform.getInstance().getFileStore().writeRecord("Stats", data);
            } catch (IOException e) {
                Logger.logError("STATS", e);
            }
        }
    }
    
    /**
     * Writes version 1, the count and each stamp, the layout loadCellTowers reads; a failed write
     * is dropped without logging.
     */
    public synchronized void saveCellTowers() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(bytesOut);
        try {
            dataOut.writeShort(1);
            dataOut.writeShort(hotkeys.size());
            for (int i = 0; i < hotkeys.size(); ++i) {
                CacheStamp stamp = (CacheStamp) hotkeys.elementAt(i);
                stamp.write(dataOut);
            }
            byte[] data = bytesOut.toByteArray();
            Platform.getInstance().getFileStore().saveBlob(data, "CellTowerDB");
        } catch (IOException e) {
            return;
        }
    }
    
    /**
     * Search results are stored as type 3 with their text and routes as type 4; null or any other
     * kind writes an empty record, which clears the slot.
     */
    private static boolean saveHotkey(int index, ActionTarget action) {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutput dataOut = new DataOutputStream(bytesOut);
            if (action != null) {
                if (action instanceof SearchResult) {
                    dataOut.writeByte(3);
                    dataOut.writeUTF(action.getText());
                    ((SearchResult) action).writeTo(dataOut);
                } else if (action instanceof Route) {
                    dataOut.writeByte(4);
                    ((Route) action).saveTo(dataOut);
                }
            }
            byte[] data = bytesOut.toByteArray();
            Platform.getInstance().getFileStore().saveBlob(data, new StringBuffer().append(
                    "HOTKEYS").append(index).toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * The options block is read when present and parsed; a missing, empty or broken block leaves
     * an empty table and no options held.
     */
    private CellRecord(boolean a, boolean b, boolean c, boolean d) {
        fileStore = Platform.getInstance().getFileStore();
        preferences = new Hashtable(0);
        byte[] data = fileStore.load(optionsKey());
        MessageBuffer optionsWrapper = new MessageBuffer(MessageSchema.OPTIONS_BLOCK);
        if (data != null && data.length != 0) {
            try {
                optionsWrapper.parse(data);
            } catch (IOException e) {
                optionsWrapper = null;
            }
        } else {
            optionsWrapper = null;
        }
        if (optionsWrapper != null && optionsWrapper.hasField(1)) {
            MessageBuffer optionsProto = optionsWrapper.getMessage(1);
            // Passing true keeps loadOptions from saving back what was just read.
            loadOptions(optionsProto, true);
        }
    }
    
    /**
     * The ink offsets are measured once per cache key and then shared through the table, which is
     * locked so threads do not measure the same key twice.
     */
    public CellRecord(TextRenderer font, String iconCache, int bearingOffset, int advanceOffset, Hashtable prefs, String versionKey) {
        this.font = font;
        openCount = bearingOffset;
        missedCount = advanceOffset;
        serverAddress = versionKey;
        if (prefs != null && iconCache != null) {
            synchronized (prefs) {
                if (prefs.containsKey(iconCache)) {
                    // The packed value keeps the top offset in the high byte and the height in the
                    // low byte, and each is read back as a signed byte.
                    int offsets = (Integer) prefs.get(iconCache);
                    zoomLevel = (byte) (offsets >> 8);
                    visitCount = (byte) (offsets & 255);
                } else {
                    computeIconOffsets();
                    // For example a top offset of -3 and a height of 14 pack as 64782, which
                    // unpacks back to -3 and 14.
                    int offsets = (zoomLevel << 8 & 65280)
                            | (visitCount & 255);
                    prefs.put(iconCache, new Integer(offsets));
                }
            }
        } else {
            computeIconOffsets();
        }
    }
    
    /**
     * Record layout: an unsigned short count, then for each entry a UTF key, an unsigned short
     * length and the bytes; entries read before an IOException are kept.
     */
    private synchronized void loadPreferences() {
        if (preferences == null) {
            byte[] fileContents = fileStore.load("Preferences");
            if (fileContents != null) {
                DataInput dataIn = new DataInputStream(new ByteArrayInputStream(
                        fileContents));
                Hashtable table = new Hashtable();
                try {
                    int size = dataIn.readUnsignedShort();
                    for (int i = 0; i < size; ++i) {
                        String key = dataIn.readUTF();
                        int valueLength = dataIn.readUnsignedShort();
                        byte[] value = new byte[valueLength];
                        dataIn.readFully(value);
                        table.put(key, value);
                    }
                } catch (IOException e) {
                    Logger.logError("FLASH", e);
                }
                preferences = table;
            } else {
                // A missing record is created as a blank block, so later saves write to an
                // existing record.
                fileStore.saveBlob(new byte[2000], "Preferences");
                preferences = new Hashtable();
            }
            dirty = false;
        }
    }
    
    /**
     * Writes only after a change, in the layout loadPreferences reads; a null value is written as
     * an empty array.
     */
    public synchronized void savePreferences() {
        if (dirty) {
            try {
                Hashtable table = preferences;
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutput dataOut = new DataOutputStream(bytesOut);
                int size = table.size();
                dataOut.writeShort(size);
                Enumeration keys = table.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    byte[] value = (byte[]) table.get(key);
                    if (value == null) {
                        value = new byte[0];
                    }
                    dataOut.writeUTF(key);
                    dataOut.writeShort(value.length);
                    dataOut.write(value);
                }
                byte[] data = bytesOut.toByteArray();
                // Short data is padded with zeros to the block size; the count at the front keeps
                // the padding from being read as entries.
                if (data.length <= 2000) {
                    byte[] padded = new byte[2000];
                    System.arraycopy(data, 0, padded, 0, data.length);
                    data = padded;
                }
                fileStore.saveBlob(data, "Preferences");
            } catch (IOException e) {
                Logger.logError("FLASH", e);
            }
            dirty = false;
        }
    }
    
    /**
     * Type 1 is an old directions layout converted to a saved directions message, 2 and 3 are
     * search results, and 4 is a route; an unknown type or null input gives null.
     */
    private static ActionTarget readHotkey(DataInput input, short version, IconCache iconCache, boolean migrate) throws IOException {
        if (input != null) {
            ActionTarget action = null;
            byte type = input.readByte();
            switch (type) {
                // The old layout is read field by field, and several stored values are read only
                // to skip them.
                case 1:
                    try {
                        MessageBuffer proto = new MessageBuffer(MessageSchema.DIRECTIONS_REQUEST);
                        input.readByte();
                        proto.setInt(1, 0);
                        proto.setInt(2, 0);
                        MessageBuffer uri = new MessageBuffer(MessageSchema.LOCATION);
                        String src = input.readUTF();
                        uri.setString(1, src);
                        MessageBuffer fromWrapper = proto.newMessage(5);
                        fromWrapper.setInt(6, 0);
                        fromWrapper.addMessage(7, uri);
                        proto.addMessage(5, fromWrapper);
                        MessageBuffer uri2 = new MessageBuffer(MessageSchema.LOCATION);
                        String dst = input.readUTF();
                        uri2.setString(1, dst);
                        MessageBuffer toWrapper = proto.newMessage(5);
                        toWrapper.setInt(6, 0);
                        toWrapper.addMessage(7, uri2);
                        proto.addMessage(5, toWrapper);
                        MessageBuffer remoteWrapper = proto.newMessage(8);
                        MessageBuffer remote = new MessageBuffer(MessageSchema.ROUTE_LEG);
                        input.readUTF();
                        input.readUTF();
                        input.readUTF();
                        remote.setInt(3, -1);
                        int stepCount = input.readUnsignedByte();
                        boolean truncated = false;
                        // Running out of data inside the step list yields no hotkey.
                        for (int i = 0; i < stepCount; ++i) {
                            try {
                                String label = input.readUTF();
                                Bytes.read(input);
                                short legLength = input.readShort();
                                MessageBuffer legWrapper = new MessageBuffer(MessageSchema.STEP);
                                legWrapper.setString(2, label);
                                legWrapper.setInt(5, legLength);
                                remote.addMessage(10, legWrapper);
                            } catch (EOFException e) {
                                truncated = true;
                                break;
                            }
                        }
                        // A truncated step list yields no migrated entry
                        if (truncated) {
                            action = null;
                            break;
                        }
                        // The line is rebuilt as one leg from its first point and the short pairs
                        // that follow, copied as they are.
                        Bytes firstPoint = Bytes.read(input);
                        MessageBuffer firstPointWrapper = Route.encodeSegment(firstPoint, 1);
                        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                        DataOutput dataOut = new DataOutputStream(bytesOut);
                        short count = input.readShort();
                        for (int i = 0; i < count; ++i) {
                            short dx = input.readShort();
                            short dy = input.readShort();
                            dataOut.writeShort(dx);
                            dataOut.writeShort(dy);
                        }
                        byte[] encoded = bytesOut.toByteArray();
                        MessageBuffer legWrapper = Route.wrapProto(firstPointWrapper, encoded);
                        remote.addMessage(7, legWrapper);
                        remoteWrapper.addMessage(9, remote);
                        proto.addMessage(8, remoteWrapper);
                        String actionText;
                        try {
                            // The old title is optional; without it the title is empty.
                            actionText = input.readUTF();
                        } catch (EOFException e) {
                            actionText = "";
                        }
                        MessageBuffer searchEntry = new MessageBuffer(MessageSchema.SAVED_DIRECTIONS);
                        searchEntry.setString(1, actionText);
                        searchEntry.setMessage(2, proto);
                        action = Directions.read(searchEntry, iconCache);
                    } catch (IOException e) {
                        Logger.logError("Migrate Directions", e);
                        action = null;
                    } catch (OutOfMemoryError e) {
                        action = null;
                        Logger.logError("Migrate Directions", e);
                    }
                    break;
                // Search results loaded from hotkeys get result type 6.
                case 2:
                    action = SearchResult.readFromStream(input);
                    ((SearchResult) action).resultType = 6;
                    break;
                case 3:
                    String text = input.readUTF();
                    action = SearchResult.readVersioned(input, version);
                    action.setText(text);
                    ((SearchResult) action).resultType = 6;
                    break;
                case 4:
                    action = Route.read(input, iconCache);
                    break;
                default:
                    return null;
            }
            // With migrate set, the caller gets a fresh copy rather than the action read.
            if (migrate) {
                return copyAction(action);
            }
            return action;
        }
        return null;
    }
    
    private static CellRecord parseStartPoint(String spec, int defaultType) {
        if (spec == null || spec.length() == 0) {
            return new CellRecord(defaultType);
        }
        if ("@map".equals(spec)) {
            return new CellRecord(3);
        } else if ("@gps".equals(spec)) {
            return new CellRecord(2);
        } else if (spec.startsWith("@latlon:")) {
            String coords = spec.substring("@latlon:".length());
            int marker = coords.indexOf(',');
            // Coordinates without a comma, or with a bad number, fall back to mode 3.
            if (marker != -1) {
                String latStr = coords.substring(0, marker);
                String lngStr = coords.substring(marker + 1);
                try {
                    int lat = StringUtil.parseFixedPoint(latStr, 6);
                    int lng = StringUtil.parseFixedPoint(lngStr, 6);
                    return new CellRecord(lat, lng);
                } catch (NumberFormatException e) {
                    return new CellRecord(3);
                }
            }
            return new CellRecord(3);
        } else if (spec.startsWith("@cellid:")) {
            int firstCell = -1;
            int firstCount = -1;
            int firstCellId = -1;
            int firstLac = -1;
            int firstCarrier = -1;
            String ids = spec.substring("@cellid:".length());
            long timestamp = System.currentTimeMillis();
            int cellType = -1;
            String[] tokens = StringUtil.split(ids, ',');
            // Positions 0 to 6 fill the cell fields and the timestamp in order; a bad number skips
            // only that token.
            for (int i = 0; i < tokens.length; ++i) {
                String token = tokens[i];
                try {
                    long value = Long.parseLong(token);
                    switch (i) {
                        case 0:
                            firstCell = (int) value;
                            continue;
                        case 1:
                            firstCount = (int) value;
                            continue;
                        case 2:
                            firstCellId = (int) value;
                            continue;
                        case 3:
                            firstLac = (int) value;
                            continue;
                        case 4:
                            // Only types 3, 4 and 5 are accepted; others are ignored
                            int parsedType = (int) value;
                            switch (parsedType) {
                                case 3:
                                case 4:
                                case 5:
                                    cellType = parsedType;
                            }
                            continue;
                        case 5:
                            firstCarrier = (int) value;
                            continue;
                        case 6:
                            timestamp = value;
                            continue;
                    }
                    // Reached only from position 7 on, and it ends the token loop.
                    break;
                } catch (NumberFormatException e) {
                }
            }
            int mcc = -1;
            int mnc = -1;
            int lac = -1;
            // Values not given stay -1, and the timestamp defaults to the current time.
            CellInfo info = CellInfo.create(null, cellType, firstLac,
                    firstCellId, mcc, firstCell, firstCount, mnc, lac, firstCarrier, timestamp);
            return new CellRecord(info);
        } else {
            return new CellRecord(spec);
        }
    }
    
    /**
     * Layout: a signature, the count of strings per locale, the count of locales, then a name and
     * offset per locale, and after that the string data.
     */
    public String[] parseStringResources(String locale, InputStream in, boolean exact) {
        try {
            locale = fallbackLocale(locale);
            locale = locale.toLowerCase();
            String prefix = stripSuffix(locale);
            DataInput input = new DataInputStream(in);
            int magic = input.readUnsignedShort();
            if (magic != 64178) {
                throw new IOException("Bum string resources signature");
            }
            int keyCount = input.readUnsignedShort();
            int score = -1;
            int offset = 0;
            String bestKey = null;
            int count = input.readUnsignedShort();
            if (count <= 0 || keyCount <= 0) {
                throw new IOException("Bum string resources");
            }
            for (int i = 0; i < count; ++i) {
                String key = input.readUTF();
                String keyLower = key.toLowerCase();
                int currentOffset = input.readInt();
                int currentScore = 0;
                boolean isGeneric = i == 0;
                // Scores: exact match 4, locale starting with the key 3, key starting with the
                // language 2, first entry 1; for "pt_br" with keys "en", "pt" and "pt_PT", "pt"
                // wins with 3.
                if (locale.equals(keyLower)) {
                    currentScore = 4;
                } else if (locale.startsWith(keyLower)) {
                    currentScore = 3;
                } else if (keyLower.startsWith(prefix)) {
                    currentScore = 2;
                } else if (isGeneric) {
                    currentScore = 1;
                }
                // Only a higher score replaces the best, so on a tie the earlier key is kept.
                if (currentScore > score) {
                    bestKey = key;
                    offset = currentOffset;
                } else {
                    currentScore = score;
                    currentOffset = offset;
                }
                score = currentScore;
                offset = currentOffset;
            }
            if (score == -1) {
                throw new IOException("Empty string resources");
            }
            // The offset counts from the end of the index, where the input now stands.
            SearchResult.skipBytes(input, offset);
            String[] strings = new String[keyCount];
            for (int i = 0; i < keyCount; ++i) {
                strings[i] = input.readUTF();
            }
            // The chosen key becomes versionKey only when the caller asks for it.
            if (exact) {
                versionKey = bestKey;
            }
            return strings;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * The whole response is read before it returns, and any failure leaves through rethrow; the
     * result is always true.
     */
    public boolean readFrom(DataInput input) {
        try {
            MessageBuffer batch
                    = SearchResult.readProto(MessageSchema.RESOURCE_RESPONSE, input);
            int entryCount = batch.getCount(1);
            for (int i = 0; i < entryCount; ++i) {
                MessageBuffer entry = batch.getMessageAt(1, i);
                String resourceId = entry.getString(2);
                byte[] value = entry.getBytes(6);
                int statusCode = entry.getInt(3);
                boolean hasError = statusCode != 200;
                // The first entry goes to the waiting writer, as null when its status is not 200.
                if (i == 0 && writer != null) {
                    byte[] data = hasError ? null : value;
                    writer.write(versionKey, data);
                }
                if (page != null) {
                    String contentType = entry.getString(7);
                    if (contentType != null) {
                        String normalizedType = contentType.toLowerCase();
                        // The first entry is parsed as the page only for sequence 1 with an HTML
                        // content type, whatever its status. The anchor from the identifier is
                        // then activated, or else the first item down (direction 2) takes the focus.
                        if (openCount == 1 && i == 0
                                && normalizedType.indexOf("html") != -1) {
                            InputStream stream = new ByteArrayInputStream(value);
                            page.parse(stream, "UTF-8");
                            if (serverAddress == null) {
                                page.container.selectItem(2);
                            } else {
                                page.activateAnchor(serverAddress);
                            }
                        } else if (!hasError) {
                            if (normalizedType.equals("text/css")) {
                                String css = new String(value, "UTF-8");
                                page.setValue(resourceId, css);
                            } else if (normalizedType.startsWith("image/")) {
                                Image2 image =
                                        Platform.getInstance().getImageFactory().createImage(value, 0, value.length);
                                page.setValue(resourceId, image);
                            } else {
                                page.setValue(resourceId, value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return true;
    }
    
    /**
     * No reply came: the writer is told as for a status other than 200. False without a writer.
     */
    public boolean noReply() {
        if (writer != null) {
            writer.write(versionKey, null);
        }
        return writer != null;
    }
    
    /**
     * Draws a sample on a blank image and scans for inked rows to find where text really starts
     * and how tall it is.
     */
    private void computeIconOffsets() {
        String locale = Platform.getLocale();
        String sample;
        // zh, ja and ko locales use a different sample prefix from the Latin one, so their taller
        // glyphs are measured.
        if (locale == null || !locale.startsWith("zh") && !locale.equals("ja")) {
            if (locale != null && locale.equals("ko")) {
                sample = new StringBuffer().append("\u5BB5\u6E05\u8511Ag$")
                        .append(serverAddress).toString();
            } else {
                sample = new StringBuffer().append("ATbdqyg$").append(
                        serverAddress).toString();
            }
        } else {
            sample = new StringBuffer().append("\u5BB5\u6E05\u8511Ag$").append(
                    serverAddress).toString();
        }
        int padding = 10;
        int width = font.measureWidth(sample) + padding * 2;
        int height = font.getLineHeight() + padding * 2;
        Image2 image = Platform.getInstance().getImageFactory().createImage(width, height);
        CanvasPainter g = image.getGraphics();
        g.setTextRenderer(font);
        // The background inverts the text color's RGB bits, so ink and background always differ.
        g.setColor(font.getTextColor() ^ 16777215);
        g.fillRectangle(0, 0, width, height);
        int[] row = new int[width + 1];
        image.getRgb(row, 0, width, 0, 0, width, 1);
        // The background is read back from the image, so a display that changes colors when
        // drawing still matches.
        int backgroundColor = row[0];
        g.setColor(font.getTextColor());
        g.drawTextAt(sample, padding - 7, padding);
        int top = 127;
        int bottom = 0;
        // Rows are scanned downward, so the first inked row sets top and later inked rows move
        // bottom.
        for (int y = 0; y < height; ++y) {
            image.getRgb(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; ++x) {
                int color = row[x];
                if (color != backgroundColor) {
                    if (y >= top) {
                        bottom = y;
                    } else {
                        top = y;
                        bottom = y;
                    }
                }
            }
        }
        // Top is made relative to the drawing position, and the height counts both end rows.
        zoomLevel = top - padding;
        visitCount = bottom - top + 1;
    }
    
    /**
     * URLs with "/gmm/x" are parsed as query actions by run, while others are opened; when
     * logging, the launch kind is recorded once, 3 or 4.
     */
    public void setServerUrl(String serverAddress, boolean logError) {
        boolean allowKml = serverAddress.indexOf("/gmm/x") == -1;
        if (logError) {
            String scrubbedUrl;
            String marker = "=@latlon:";
            int markerLen = marker.length();
            String ellipsis = "...";
            int ellipsisLen = ellipsis.length();
            String amp = "&";
            int ampLen = amp.length();
            String url = serverAddress;
            // Each "=@latlon:" value is cut up to the next &, so "a=@latlon:1,2&b=3" is logged as
            // "a=@latlon:...&b=3", and the search resumes past the inserted text.
            for (int offset = 0, start = 0; (offset = url.indexOf(marker, start)) >= 0; start =
                                     offset + markerLen + ellipsisLen + ampLen) {
                scrubbedUrl = url.substring(0, offset + markerLen);
                int ampIndex = url.indexOf(amp, offset + markerLen);
                String prefix = new StringBuffer()
                        .append(scrubbedUrl).append(ellipsis).toString();
                scrubbedUrl = prefix;
                if (ampIndex > 0) {
                    scrubbedUrl = new StringBuffer().append(prefix).append(
                            url.substring(ampIndex)).toString();
                }
                url = scrubbedUrl;
            }
            scrubbedUrl = url;
            if (!allowKml) {
                setMissed(3);
                Logger.log((short) 52, "u", scrubbedUrl);
            } else {
                setMissed(4);
                Logger.log((short) 52, "k", scrubbedUrl);
            }
        }
        // The new URL is kept for run and reported to the navigator.
        this.serverAddress = serverAddress;
        dirty = true;
        isRemoteUrl = allowKml;
        navigator.onUrlChanged(this);
    }
    
    /**
     * The system locale overrides the given one unless it is "en": a bare language replaces it
     * unless the given locale starts with it, and a language with a region always replaces it.
     */
    private CellRecord(String locale, boolean unused) {
        String[] stringTable;
        locale = normalizeLocale(locale);
        String system = System.getProperty("microedition.locale");
        system = normalizeLocale(system);
        if (!"en".equals(system)) {
            if (system.length() == 2) {
                if (!locale.startsWith(system)) {
                    locale = system;
                }
            } else {
                locale = system;
            }
        }
        serverAddress = normalizeLocale(locale);
        int split = serverAddress.indexOf('_');
        if (split >= 0) {
            serverAddress.substring(0, split);
        }
        versionKey = serverAddress;
        String baseLocale = fallbackLocale(versionKey);
        // The built-in table must exist; its absence throws at once.
        InputStream stream = getClass().getResourceAsStream("/strings.dat");
        if (stream == null) {
            throw new RuntimeException("Missing /strings.dat");
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            // An IOException here becomes a RuntimeException naming the resource, and the stream
            // is closed either way.
            stringTable = parseStringResources(baseLocale, stream, true);
        } catch (IOException e) {
            StringBuffer sb = new StringBuffer();
            sb.append("/strings.dat: ").append(e.getMessage());
            throw new RuntimeException(sb.toString());
        } finally {
            SearchResult.closeInputStream(stream);
        }
        this.stringTable = stringTable;
        stripSuffix(versionKey);
    }
    
    /**
     * Runs the stored launch URL once and then clears it, so a second run does nothing; any
     * exception is logged.
     */
    public void run() {
        if (serverAddress != null) {
            String url = serverAddress;
            boolean kml = isRemoteUrl;
            try {
                if (!kml) {
                    Hashtable hashtable = new Hashtable();
                    int questionIndex = url.indexOf('?');
                    boolean handled = false;
                    // A URL ending in a lone '?' has no query; parts without '=' are skipped.
                    if (questionIndex != -1 && questionIndex != url.length() - 1) {
                        String[] parts
                                = StringUtil.split(url.substring(url.indexOf('?') + 1), '&');
                        try {
                            for (int i = 0; i < parts.length; ++i) {
                                String part = parts[i];
                                int equalsIndex = part.indexOf('=');
                                if (equalsIndex != -1) {
                                    String key = SearchResult.urlDecode(part.substring(0, equalsIndex));
                                    String value = SearchResult.urlDecode(part.substring(equalsIndex + 1));
                                    hashtable.put(key, value);
                                }
                            }
                        } catch (IOException e) {
                            Logger.logError(new StringBuffer().append("Error parsing URL: ").append(url).toString(), e);
                        }
                    }
                    // MAPV and SATV switch the map view; any other value leaves it.
                    String vFlag = (String) hashtable.get("view");
                    if ("MAPV".equals(vFlag)) {
                        navigator.setSatelliteView(false);
                    } else if ("SATV".equals(vFlag)) {
                        navigator.setSatelliteView(true);
                    }
                    int latSpan = 0;
                    int lngSpan = 0;
                    // A span without a comma stays 0, and a bad number keeps whatever was parsed
                    // before it.
                    String spanStr = (String) hashtable.get("span");
                    if (spanStr != null) {
                        int commaIndex = spanStr.indexOf(',');
                        if (commaIndex == -1) {
                            latSpan = 0;
                        } else {
                            try {
                                String latStr = spanStr.substring(0, commaIndex);
                                latSpan = StringUtil.parseFixedPoint(latStr, 6);
                                String lngStr = spanStr.substring(commaIndex + 1);
                                lngSpan = StringUtil.parseFixedPoint(lngStr, 6);
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                    // ROUT asks for directions, BUSI searches around a point, LOCN shows a place,
                    // and PHOT does nothing; points default to mode 4 for routes and 3 otherwise.
                    String action = (String) hashtable.get("action");
                    if ("ROUT".equals(action)) {
                        String start = (String) hashtable.get("start");
                        CellRecord from = parseStartPoint(start, 4);
                        String end = (String) hashtable.get("end");
                        CellRecord to = parseStartPoint(end, 4);
                        controller.requestDirections(from, to);
                        handled = true;
                    } else if ("BUSI".equals(action)) {
                        String title = (String) hashtable.get("q");
                        String coords = (String) hashtable.get("a");
                        CellRecord rec = parseStartPoint(coords, 3);
                        controller.searchAround(title, rec, latSpan, lngSpan);
                        handled = true;
                    } else if ("PHOT".equals(action)) {
                        ;
                    } else if ("LOCN".equals(action)) {
                        String locationSpec = (String) hashtable.get("a");
                        CellRecord rec = parseStartPoint(locationSpec, 3);
                        String title = (String) hashtable.get("title");
                        String description = (String) hashtable.get("description");
                        String phone = (String) hashtable.get("phone");
                        handled = controller.searchNear(rec, title, description, phone, latSpan, lngSpan);
                    }
                } else {
                    navigator.openUrl(url);
                }
            } catch (Exception e) {
                Logger.logError("GmmInvocationHelper", e);
            }
            serverAddress = null;
        }
    }
    
    /**
     * Indexes option entries by their field 1 id as Integer keys, the keys checkOptionIds looks
     * for, and ends any pending refresh.
     */
    public void loadOptions(MessageBuffer proto, boolean refresh) {
        protoData = proto;
        int count = proto.getCount(1);
        Hashtable table = new Hashtable(count);
        for (int i = 0; i < count; ++i) {
            MessageBuffer entry = proto.getMessageAt(1, i);
            int key = entry.getInt(1);
            Integer keyObj = new Integer(key);
            table.put(keyObj, entry);
        }
        preferences = table;
        needsRefresh = false;
        // Freshly received options are stored under the locale key; a failure to encode throws.
        if (!refresh) {
            MessageBuffer wrapper = new MessageBuffer(MessageSchema.OPTIONS_BLOCK);
            wrapper.addMessage(1, proto);
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            byte[] data;
            try {
                wrapper.writeTo(bytesOut);
                data = bytesOut.toByteArray();
                bytesOut.close();
            } catch (IOException e) {
                throw new RuntimeException(
                        new StringBuffer()
                        .append("Error saving directions options: ").append(
                                e.getMessage()).toString());
            }
            String key = optionsKey();
            fileStore.saveBlob(data, key);
        }
    }
    
    /**
     * True unless the version stored for this locale equals the current path; a broken record
     * throws.
     */
    public boolean needsRemoteStrings() {
        boolean needsData = true;
        String prefsKey = new StringBuffer().append("RemoteStringsVersionPref_")
                .append(serverAddress).toString();
        byte[] data = fileStore.readRecord(prefsKey);
        if (data != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            try {
                String storedVersion = input.readUTF();
                input.close();
                if (storedVersion.equals(versionKey)) {
                    needsData = false;
                }
            } catch (IOException e) {
                throw new RuntimeException(new StringBuffer().append(versionKey)
                        .append(": ").append(e.getMessage()).toString());
            }
        }
        return needsData;
    }
    
    /**
     * Uses the stored block unless forced. Otherwise it fetches and blocks the calling thread
     * until write answers, null if it fails. The version preference is stored and flushed before the block
     * itself.
     */
    public String[] loadRemoteStrings(boolean forceRefresh) {
        if (!forceRefresh) {
            remoteBlock = fileStore.load(new StringBuffer().append("RemoteStringsBlock_").append(serverAddress).toString());
        }
        if (remoteBlock == null || forceRefresh) {
            // The wait below ends on this fetch's own answer, not on a block loaded before.
            remoteBlock = null;
            replied = false;
            AppState.getInstance().enqueue(new CellRecord(versionKey, this));
            synchronized (waitLock) {
                boolean waiting = true;
                while (waiting) {
                    if (remoteBlock == null && !replied) {
                        try {
                            // Interrupts are ignored, and the loop keeps waiting until a block
                            // arrives or write tells of a failure.
                            waitLock.wait();
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    } else {
                        waiting = false;
                    }
                }
            }
            // Nothing is stored, so the next start fetches again; the built-in strings stay.
            if (remoteBlock == null) {
                return null;
            }
            // The version preference is stored and flushed before the block itself, as described
            // above.
            byte[] data = remoteBlock;
            byte[] metadata;
            ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
            DataOutputStream metaWriter = new DataOutputStream(metaOut);
            try {
                metaWriter.writeUTF(versionKey);
                metadata = metaOut.toByteArray();
                metaWriter.close();
            } catch (IOException e) {
                throw new RuntimeException(new StringBuffer().append(versionKey)
                        .append(": ").append(e.getMessage()).toString());
            }
            String prefsKey = new StringBuffer().append("RemoteStringsVersionPref_")
                    .append(serverAddress).toString();
            fileStore.writeRecord(prefsKey, metadata);
            fileStore.flush();
            fileStore.saveBlob(data, new StringBuffer().append("RemoteStringsBlock_").append(serverAddress).toString());
        }
        String[] strings;
        InputStream input = new ByteArrayInputStream(remoteBlock);
        try {
            // The block is parsed with the locale held in serverAddress, and the chosen key
            // becomes versionKey.
            strings = parseStringResources(serverAddress, input, true);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                throw new RuntimeException(new StringBuffer().append(versionKey)
                        .append(": ").append(e.getMessage()).toString());
            }
        }
        return strings;
    }
    
    /**
     * The inverse of the route constructor: flags, options, the line as delta-coded legs, and
     * every leg except the destination leg built there.
     */
    public void writeProto(MessageBuffer proto) {
        if (needsRefresh) {
            proto.setInt(2, openCount);
        }
        if (isRemoteUrl) {
            proto.setInt(1, missedCount);
        }
        if (!StringUtil.isEmpty(serverAddress)) {
            proto.setString(6, serverAddress);
        }
        if (zoomLevel > 0) {
            proto.setInt(3, -1);
        }
        if (routeOptions != null) {
            proto.setMessage(4, routeOptions);
            proto.setMessage(5, protoData);
        }
        // Requires at least one point, since the first leg starts at point 0.
        Bytes cursor = routePoints[0];
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutput dataOut = new DataOutputStream(bytesOut);
        try {
            for (int i = 1; i < routePoints.length; ++i) {
                Bytes previous = routePoints[i - 1];
                int ulatDiff;
                // Unless the point format is 1, deltas are differences of pixel coordinates at
                // level 22. With index 1 they are raw latitude and longitude differences.
                if (Route.getPointFormat(source) != 1) {
                    Element level = Element.forLevel(22);
                    int ulat1 = routePoints[i].toPixelX(level);
                    int ulat2 = previous.toPixelX(level);
                    ulatDiff = ulat1 - ulat2;
                } else {
                    ulatDiff = routePoints[i].latitude - previous.latitude;
                }
                int ulngDiff;
                if (Route.getPointFormat(source) != 1) {
                    Element level = Element.forLevel(22);
                    int ulng1 = routePoints[i].toPixelY(level);
                    int ulng2 = previous.toPixelY(level);
                    ulngDiff = ulng1 - ulng2;
                } else {
                    ulngDiff = routePoints[i].longitude - previous.longitude;
                }
                // A jump that fits in shorts is added to the current leg; a larger one closes that
                // leg and starts a new one at this point.
                if (fitsShort(ulatDiff) && fitsShort(ulngDiff)) {
                    dataOut.writeShort(ulatDiff);
                    dataOut.writeShort(ulngDiff);
                } else {
                    MessageBuffer legProto = Route.encodeSegment(cursor, Route.getPointFormat(source));
                    byte[] legBytes = bytesOut.toByteArray();
                    MessageBuffer wrapped = Route.wrapProto(legProto, legBytes);
                    proto.addMessage(7, wrapped);
                    bytesOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(bytesOut);
                    cursor = routePoints[i];
                }
            }
        } catch (IOException e) {
            // Ignore
        }
        // The last open leg is always written, even if it holds no deltas.
        MessageBuffer legProto = Route.encodeSegment(cursor, Route.getPointFormat(source));
        byte[] legBytes = bytesOut.toByteArray();
        MessageBuffer entry = Route.wrapProto(legProto, legBytes);
        proto.addMessage(7, entry);
        // The final destination leg is left out, since the route constructor builds it again.
        for (int i = 0; i < stepLegs.length - 1; ++i) {
            CellRecord leg = stepLegs[i];
            MessageBuffer stepEntry = leg.protoData;
            proto.addMessage(10, stepEntry);
        }
    }
    
    /**
     * On a transit route (Route.isTransit tests its kind 1), a group of walking legs that is shown
     * expanded collapses: the step becomes collapsed and the listed legs after it are dropped.
     * The first step that is not host-ready ends the run and is kept. The selection is recorded on
     * the route.
     */
    public void removeStep(int index) {
        MapLayer step = routeSteps[index];
        if (!step.collapsed && source.isTransit()) {
            Vector updated = new Vector();
            boolean activated = false;
            for (int i = 0; i < routeSteps.length; ++i) {
                MapLayer current = routeSteps[i];
                if (i != index) {
                    if (!activated || i < index || !current.isListedStop()) {
                        activated = false;
                        updated.addElement(current);
                    }
                } else {
                    activated = true;
                    current.collapse();
                    updated.addElement(current);
                }
            }
            routeSteps = new MapLayer[updated.size()];
            updated.copyInto(routeSteps);
            Route.setSelectedIndex(source, index);
        }
    }
    
    /**
     * Expanding inserts a sub-step for each walking leg that follows, stopping at the first leg of
     * another type.
     */
    public void expandStep(int index) {
        MapLayer step = routeSteps[index];
        if (step.collapsed && source.isTransit()) {
            Vector expanded = new Vector();
            for (int i = 0; i < routeSteps.length; ++i) {
                MapLayer current = routeSteps[i];
                if (i == index) {
                    current.expand();
                    expanded.addElement(current);
                    for (int j = current.legIndex + 1; j < stepLegs.length; ++j) {
                        CellRecord leg = stepLegs[j];
                        if (leg.getLegType() == 2) {
                            int end = leg.getPointIndex();
                            Bytes position = routePoints[end];
                            String panoramaId = leg.getPanoramaId();
                            MapLayer sub = new MapLayer(leg, j, 4, end, position, panoramaId);
                            // Sub-steps are numbered from 2; with legIndex 3, legs 4 and 5 get
                            // levels 2 and 3.
                            sub.level = j - current.legIndex + 1;
                            expanded.addElement(sub);
                        } else {
                            break;
                        }
                    }
                } else {
                    expanded.addElement(current);
                }
            }
            routeSteps = new MapLayer[expanded.size()];
            expanded.copyInto(routeSteps);
        }
    }
    
    /**
     * Decodes the points, builds the step legs with a final destination leg, and then groups the
     * legs into display steps.
     */
    public CellRecord(Route source, MessageBuffer proto) {
        this.source = source;
        needsRefresh = proto.hasField(2);
        openCount = SearchResult.readInt(proto, 2);
        isRemoteUrl = proto.hasField(1);
        missedCount = SearchResult.readInt(proto, 1);
        serverAddress = SearchResult.readString(proto, 6);
        zoomLevel = SearchResult.readInt(proto, 3);
        int pointCount = 0;
        routeOptions = proto.getMessage(4);
        protoData = proto.getMessage(5);
        // The point format is reset, then taken from the first leg's start point.
        Route.setPointFormat(this.source, -1);
        // A first pass totals the points of every leg so the array can be sized before decoding.
        int legCount = proto.getCount(7);
        for (int i = 0; i < legCount; ++i) {
            MessageBuffer leg = proto.getMessageAt(7, i);
            pointCount += Route.countPoints(leg);
        }
        boolean success = true;
        int legStartIndex = 0;
        routePoints = new Bytes[pointCount];
        for (int i = 0; i < legCount; ++i) {
            MessageBuffer leg = proto.getMessageAt(7, i);
            MessageBuffer legStart = leg.getMessage(8);
            if (Route.getPointFormat(source) == -1) {
                Route.setPointFormat(source, Route.pointFormatOf(legStart));
            }
            // More legs than counted points ends decoding as a failure.
            if (legStartIndex >= routePoints.length) {
                success = false;
                break;
            }
            int currentIndex = legStartIndex + 1;
            routePoints[legStartIndex] = pointFromOptional(legStart);
            Element level;
            // A start point of kind 4 carries its own level for offsets; other kinds use level 0.
            if (legStart != null && SearchResult.readInt(legStart, 1) == 4) {
                MessageBuffer extra = legStart.getMessage(13);
                int zoomId = SearchResult.readInt(extra, 3);
                level = Element.forLevel(zoomId);
            } else {
                level = Element.forLevel(0);
            }
            byte[] deltas = leg.getBytes(9);
            if (deltas == null) {
                deltas = new byte[0];
            }
            DataInput deltaIn = new DataInputStream(new ByteArrayInputStream(deltas));
            boolean eof = false;
            while (true) {
                try {
                    short dx = deltaIn.readShort();
                    short dy = deltaIn.readShort();
                    // More deltas than counted points also ends decoding as a failure.
                    if (currentIndex >= routePoints.length) {
                        eof = false;
                        break;
                    }
                    Bytes prev = routePoints[currentIndex - 1];
                    Bytes delta;
                    // Format 4 steps by pixel offsets at the leg's level; other formats add the
                    // deltas to latitude and longitude.
                    if (Route.getPointFormat(source) != 4) {
                        delta = new Bytes(prev.latitude + dx, prev.longitude + dy);
                        routePoints[currentIndex++] = delta;
                    } else {
                        delta = prev.offset(dx, dy, level);
                        routePoints[currentIndex++] = delta;
                    }
                } catch (EOFException e) {
                    eof = true;
                    break;
                } catch (IOException e) {
                    eof = false;
                    break;
                }
            }
            // Only a leg that ends cleanly at the end of its data lets decoding go on.
            if (!eof) {
                success = false;
                break;
            }
            // Each leg starts at its estimated offset, not where the previous one ended
            legStartIndex += Route.countPoints(leg);
        }
        // Start and end are set only after a full decode, and dirty records whether it was full.
        if (success) {
            startPoint = routePoints[0];
            endPoint = routePoints[routePoints.length - 1];
        }
        dirty = success;
        int legEntryCount = proto.getCount(10);
        // One extra leg is kept for the destination, and legEnds has the same length.
        stepLegs = new CellRecord[legEntryCount + 1];
        legEnds = new Bytes[stepLegs.length];
        for (int i = 0; i < stepLegs.length - 1; ++i) {
            stepLegs[i] = new CellRecord(false, false, false, false, false, false, false);
            stepLegs[i].protoData = proto.getMessageAt(10, i);
            // Point indexes are clamped to the decoded points, so 50 on a 40 point line becomes 39
            // and -2 becomes 0.
            if (stepLegs[i].getPointIndex() >= routePoints.length - 1) {
                stepLegs[i].setPointIndex(routePoints.length - 1);
            }
            if (stepLegs[i].getPointIndex() < 0) {
                stepLegs[i].setPointIndex(0);
            }
            legEnds[i] = routePoints[stepLegs[i].getPointIndex()];
        }
        // The destination leg is named by the destination's own naming rule and placed at the last
        // point.
        stepLegs[stepLegs.length - 1] = new CellRecord(false, false, false, false, false, false, false);
        String finalText = "";
        if (!Route.getDestination(source).usesMyLocationName()) {
            if (!Route.getDestination(source).usesMapPointName()) {
                if (StringUtil.isEmpty(Route.getDestination(source).name)) {
                    finalText = Route.getDestination(source).address;
                } else {
                    finalText = Route.getDestination(source).name;
                }
            } else {
                finalText = Route.getMapPointName();
            }
        } else {
            finalText = Route.getMyLocationName();
        }
        stepLegs[stepLegs.length - 1].setPlaceName(finalText);
        stepLegs[stepLegs.length - 1].setPointIndex(routePoints.length - 1);
        if (!StringUtil.isEmpty(Route.getDestination(source).description)) {
            CellRecord other = stepLegs[stepLegs.length - 1];
            String altText = Route.getDestination(source).description;
            other.protoData.setString(16, altText);
        }
        CellRecord last = stepLegs[stepLegs.length - 1];
        // The route must hold at least one leg entry, since the destination leg takes its
        // departure, field 8, from the arrival of the leg before it.
        MessageBuffer template = stepLegs[stepLegs.length - 2].getArrivalTime();
        last.protoData.setMessage(8, template);
        legEnds[legEnds.length - 1] = endPoint;
        MapLayer current = null;
        Vector materialized = new Vector();
        for (int i = 0; i < stepLegs.length; ++i) {
            CellRecord leg = stepLegs[i];
            int endIndex = leg.getPointIndex();
            // Legs whose field 14 is false give no display step.
            if (leg.protoData.getBoolean(14) == false) {
                continue;
            }
            int legType = leg.getLegType();
            // On a transit route (isTransit: kind 1), consecutive type-2 (walking) legs merge into one
            // collapsed step that sums their field 3 and field 4 values. Otherwise each type-2 leg
            // becomes its own step.
            if (legType == 2) {
                if (current == null) {
                    int stepType;
                    if (source.isTransit()) {
                        stepType = 4;
                    } else {
                        stepType = 0;
                    }
                    current = new MapLayer(leg, i, stepType, endIndex,
                                routePoints[endIndex], leg.getPanoramaId());
                    if (source.isTransit()) {
                        current.level = 1;
                    }
                }
                current.distance += stepLegs[i].getDistance();
                current.duration += stepLegs[i].getDuration();
                if (!source.isTransit()) {
                    materialized.addElement(current);
                    current = null;
                } else {
                    current.collapse();
                }
            } else {
                // A pending walking group ends here and takes this leg's place name as where it
                // leads.
                if (current != null) {
                    current.cell.setPlaceName(stepLegs[i].getPlaceName());
                    materialized.addElement(current);
                    current = null;
                }
                // The destination leg becomes a type 3 step; any other leg a type 1 step, and on a
                // transit route also a type 2 step at the next leg's point.
                if (i == stepLegs.length - 1) {
                    int key = leg.getPointIndex();
                    materialized.addElement(new MapLayer(leg, i, 3, key,
                                routePoints[key], leg.getPanoramaId()));
                } else {
                    int key = leg.getPointIndex();
                    materialized.addElement(new MapLayer(leg, i, 1, key,
                                routePoints[key], leg.getPanoramaId()));
                    if (source.isTransit()) {
                        int key2 = stepLegs[i + 1].getPointIndex();
                        materialized.addElement(new MapLayer(leg, i, 2, key2,
                                    routePoints[key2], stepLegs[i + 1].getPanoramaId()));
                    }
                }
            }
        }
        routeSteps = new MapLayer[materialized.size()];
        materialized.copyInto(routeSteps);
    }
    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown on unchanged;
     * callers write "throw rethrow(e)" so the compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }
}

package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The device and its settings: the MIDlet's properties, the locale and its strings, the vendor's
 * keys, the store, images, fonts and dialogs.
 */
public class Platform implements Runnable, SourceProvider {

  /**
   * Created once, by init, under the class lock.
   */
  private static Platform instance;

  /** The running MIDlet; null until init(MIDlet). */
  private static MIDlet midlet;

  /** The strings set by setStrings; before that, the built-in /strings.dat is read. */
  private static String[] strings;

  private static CellRecord builtInStrings;

  /** Whether the last exchange with the server went through. */
  private static boolean online = true;

  private static String locale;

  /** Key codes of the soft keys, the clear key and a dedicated back key (0: none). */
  public static int leftSoftKey = -6;
  /**
   * MIDP defaults. initVendorSettings overrides them per vendor.
   */
  public static int rightSoftKey = -7;
  public static int clearKey = -8;
  public static int backKey = 0;

  /** Native lcdui Commands instead of soft keys drawn by the app. */
  public static boolean useCommands;

  /** The options menu is built from native Commands. */
  public static boolean nativeMenu;

  /** Right-to-left locale: left and right are swapped. */
  public static boolean mirrored;

  /** Measures the screen and maps key codes; never shown. */
  private static Canvas keyCanvas;

  /** The platform of the app canvas, holding its font factory. */
  public Platform canvasPlatform;

  private FontFactory fonts;

  private FileStore fileStore;

  /** The canvas platform: fonts come from the given factory. */
  public Platform(CanvasPainter fonts) {
    // The painter serves as the font factory that getFontFactory hands out through canvasPlatform.
    this.fonts = fonts;
  }

  /** The device platform; also the base of the location sources. */
  protected Platform() {
  }

  // *** location source: a source of my location that SessionCore holds (PresetSource,
  // CellIdSource). While active it looks for the position of the device's cell now and every
  // 30 s (ActionTarget), and tells the session of each position it finds. ***

  /** The session told of the positions. */
  protected SessionCore session;

  /** When the last position came (ms); 0 before. */
  public long lastUpdate;

  /** A position came since the source was made. */
  public boolean ready;

  /** Started and not stopped. */
  public boolean active;

  /** The cell of the last position; -1 before. */
  public int cellId = -1;

  public int lac = -1;

  /** The last position. */
  public Bytes lastPosition;

  /** Radius (m) of the last position. */
  protected int accuracy = 99999;

  /** A location source of the session. */
  protected Platform(SessionCore session) {
    this.session = session;
  }

  public int getAccuracy() {
    return accuracy;
  }

  /** A position is known. */
  public boolean isValid() {
    return lastPosition != null;
  }

  /** A satellite fix; a position of a cell never is. */
  public boolean isSecure() {
    return false;
  }

  /** The device reports its cell. */
  public boolean isAvailable() {
    return CellInfo.current().isSet();
  }

  public String getProviderName() {
    return "cell";
  }

  public synchronized void start() {
    // The check and the set happen under the lock, so a second start while active makes no second
    // thread.
    if (!active) {
      active = true;
      new Thread(this).start();
    }
  }

  public synchronized void stop() {
    // Only clears the flag. A look already running still finishes, but handleTimeout then
    // schedules no next one.
    active = false;
  }

  /** Stops and forgets the position. */
  public void release() {
    stop();
    // After this, isValid is false until a new position comes.
    lastPosition = null;
  }

  /** Looks for the position at once (start). */
  public void run() {
    try {
      // An IOException is logged and ends the look. A runtime exception still leaves the thread.
      handleTimeout();
    } catch (IOException e) {
      Logger.logError("LOC", e);
    }
  }

  /**
   * Looks for the position of the current cell when it is not known yet, then waits 30 s for the
   * next look while the source is active.
   */
  public void handleTimeout() throws IOException {
    try {
      CellInfo cell = CellInfo.current();
      // A look happens only while active and when the device reports a cell. It also needs no
      // known position or a different cell id or area code, so a resting device asks nothing new.
      if (active && cell.isSet() && (!isValid() || cell.major != cellId || cell.minor != lac)) {
        locate(cell);
      }
    } finally {
      // Runs even when locate throws, so one failed look doesn't stop later looks. Each wait runs
      // on a new thread.
      if (active) {
        new Thread(new ActionTarget(this)).start();
      }
    }
  }

  /** Finds the position of the cell and calls setPosition; a source that is no locator finds none. */
  protected void locate(CellInfo cell) throws IOException {
  }

  /** Takes the position found for a cell and tells the session. */
  protected void setPosition(int cellId, int lac, Bytes point, int accuracy) {
    // Every field is set before the session is told, so the session reads the new cell, accuracy
    // and time from this source.
    this.cellId = cellId;
    this.lac = lac;
    this.accuracy = accuracy;
    this.lastPosition = point;
    this.lastUpdate = System.currentTimeMillis();
    this.ready = true;
    session.notifyCode(point, this);
  }

  // *** Sony Ericsson cell reader: the cell of the system properties com.sonyericsson.net.* ***

  /** The radix of each reading: cell id, area code, country, network, home country, home network. */
  private int[] radix;

  /**
   * Each flag turns its reading from the form the device gives (hex for the cell id and the area
   * code, decimal for the codes) to the other one; the start passes none.
   */
  public Platform(boolean cellIdOther, boolean lacOther, boolean mccOther, boolean mncOther,
      boolean homeMccOther, boolean homeMncOther) {
    boolean[] other = {cellIdOther, lacOther, mccOther, mncOther, homeMccOther, homeMncOther};
    radix = new int[6];
    for (int i = 0; i < 6; i++) {
      // The XOR flips the usual radix. The first two readings default to 16 and the rest to 10.
      // For example, cellIdOther true gives 10, and mccOther true gives 16.
      radix[i] = (i < 2) != other[i] ? 16 : 10;
    }
  }

  public CellInfo getSource() {
    String[] names = {"cellid", "lac", "cmcc", "cmnc", "hmcc", "hmnc"};
    int[] values = new int[6];
    for (int i = 0; i < 6; i++) {
      values[i] = Preferences.getIntProperty("com.sonyericsson.net." + names[i], radix[i]);
    }
    // Readings this source doesn't have are passed as -1.
    return CellInfo.createNow(null, -1, values[0], values[1], -1, values[2], values[3], values[4],
        values[5], -1);
  }

  /** Sets up the platform of the given MIDlet. */
  public static void init(MIDlet m) {
    midlet = m;
    init();
  }

  /** Makes sure the platform exists. */
  public static synchronized void init() {
    if (instance == null) {
      instance = new Platform();
      // The language is the first two characters, e.g. "pt" of "pt_BR". "iw" is Java's older code
      // for Hebrew, so both codes count.
      locale = CellRecord.normalizeLocale(System.getProperty("microedition.locale"));
      String language = locale.length() > 2 ? locale.substring(0, 2) : locale;
      mirrored = "ar".equals(language) || "he".equals(language) || "iw".equals(language)
          || "fa".equals(language) || "ur".equals(language);
    }
  }

  public static Platform getInstance() {
    init();
    return instance;
  }

  /**
   * Fills the key statics from the vendor in microedition.platform. Devices the app can't draw
   * soft keys on (BlackBerry) use native Commands.
   */
  public void initVendorSettings() {
    // Lower-cased, so prefixes match in any case. An empty name matches no vendor and keeps the
    // defaults.
    String name = getDeviceName().toLowerCase();
    if (name.startsWith("sonyericsson")) {
      backKey = -11;
    } else if (name.startsWith("motorola") || name.startsWith("moto")) {
      leftSoftKey = -21;
      rightSoftKey = -22;
    } else if (name.startsWith("siemens") || name.startsWith("sie-")) {
      leftSoftKey = -1;
      rightSoftKey = -4;
      clearKey = -12;
    } else if (name.startsWith("rim") || name.startsWith("blackberry")) {
      useCommands = true;
    }
    // A native menu is used exactly when native Commands are.
    nativeMenu = useCommands;
  }

  // *** properties ***

  /** A property of the JAD or manifest; null when missing or before init(MIDlet). */
  public String getProperty(String name) {
    return midlet == null ? null : midlet.getAppProperty(name);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = getProperty(name);
    // Any value other than "true" (ignoring case and surrounding spaces) gives false, not the
    // default.
    return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim());
  }

  public int getInt(String name, int defaultValue) {
    String value = getProperty(name);
    try {
      // A value that doesn't parse falls back to the default, just like a missing one.
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** microedition.platform, or "" when the device does not tell. */
  public String getDeviceName() {
    String name = System.getProperty("microedition.platform");
    return name == null ? "" : name;
  }

  /** The MIDlet-Version of the JAD. */
  public static String getVersion() {
    String version = getInstance().getProperty("MIDlet-Version");
    return version == null ? "" : version;
  }

  // *** locale and strings ***

  /** The device locale, e.g. en or pt_BR. */
  public static String getLocale() {
    init();
    return locale;
  }

  public void setStrings(String[] table) {
    // A null table is ignored and the strings already set stay.
    if (table != null) {
      strings = table;
    }
  }

  /** String number id of the table; before setStrings, of the built-in /strings.dat. */
  public static synchronized String getString(int id) {
    if (strings != null) {
      // An id past the end of the table throws ArrayIndexOutOfBoundsException.
      return strings[id];
    }
    if (builtInStrings == null) {
      // The built-in table is read once, on first use, under the class lock.
      builtInStrings = CellRecord.create(getLocale());
    }
    return builtInStrings.getStringAt(id);
  }

  // *** build flags ***

  public static boolean isChina() {
    return "zh_CN".equals(getLocale());
  }

  /** A build for a carrier: the JAD property CarrierBuild. */
  public static boolean isCarrierBuild() {
    return getInstance().getBoolean("CarrierBuild", false);
  }

  /** A build without cell-id location: the JAD property Restricted. */
  public static boolean isRestricted() {
    return getInstance().getBoolean("Restricted", false);
  }

  /** Experiment groups leave out the control group: the JAD property ExcludeControlGroup. */
  public static boolean excludesControlGroup() {
    return getInstance().getBoolean("ExcludeControlGroup", false);
  }

  /** The network dispatcher tells here whether the server was reached. */
  public static void setOnline(boolean reached) {
    online = reached;
  }

  public static boolean isOnline() {
    return online;
  }

  // *** device flags ***

  private static synchronized Canvas getKeyCanvas() {
    if (keyCanvas == null) {
      // This canvas is never shown. It exists only to answer size and key-code questions.
      keyCanvas = new Canvas() {
        protected void paint(Graphics g) {
        }
      };
    }
    return keyCanvas;
  }

  /**
   * A touch build: the JAD property Touchscreen. The canvas takes no pointer events, so a device
   * with a pointer is driven by its keys unless the build says otherwise.
   */
  public static boolean isTouchMode() {
    return getInstance().getBoolean("Touchscreen", false);
  }

  /** A touch device without a keypad, such as a tablet. */
  public static boolean isTouchOnly() {
    return isTouchMode() && isTablet();
  }

  /** The app draws its own soft key bar. */
  public static boolean hasSoftKeys() {
    return !useCommands;
  }

  public static boolean hasBackKey() {
    return backKey != 0;
  }

  private static int shortSide() {
    Canvas c = getKeyCanvas();
    return Math.min(c.getWidth(), c.getHeight());
  }

  /** The short side of the screen is at least 240 pixels. */
  public static boolean isHighResolution() {
    // For example, a 240x320 screen is high resolution but not a tablet, and 480x800 is a tablet.
    return shortSide() >= 240;
  }

  public static boolean isCompact() {
    return !isHighResolution();
  }

  /** The short side of the screen is at least 480 pixels. */
  public static boolean isTablet() {
    return shortSide() >= 480;
  }

  public static boolean isHandheld() {
    return !isTablet();
  }

  /** A landscape screen. */
  public static boolean isFullscreen() {
    Canvas c = getKeyCanvas();
    // A square screen does not count as landscape.
    return c.getWidth() > c.getHeight();
  }

  /** Touch targets are made larger on touch screens with many pixels. */
  public static boolean needsLargeTargets() {
    return isTouchMode() && isHighResolution();
  }

  /** Lists have room for a second label line. */
  public static boolean preferSecondaryLabel() {
    return isHighResolution();
  }

  // *** keys ***

  /** The MIDP game action of a key code; 0 for a code that is no key. */
  public static int getGameAction(int keyCode) {
    try {
      // MIDP throws IllegalArgumentException for a code that is no key. That case reads as 0.
      return getKeyCanvas().getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  /** The direction of a game action; left and right swap when mirrored. */
  public int mapGameAction(Canvas canvas, int gameAction) {
    if (mirrored && gameAction == Canvas.LEFT) {
      return Canvas.RIGHT;
    }
    if (mirrored && gameAction == Canvas.RIGHT) {
      return Canvas.LEFT;
    }
    return gameAction;
  }

  /** FIRE, but not a soft key that a device also reports as FIRE. */
  public boolean isSelectKey(Canvas canvas, int keyCode) {
    // Checked first because some devices also report a soft key as FIRE.
    if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
      return false;
    }
    try {
      return canvas.getGameAction(keyCode) == Canvas.FIRE;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  // *** store ***

  /**
   * The store: the record store, with blobs in files when JSR-75 gives a writable folder.
   */
  public synchronized FileStore getFileStore() {
    if (fileStore == null) {
      FileStore records = new RecordFileStore();
      String root = null;
      if (midlet != null && FileStorage.isFileApiAvailable(midlet)) {
        // Without JSR-75 or a writable data folder, the record store alone is used.
        root = FileStorage.findWritableRoot(midlet, "data");
      }
      // Built once and kept. Later calls return the same store.
      fileStore = root == null ? records : new FileStorage(root, records);
    }
    return fileStore;
  }

  // *** images ***

  public Platform getImageFactory() {
    return this;
  }

  /** An image of the resources. */
  public Image2 loadImage(String name) throws IOException {
    return new Image2(Image.createImage(name));
  }

  /** A mutable image. */
  public Image2 createImage(int width, int height) {
    return new Image2(Image.createImage(width, height));
  }

  /** Decodes a PNG (or other format the device reads). */
  public Image2 createImage(byte[] data, int offset, int length) {
    return new Image2(Image.createImage(data, offset, length));
  }

  public Image2 createImage(int[] rgb, int width, int height, boolean alpha) {
    return new Image2(Image.createRGBImage(rgb, width, height, alpha));
  }

  // *** fonts ***

  /** The canvas platform's fonts; before the canvas exists, fonts of default sizes. */
  public FontFactory getFontFactory() {
    if (canvasPlatform != null) {
      // Once the canvas exists its fonts win. Otherwise default-size fonts are made once and kept.
      return canvasPlatform.fonts;
    }
    if (fonts == null) {
      fonts = new CompactStyleItem(0);
    }
    return fonts;
  }

  /**
   * The renderer a text is drawn with: the font, or the font with the theme's glyph sheet when
   * the text holds characters of the sheet. The line and style hints don't change the choice.
   */
  public static TextRenderer fitRenderer(TextRenderer font, String text, int lines, int style) {
    CharUtil theme = CharUtil.getDefault();
    if (theme != null && theme.sheet != null) {
      // A non-negative advance means the sheet has the character. One such character is enough to
      // use the sheet. An empty text keeps the plain font.
      for (int i = 0; i < text.length(); i++) {
        if (theme.sheet.getAdvanceWidth(text.charAt(i)) >= 0) {
          return new SessionCore(font, theme.sheet);
        }
      }
    }
    return font;
  }

  // *** dialogs ***

  /** A text-input dialog reporting to the navigator. */
  public Controller createController(Navigator navigator, String title, CommandSpec ok,
      CommandSpec cancel) {
    // Needs init(MIDlet) first, since it asks for the display of the stored MIDlet.
    return new Controller(Display.getDisplay(midlet), navigator, title, ok, cancel);
  }

  public DateTimeForm createDatePicker(Navigator navigator, String title, CommandSpec ok,
      CommandSpec cancel) {
    return new DateTimeForm(Display.getDisplay(midlet), navigator, title, ok, cancel);
  }
}

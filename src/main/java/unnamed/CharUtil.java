package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A results page: the search request, the page of results its reply becomes, and the page kept
 * across a restart.
 */
public class CharUtil implements Stream, Persistable {

  // *** results page: a page of search results, and the search request whose reply fills it ***

  /** Request type of a search. */
  static final int SEARCH = 12;

  /** Results a page holds unless the search asks for another count. */
  static final int PAGE_SIZE = 10;

  /**
   * The page's message. The search: 1 query, 2 mode, 3 type, 4 index, 5 label, 6 source, 7 and 8
   * latitude and longitude of the point searched near (microdegrees), 9 offset of the page's first
   * result, 10 page size. The reply adds: 11 the results (SEARCH_RESULT messages), 12 total count,
   * 13 note, 14 source url, 15 source name, 16 the options a refinement offers, 17 the name of the
   * place searched near. The search, the reply and the saved page are all this message.
   */
  private MessageBuffer message;
  /**
   * Empty rather than null, so size() and the loops work before any reply.
   */
  private SearchResult[] results = new SearchResult[0];
  /**
   * -1 means no selection; current() then returns null.
   */
  private int selectedResult = -1;
  private byte cursorState;
  private boolean restored;
  /** The browser that shows the page once the reply has filled it; null for a page read back. */
  private SavedSearchBrowser browser;

  /** The query. */
  public String query;
  public String label;
  public int mode;
  public int pageStart;
  /** The number of results of the whole search; -1 when the server did not say. */
  public int totalCount = -1;
  public boolean paged;
  public EdgeNode edgeNode;
  public String name;
  public String[] options = new String[0];
  public String resultNote;
  public boolean showDetails;
  public String sourceName;
  public String cacheKey;
  public int queryOffset;

  /**
   * A search for query near center, for results from offset on; browser shows the page when the
   * reply comes.
   */
  public CharUtil(SavedSearchBrowser browser, String query, int mode, int type, int index, String label,
      String source, Bytes center, int offset) {
    MessageBuffer m = new MessageBuffer(null);
    // A null query is stored as an empty string.
    m.setString(1, query == null ? "" : query);
    m.setInt(2, mode);
    m.setInt(3, type);
    m.setInt(4, index);
    if (label != null) {
      m.setString(5, label);
    }
    if (source != null) {
      m.setString(6, source);
    }
    if (center != null) {
      m.setInt(7, center.latitude);
      m.setInt(8, center.longitude);
    }
    m.setInt(9, offset);
    // The page size is always set here; the results constructor may override it afterwards.
    m.setInt(10, PAGE_SIZE);
    this.browser = browser;
    setMessage(m);
  }

  /** A page that holds the given results, e.g. one place; count 0 keeps the default page size. */
  public CharUtil(SearchResult[] results, String query, int start, int count) {
    // No browser is given, so readFrom on this page hands it to no browser.
    this(null, query, 2, 2, -1, null, null, null, start);
    if (count > 0) {
      message.setInt(10, count);
    }
    for (int i = 0; i < results.length; i++) {
      // The results also go into field 11 so that writeTo saves them. setMessage ran before they
      // were added, so the array is set directly below.
      message.addMessage(11, results[i].proto);
    }
    this.results = results;
  }

  private void setMessage(MessageBuffer m) {
    message = m;
    // Absent fields fall back to defaults, so a bare saved message still yields a usable page.
    query = m.hasField(1) ? m.getString(1) : "";
    mode = m.hasField(2) ? m.getInt(2) : 2;
    label = m.hasField(5) ? m.getString(5) : null;
    pageStart = m.hasField(9) ? m.getInt(9) : 0;
    queryOffset = pageStart;
    cacheKey = query;
    // paged only records whether the reply gave a total count.
    paged = m.hasField(12);
    totalCount = paged ? m.getInt(12) : -1;
    resultNote = m.hasField(13) ? m.getString(13) : null;
    sourceName = m.hasField(15) ? m.getString(15) : "";
    name = m.hasField(17) ? m.getString(17) : query;
    options = new String[m.getCount(16)];
    for (int i = 0; i < options.length; i++) {
      options[i] = m.getStringAt(16, i);
    }
    results = new SearchResult[m.getCount(11)];
    for (int i = 0; i < results.length; i++) {
      MessageBuffer proto = new MessageBuffer(MessageSchema.SEARCH_RESULT);
      // A result that fails to parse is logged and still built from the partly filled proto, so
      // there is one entry per field 11 message.
      try {
        proto.parse(m.getMessageAt(11, i).toByteArray());
      } catch (IOException e) {
        Logger.logError("SEARCH", e);
      }
      results[i] = SearchResult.fromProto(proto);
    }
    // Any new message clears the selection.
    selectedResult = -1;
  }

  /** The same search asking for the page that starts at offset. */
  public final CharUtil subPage(int offset) {
    // The message is copied through bytes so that the new page shares no message with this one.
    MessageBuffer m = new MessageBuffer(null);
    try {
      m.parse(message.toByteArray());
    } catch (IOException e) {
      Logger.logError("SEARCH", e);
    }
    // Reply fields 11 to 17 are removed, leaving only the search fields 1 to 10 for the new
    // request.
    for (int tag = 11; tag <= 17; tag++) {
      while (m.getCount(tag) > 0) {
        m.removeAt(tag, 0);
      }
    }
    m.setInt(9, offset);
    // The browser and edgeNode carry over, so the reply to the new page is shown by the same
    // browser.
    return new CharUtil(m, browser, edgeNode);
  }

  private CharUtil(MessageBuffer m, SavedSearchBrowser browser, EdgeNode edgeNode) {
    this.browser = browser;
    this.edgeNode = edgeNode;
    setMessage(m);
  }

  /** A page another answer carries (a panorama's answer, its field 3). */
  public CharUtil(MessageBuffer m) {
    this(m, null, null);
  }

  /** The page's index (field 4); 0 when the message has none. */
  public final int getIndex() {
    return SearchResult.readInt(message, 4);
  }

  public final String getQuery() {
    return query;
  }

  public final int getPageSize() {
    // When field 10 is absent, PAGE_SIZE applies; for example, pageStart 20 with size 10 is page
    // 2.
    return message.hasField(10) ? message.getInt(10) : PAGE_SIZE;
  }

  public final int getPageNumber() {
    return pageStart / getPageSize();
  }

  public final int getMatchCount() {
    // When the total is unknown (-1), the count of this page's results stands in.
    return totalCount != -1 ? totalCount : results.length;
  }

  public final String getSourceUrl() {
    return message.hasField(14) ? message.getString(14) : null;
  }

  /** Whether the refinement offers options beside its fixed choices. */
  public final boolean hasOptions() {
    return options.length > 0;
  }

  /** Whether the selected result carries flag. */
  public final boolean selectedHasFlag(short flag) {
    SearchResult result = (SearchResult) current();
    return result != null && result.hasFlag(flag);
  }

  /** The results the map overlay marks. */
  public final Measurable[] getResults() {
    return results;
  }

  /** A page read back from the store is not logged again as a new result. */
  public final void setRestored(boolean restored) {
    this.restored = restored;
    showDetails = !restored;
  }

  /** A page read back is shown again when it holds results. */
  public final boolean isRestoredWithResults() {
    return restored && results.length > 0;
  }

  /** Reads a page saved with writeTo. */
  public static CharUtil read(DataInput in) throws IOException {
    // The page has no browser, so reading it back hands it to no browser; readFrom replaces its
    // message.
    CharUtil page = new CharUtil(new SearchResult[0], "", 0, 0);
    page.readFrom(in);
    return page;
  }

  // Stream: the results, the selected one and the cursor state (0 none, 1 marker, 2 details, 3 list)

  public final int getIndexAt(int index) {
    return index;
  }

  public final Describable getElementAt(int index) {
    return results[index];
  }

  public final int size() {
    return results.length;
  }

  public final Describable current() {
    // setPosition does not check the range; an out-of-range position makes current() return null.
    return selectedResult >= 0 && selectedResult < results.length ? results[selectedResult] : null;
  }

  public final void setPosition(int pos) {
    selectedResult = pos;
  }

  public final int position() {
    return selectedResult;
  }

  public final byte readByte() {
    return cursorState;
  }

  public final void writeByte(byte b) {
    cursorState = b;
  }

  // Persistable: the page goes to the server as a search, and the reply is read into it

  public final boolean isVisible() {
    return true;
  }

  /** A search goes out at once. */
  public final boolean isEnabled() {
    return true;
  }

  public final int getKind() {
    return SEARCH;
  }

  /** An int length, then the message. */
  public final void writeTo(DataOutput out) throws IOException {
    // The int length prefix is what readBytes expects. out must also be an OutputStream, such as a
    // DataOutputStream.
    out.writeInt(message.getSerializedSize());
    message.writeTo((OutputStream) out);
  }

  /** Reads a reply (or a saved page) and hands the page to its browser. */
  public final boolean readFrom(DataInput in) throws IOException {
    MessageBuffer m = new MessageBuffer(null);
    m.parse(readBytes(in));
    setMessage(m);
    // setMessage leaves showDetails untouched, so it is set again here; a restored page keeps
    // details off.
    showDetails = !restored;
    if (browser != null) {
      // The page reaches the browser through the display's queue, not by a direct call.
      browser.display.enqueue(new StreamTask(browser, this));
    }
    return true;
  }

  private static byte[] readBytes(DataInput in) throws IOException {
    // A negative length throws NegativeArraySizeException; a short stream makes readFully throw
    // EOFException.
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return data;
  }

  // *** widget factory and theme: the glyph sheet, the default font, the screens' panes ***

  /** Space between a floating pane and the screen edge. */
  public static final int margin = 2;

  private static CharUtil defaultTheme;

  /** Measures the screen: a full-screen canvas reports the whole display. */
  private static javax.microedition.lcdui.Canvas screen;

  /** Where full-screen panes and pickers start. */
  public int originX;
  public int originY;
  /** The glyph sheet the text widgets draw their \001 glyphs from. */
  public KeyHandler sheet;
  /** The default font. */
  public TextRenderer font;
  /** The area the options panel may take: top and bottom edge, and the right edge it hangs from. */
  public int top;
  public int bottom;
  public int sideOffset;

  /**
   * The theme for the given font size (1 small .. 3 large), its panes starting at (x, y).
   */
  public CharUtil(int x, int y, int fontSize) {
    originX = x;
    originY = y;
    font = Platform.getInstance().getFontFactory().createTextRenderer(fontSize, false, false, 0, false);
    sheet = new IconCache(Integer.MAX_VALUE);
    top = y;
    // bottom excludes the soft-key bar; sideOffset is the full width, so the options panel hangs
    // from the screen's right edge.
    bottom = getScreenHeight(false);
    sideOffset = getScreenWidth();
  }

  public static void setDefault(CharUtil theme) {
    defaultTheme = theme;
  }

  public static CharUtil getDefault() {
    return defaultTheme;
  }

  /** The text that draws glyph c of the sheet (TextLayout's \001 escape). */
  public static String toText(char c) {
    // Two chars: the \001 escape, then the glyph.
    return new StringBuffer(2).append('\001').append(c).toString();
  }

  /**
   * The lit phase of the blinking map cursor (the other phase is '\ued1a'): the stronger glyph on
   * the dark satellite style.
   */
  public static char getCursorChar(AppState map) {
    return map.isInverted() ? '\ued1c' : '\ued1b';
  }

  /** A route of an earlier run is saved, so the help summary offers to show it again. */
  public static boolean hasRouteHint() {
    // A non-negative size of the saved-directions record counts as a saved route.
    return Platform.getInstance().getFileStore().sizeOf("PROTO_SAVED_DIRECTIONS_DB") >= 0;
  }

  /** The address the saved route leads to, or null. */
  public static String getAddress() {
    // setDefault must have been called first, with a theme whose sheet is an IconCache (the theme
    // constructor makes one).
    Route route = DirectionsScreen.loadSavedDirections((IconCache) defaultTheme.sheet);
    if (route == null || Route.getDestination(route) == null) {
      return null;
    }
    return Route.getDestination(route).address;
  }

  public static int getLineHeight() {
    return defaultTheme.font.getLineHeight();
  }

  /** Glyphs are square, one line high. */
  public static int getIconWidth() {
    return getLineHeight();
  }

  /**
   * A list filling the inner area of a pane or a picker's page; the caller sets it as the pane's
   * child or the picker's page.
   */
  public static ListContainer createList(OutlinedContainer holder) {
    return new ListContainer(0, 0, holder.getInnerWidth(), holder.getHeight(), Platform.isTouchMode());
  }

  /** The first item from index on that takes focus, or null. */
  public static Item findFocusable(ListContainer list, int index) {
    // Here index counts all children, not only focusable ones (unlike itemAt).
    for (int i = index; i < list.getChildCount(); i++) {
      if (list.getChild(i).takesFocus()) {
        return list.getChild(i);
      }
    }
    return null;
  }

  /** The item's index among the list's items that take focus, or -1. */
  public static int indexOfItem(ListContainer list, Item item) {
    int index = 0;
    for (int i = 0; i < list.getChildCount(); i++) {
      if (list.getChild(i) == item) {
        return index;
      }
      if (list.getChild(i).takesFocus()) {
        index++;
      }
    }
    return -1;
  }

  /** The item at index among the list's items that take focus, or null. */
  public static Item itemAt(ListContainer list, int index) {
    for (int i = 0; i < list.getChildCount(); i++) {
      // index falls only on focusable children; for example, index 1 returns the second focusable
      // item.
      if (list.getChild(i).takesFocus() && index-- == 0) {
        return list.getChild(i);
      }
    }
    return null;
  }

  public static boolean hasMultipleTabs(HorizontalPicker picker) {
    return picker.getItems().size() > 1;
  }

  public int getScreenWidth() {
    return getScreen().getWidth();
  }

  /**
   * The screen height; without the soft-key bar unless full, when the app draws its soft keys.
   */
  public int getScreenHeight(boolean full) {
    int height = getScreen().getHeight();
    if (!full && Platform.hasSoftKeys()) {
      // The soft-key bar takes one line plus 4 pixels; a 16-pixel line leaves the height 20 pixels
      // short.
      height -= font.getLineHeight() + 4;
    }
    return height;
  }

  private static javax.microedition.lcdui.Canvas getScreen() {
    if (screen == null) {
      // This canvas is never shown and serves only for measuring; full-screen mode makes it report
      // the whole display.
      screen = new javax.microedition.lcdui.Canvas() {
        protected void paint(javax.microedition.lcdui.Graphics g) {
        }
      };
      screen.setFullScreenMode(true);
    }
    return screen;
  }

  /**
   * A pane with an empty list as its child: inset by margin from the screen edges or filling the
   * screen from the origin, and fitting its height to the list or keeping the full height.
   */
  public Pane createPane(boolean inset, boolean fitToContent) {
    int x = inset ? margin : originX;
    int y = inset ? margin : originY;
    // Inset on a 240-pixel screen: x is 2 and the width is 236.
    int width = getScreenWidth() - x - (inset ? margin : 0);
    int height = getScreenHeight(false) - y - (inset ? margin : 0);
    Pane pane = new Pane(x, y, width, height, !fitToContent);
    pane.setChild(createList(pane));
    return pane;
  }

  /** The path of the image resource called name. */
  public String resolveResource(String name) {
    return "/" + name + ".png";
  }

  /** Steps of the eight compass directions, clockwise from up, in thousandths. */
  private static final int[] ARROW_DX = {0, 707, 1000, 707, 0, -707, -1000, -707};
  private static final int[] ARROW_DY = {-1000, -707, 0, 707, 1000, 707, 0, -707};

  /**
   * Draws an arrow centred on (x, y), one line long, that points in one of the eight compass
   * directions (0 up, then clockwise); a selected arrow is filled orange, else white.
   */
  public void drawArrow(CanvasPainter painter, int x, int y, int direction, boolean selected) {
    int r = font.getLineHeight() / 2;
    // direction & 7 wraps any int into 0..7, so 9 becomes 1 and -1 becomes 7. With r 8, a diagonal
    // step is 707 * 8 / 1000 = 5.
    int dx = ARROW_DX[direction & 7] * r / 1000;
    int dy = ARROW_DY[direction & 7] * r / 1000;
    // tip ahead of the centre; the back corners beside the tail, across the direction
    int x1 = x + dx;
    int y1 = y + dy;
    // The back corners sit 3/4 of a step sideways. For direction 0 and r 8: the tip is at (x,
    // y-8), the corners at (x+6, y+8) and (x-6, y+8).
    int x2 = x - dx - dy * 3 / 4;
    int y2 = y - dy + dx * 3 / 4;
    int x3 = x - dx + dy * 3 / 4;
    int y3 = y - dy - dx * 3 / 4;
    // Fill first, then outline, so the black edge is drawn over the fill.
    painter.setColor(selected ? 0xFFFF9900 : 0xFFFFFFFF);
    painter.fillTriangleShape(x1, y1, x2, y2, x3, y3);
    painter.setColor(0xFF000000);
    painter.drawTriangleOutline(x1, y1, x2, y2, x3, y3);
  }

  /** Draws glyph icon of the sheet centred on (x, y). */
  public void drawIcon(CanvasPainter painter, int x, int y, char icon) {
    sheet.drawGlyph(icon, painter, x - sheet.getAdvanceWidth(icon) / 2, y - sheet.getLeftBearing(icon) / 2);
  }
}

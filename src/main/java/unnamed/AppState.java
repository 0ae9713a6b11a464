package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * The network dispatcher: one instance per run (create/getInstance) that sends the queued requests in
 * order on its own thread to the server, as HTTP POSTs, and hands each reply to its request's readFrom.
 * <p>
 * Envelope, request body: int version, long clientId, UTF platform id, UTF device name, UTF language,
 * short n and n (UTF name, UTF value) parameters, short m and m requests, each a short type, an int
 * length and that many bytes (what writeTo wrote). Reply body: short m and m replies in the requests'
 * order, each a short type, an int length and that many bytes (what readFrom reads).
 * <p>
 * A request whose isEnabled() is true is sent at once; others wait up to BATCH_DELAY ms to go in one
 * envelope with the next ones.
 */
public class AppState implements Runnable {

  /** Version of the envelope. */
  public static final int VERSION = 1;

  /** Longest wait, in ms, of a request that is not urgent before its envelope is sent. */
  static final long BATCH_DELAY = 1000;

  /** Wait, in ms, before an envelope that could not be sent is tried again. */
  static final long RETRY_DELAY = 5000;

  private static AppState instance;

  /** The remote-strings record of this run. */
  public CellRecord appRecord;

  /** Bytes sent and received this run; added to the saved stats at exit. */
  public int usage;

  /** Times the server moved this client to another address (an HTTP redirect) this run. */
  public int changedBaseServers;

  /** Random id of this client: sent in each envelope, and picks the experiment group. */
  public long clientId;

  private String serverAddress;
  private String platformId;
  private String deviceName;
  private String language;

  /** Name and value pairs sent once, in the init envelope that finishInit releases. */
  private final Vector parameters = new Vector();
  private boolean initPending;

  private final Vector queue = new Vector();
  private long firstQueued;
  private Thread worker;
  private boolean running;

  private AppState(String serverAddress, String platformId, String deviceName, String language) {
    this.serverAddress = serverAddress;
    this.platformId = platformId;
    this.deviceName = deviceName;
    this.language = language;
    this.clientId = new Random().nextLong();
  }

  /**
   * Makes the dispatcher of this run; requests queue up until initialize starts sending.
   */
  public static synchronized AppState create(String serverAddress, String platformId,
      String deviceName, String language) {
    instance = new AppState(serverAddress, platformId, deviceName, language);
    return instance;
  }

  public static synchronized AppState getInstance() {
    return instance;
  }

  public static synchronized void clearInstance() {
    instance = null;
  }

  /**
   * The JAD's BuildType property, or null.
   */
  public static String getBuildType() {
    return Platform.getInstance().getProperty("BuildType");
  }

  /**
   * Starts the worker thread: from now on queued requests are sent.
   */
  public synchronized void initialize() {
    if (worker == null) {
      running = true;
      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * Adds a parameter to the init envelope (e.g. "gzip", "true").
   */
  public synchronized void addParameter(String name, String value) {
    parameters.addElement(new String[] {name, value});
  }

  /**
   * Releases the init envelope with the parameters added so far, even if no request waits.
   */
  public synchronized void finishInit() {
    initPending = true;
    notifyAll();
  }

  /**
   * Queues a request; requests are sent in the order they come.
   */
  public synchronized void enqueue(Persistable request) {
    if (queue.isEmpty()) {
      firstQueued = System.currentTimeMillis();
    }
    queue.addElement(request);
    notifyAll();
  }

  /**
   * Stops the worker once the envelope being sent (if any) is done; what is still queued is dropped.
   */
  public synchronized void shutdown() {
    running = false;
    notifyAll();
  }

  /**
   * Takes the next envelope's requests from the queue, waiting until one is urgent, the oldest has
   * waited BATCH_DELAY or the init envelope is released; null once shut down.
   */
  private synchronized Vector takeBatch() throws InterruptedException {
    while (running) {
      boolean urgent = initPending;
      for (int i = 0; i < queue.size() && !urgent; i++) {
        urgent = ((Persistable) queue.elementAt(i)).isEnabled();
      }
      long wait = BATCH_DELAY;
      if (!queue.isEmpty()) {
        wait = firstQueued + BATCH_DELAY - System.currentTimeMillis();
      }
      if (urgent || (!queue.isEmpty() && wait <= 0)) {
        Vector batch = new Vector();
        for (int i = 0; i < queue.size(); i++) {
          batch.addElement(queue.elementAt(i));
        }
        queue.removeAllElements();
        return batch;
      }
      wait(queue.isEmpty() ? 0 : wait);
    }
    return null;
  }

  /**
   * Puts a batch that could not be sent back at the front of the queue.
   */
  private synchronized void requeue(Vector batch) {
    for (int i = batch.size() - 1; i >= 0; i--) {
      queue.insertElementAt(batch.elementAt(i), 0);
    }
    firstQueued = System.currentTimeMillis();
  }

  public void run() {
    try {
      Vector batch;
      while ((batch = takeBatch()) != null) {
        boolean init;
        synchronized (this) {
          init = initPending;
          initPending = false;
        }
        byte[] reply;
        try {
          reply = post(writeEnvelope(batch, init));
        } catch (IOException e) {
          // no connection: the requests that have a failure path are told, the others go again
          // after a while
          Logger.logError("NET", e);
          Platform.setOnline(false);
          synchronized (this) {
            initPending |= init;
          }
          requeue(fail(batch));
          Thread.sleep(RETRY_DELAY);
          continue;
        }
        Platform.setOnline(true);
        if (reply == null) {
          fail(batch);
        } else {
          try {
            readEnvelope(batch, reply);
          } catch (IOException e) {
            Logger.logError("NET", e);
            fail(batch);
          }
        }
      }
    } catch (InterruptedException e) {
      // the worker ends
    }
  }

  private byte[] writeEnvelope(Vector batch, boolean init) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(VERSION);
      out.writeLong(clientId);
      out.writeUTF(platformId == null ? "" : platformId);
      out.writeUTF(deviceName == null ? "" : deviceName);
      out.writeUTF(language == null ? "" : language);
      int count = init ? parameters.size() : 0;
      out.writeShort(count);
      for (int i = 0; i < count; i++) {
        String[] pair = (String[]) parameters.elementAt(i);
        out.writeUTF(pair[0]);
        out.writeUTF(pair[1]);
      }
      out.writeShort(batch.size());
      for (int i = 0; i < batch.size(); i++) {
        Persistable request = (Persistable) batch.elementAt(i);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        request.writeTo(new DataOutputStream(payload));
        out.writeShort(request.getKind());
        out.writeInt(payload.size());
        payload.writeTo(out);
      }
    } catch (IOException e) {
      // writes to memory do not fail
    }
    return bytes.toByteArray();
  }

  /**
   * POSTs the body to the server and returns the reply body, or null if the server refused it;
   * follows a redirect to a new address.
   */
  private byte[] post(byte[] body) throws IOException {
    while (true) {
      HttpConnection conn = (HttpConnection) Connector.open(serverAddress);
      try {
        conn.setRequestMethod(HttpConnection.POST);
        conn.setRequestProperty("Content-Type", "application/binary");
        conn.setRequestProperty("Content-Length", String.valueOf(body.length));
        OutputStream os = conn.openOutputStream();
        os.write(body);
        os.close();
        usage += body.length;
        int code = conn.getResponseCode();
        String moved = conn.getHeaderField("Location");
        if ((code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP
            || code == HttpConnection.HTTP_TEMP_REDIRECT) && moved != null) {
          serverAddress = moved;
          changedBaseServers++;
          continue;
        }
        if (code != HttpConnection.HTTP_OK) {
          // the server refused the envelope: it is not tried again (run tells its requests)
          Logger.log(Logger.ERROR, "NET", "HTTP " + code);
          return null;
        }
        InputStream is = conn.openInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) > 0) {
          reply.write(buf, 0, n);
        }
        is.close();
        usage += reply.size();
        return reply.toByteArray();
      } finally {
        conn.close();
      }
    }
  }

  /**
   * Hands each reply, as a stream over its own bytes, to the readFrom of the request it answers.
   */
  private void readEnvelope(Vector batch, byte[] body) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    int count = in.readUnsignedShort();
    if (count != batch.size()) {
      throw new IOException("replies " + count + " for " + batch.size() + " requests");
    }
    for (int i = 0; i < count; i++) {
      Persistable request = (Persistable) batch.elementAt(i);
      int type = in.readUnsignedShort();
      byte[] reply = new byte[in.readInt()];
      in.readFully(reply);
      // its reply is in: a failure of the rest of the envelope is not told to it
      batch.setElementAt(null, i);
      try {
        request.readFrom(new DataInputStream(new ByteArrayInputStream(reply)));
      } catch (IOException e) {
        Logger.logError("NET " + type, e);
        tell(request);
      }
    }
  }

  /**
   * Tells the requests of a batch that failed, each through the failure path its class has;
   * returns those that have none.
   */
  private static Vector fail(Vector batch) {
    Vector untold = new Vector();
    for (int i = 0; i < batch.size(); i++) {
      Persistable request = (Persistable) batch.elementAt(i);
      if (request != null && !tell(request)) {
        untold.addElement(request);
      }
    }
    return untold;
  }

  /**
   * A resource request's writer gets null, as for a status other than 200; a route ends with the
   * status of a result without one (4). False for a request without a failure path.
   */
  private static boolean tell(Persistable request) {
    if (request instanceof Route) {
      ((Route) request).status = 4;
      return true;
    }
    return request instanceof CellRecord && ((CellRecord) request).noReply();
  }

  // *** map store: the map view's centre, zoom level and tiles ***

  /** Side of a map tile, in pixels. */
  static final int TILE_SIZE = 128;

  /** Request type of map tiles and of satellite tiles (drawn in another style). */
  static final int MAP_TILES = 30;
  static final int SATELLITE_TILES = 31;

  /** Zoom level the view starts at, and the finest level of each style. */
  static final int START_LEVEL = 13;
  static final int MAP_MAX_LEVEL = 19;
  static final int SATELLITE_MAX_LEVEL = 18;

  /** Size of the map view in pixels; -1 until the first paint gives it. */
  public int viewWidth;
  public int viewHeight;

  private Bytes center;
  private Element viewport;
  private SettingsStore settings;

  /** Tiles kept, by key, and the bytes they hold; trimmed to maxTiles and maxBytes. */
  private Hashtable tiles;
  private Vector tileOrder;
  private int maxBytes;
  private int maxTiles;
  /** Most tiles asked at once. */
  private int maxPending;
  /** The view must stand still this long (ms) before its tiles are asked. */
  private int delay;
  private long lastMove;
  private Timer timer;

  /** Tiles asked and not yet filled, by key; a discarded request clears it. */
  private Hashtable cache;
  /** Request type of the tile style shown. */
  private int store;

  /** Traffic pages being asked (pending) and arrived (loaded), by key. */
  private final Hashtable trafficPending = new Hashtable();
  private final Hashtable trafficLoaded = new Hashtable();

  private String message;
  private long messageEnd;

  /**
   * The map store. width and height are -1 when not yet known; maxBytes and maxTiles bound the tiles
   * kept, maxPending the tiles asked at once, and delay (ms) is how long the view must stand still
   * before its tiles are asked.
   */
  public AppState(int width, int height, int maxBytes, int maxTiles, int maxPending, int delay) {
    this(null, null, null, null);
    this.viewWidth = width;
    this.viewHeight = height;
    this.maxBytes = maxBytes;
    this.maxTiles = maxTiles;
    this.maxPending = maxPending;
    this.delay = delay;
    this.tiles = new Hashtable();
    this.tileOrder = new Vector();
    this.cache = new Hashtable();
    this.store = MAP_TILES;
    this.center = CellRecord.getDefaultLatLon();
    this.viewport = Element.forLevel(START_LEVEL);
    MapHost.map = this;
  }

  public final void setSettings(SettingsStore settings) {
    this.settings = settings;
  }

  static SettingsStore getView(AppState map) {
    return map.settings;
  }

  static int getStore(AppState map) {
    return map.store;
  }

  static Hashtable getCache(AppState map) {
    return map.cache;
  }

  public final Element getViewport() {
    return viewport;
  }

  public final Bytes getCenter() {
    return center;
  }

  public final void navigate(Element level) {
    if (level != null && level != viewport) {
      viewport = level;
      moved();
    }
  }

  public final void setCenter(Bytes point) {
    if (point != null) {
      center = point;
      moved();
    }
  }

  /**
   * Pans the view by a number of screen pixels.
   */
  public final void moveBy(int dx, int dy) {
    setCenter(center.offset(dx, dy, viewport));
  }

  final boolean isMoving() {
    return System.currentTimeMillis() - lastMove < delay;
  }

  private void moved() {
    lastMove = System.currentTimeMillis();
    repaint();
  }

  private void repaint() {
    if (settings != null) {
      settings.repaint();
    }
  }

  /**
   * Puts the screen position of a point into out.
   */
  public final void project(Bytes point, Point out) {
    out.x = point.toPixelX(viewport) - center.toPixelX(viewport) + viewWidth / 2;
    out.y = point.toPixelY(viewport) - center.toPixelY(viewport) + viewHeight / 2;
  }

  public final Point toScreen(Bytes point) {
    Point p = new Point();
    project(point, p);
    return p;
  }

  /**
   * True when the point shows in the view; edges tells whether a point on the view's edge counts.
   */
  public final boolean contains(Bytes point, boolean edges) {
    Point p = toScreen(point);
    if (edges) {
      return p.x >= 0 && p.y >= 0 && p.x <= viewWidth && p.y <= viewHeight;
    }
    return p.x > 0 && p.y > 0 && p.x < viewWidth && p.y < viewHeight;
  }

  /** The satellite style has a dark background, so overlays are drawn stronger on it. */
  public final boolean isInverted() {
    return store == SATELLITE_TILES;
  }

  /**
   * Shows satellite tiles instead of map tiles (or back); the tiles of the other style are dropped.
   */
  public final void setSatelliteView(boolean satellite) {
    int style = satellite ? SATELLITE_TILES : MAP_TILES;
    if (style != store) {
      store = style;
      synchronized (this) {
        tiles.clear();
        tileOrder.removeAllElements();
        cache.clear();
      }
      if (viewport.zoomLevel > maxLevelFor(center)) {
        viewport = Element.forLevel(maxLevelFor(center));
      }
      moved();
    }
  }

  /**
   * The finest zoom level drawn at a point: the satellite style stops earlier, and a point without
   * detailed coverage two levels earlier still.
   */
  public final int maxLevelFor(Bytes point) {
    int max = isInverted() ? SATELLITE_MAX_LEVEL : MAP_MAX_LEVEL;
    return hasDetailedCoverage(point) ? max : max - 2;
  }

  /** Web Mercator is drawn in detail up to 85 degrees of latitude. */
  public static boolean hasDetailedCoverage(Bytes point) {
    return point != null && Math.abs(point.latitude) <= 85000000;
  }

  /**
   * The finest zoom level at which all the points fit in the view (type is the kind of what they
   * stand for, which does not change the fit).
   */
  public final Element find(Bytes[] points, int type) {
    Element level = Element.forLevel(maxLevelFor(center));
    while (level.zoomOut() != null && !fits(points, level)) {
      level = level.zoomOut();
    }
    return level;
  }

  private boolean fits(Bytes[] points, Element level) {
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int i = 0; i < points.length; i++) {
      if (points[i] != null) {
        minX = Math.min(minX, points[i].toPixelX(level));
        maxX = Math.max(maxX, points[i].toPixelX(level));
        minY = Math.min(minY, points[i].toPixelY(level));
        maxY = Math.max(maxY, points[i].toPixelY(level));
      }
    }
    return maxX - minX <= viewWidth && maxY - minY <= viewHeight;
  }

  /**
   * Zooms to the finest level at which a span (microdegrees of longitude and latitude) around the
   * centre fits in the view.
   */
  public final void projectSize(int spanX, int spanY) {
    navigate(find(new Bytes[] {
        new Bytes(center.latitude - spanY / 2, center.longitude - spanX / 2),
        new Bytes(center.latitude + spanY / 2, center.longitude + spanX / 2)}, 0));
  }

  /**
   * Shows a message over the map for a while: duration 1 is short, 2 normal, 3 long.
   */
  public final void notifyUser(String text, int duration) {
    message = text;
    messageEnd = System.currentTimeMillis() + duration * 2000;
    repaint();
  }

  /** Centres the map on a layer's point and shows its caption. */
  public final void show(MapLayer layer) {
    setCenter(layer.location);
    notifyUser(layer.icon, 2);
  }

  public final boolean isMessageShowing() {
    return message != null && System.currentTimeMillis() < messageEnd;
  }

  /**
   * Forgets the tiles asked and not answered, so that they are asked again.
   */
  public final synchronized void cancelTile(int seq) {
    for (Enumeration e = cache.elements(); e.hasMoreElements();) {
      ((Tile) e.nextElement()).pending = 0;
    }
    cache.clear();
  }

  /**
   * Drops the filled tiles from the tiles being asked; returns how many are still asked.
   */
  private synchronized int countPending() {
    for (Enumeration e = cache.elements(); e.hasMoreElements();) {
      Tile tile = (Tile) e.nextElement();
      if (tile.pending <= 0) {
        cache.remove(tile.key);
      }
    }
    return cache.size();
  }

  /**
   * Draws the tiles that show, asking the missing ones; traffic (where the program offers it), the
   * centre cursor, a 100 m scale and the message are drawn over them when asked for.
   */
  public final void render(CanvasPainter g, boolean traffic, boolean cursor, boolean scale,
      boolean showMessage) {
    if (viewWidth < 0) {
      viewWidth = g.getClipWidth();
      viewHeight = g.getClipHeight();
    }
    Element level = viewport;
    int left = center.toPixelX(level) - viewWidth / 2;
    int top = center.toPixelY(level) - viewHeight / 2;
    int worldTiles = level.pixelSize / TILE_SIZE;
    TileRequest request = null;
    boolean still = !isMoving();
    int asked = countPending();
    for (int ty = floorDiv(top); ty <= floorDiv(top + viewHeight - 1); ty++) {
      for (int tx = floorDiv(left); tx <= floorDiv(left + viewWidth - 1); tx++) {
        int sx = tx * TILE_SIZE - left;
        int sy = ty * TILE_SIZE - top;
        if (ty < 0 || ty >= worldTiles) {
          g.setColor(0xffe0e0e0);
          g.fillRectangle(sx, sy, TILE_SIZE, TILE_SIZE);
          continue;
        }
        TileKey key = new TileKey(((tx % worldTiles) + worldTiles) % worldTiles, ty, level.zoomLevel);
        Tile tile = getTile(key);
        if (tile.image != null) {
          g.graphics.drawImage(tile.image, sx, sy, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setColor(isInverted() ? 0xff202020 : 0xffeeeae0);
          g.fillRectangle(sx, sy, TILE_SIZE, TILE_SIZE);
          if (still && tile.pending == 0 && tile.timestamp == 0 && asked < maxPending) {
            if (request == null) {
              request = new TileRequest(this);
            }
            int dx = sx + TILE_SIZE / 2 - viewWidth / 2;
            int dy = sy + TILE_SIZE / 2 - viewHeight / 2;
            tile.pending++;
            asked++;
            cache.put(key, tile);
            request.addTile(tile, dx * dx + dy * dy);
          }
        }
        if (traffic) {
          drawTraffic(g, key, sx, sy, still);
        }
      }
    }
    if (request != null) {
      getInstance().enqueue(request);
    } else if (!still) {
      repaintLater();
    }
    // the routes the overlay holds: each one's line, and a dot at each of its step points
    Alignment overlay = settings != null ? settings.getOverlay() : null;
    Measurable[] marks = overlay != null ? overlay.items : null;
    for (int m = 0; marks != null && m < marks.length; m++) {
      if (marks[m] instanceof TileGrid) {
        TileGrid grid = (TileGrid) marks[m];
        Bytes[] line = grid.getHeaderCells();
        g.setColor(marks[m] instanceof CellRecord ? ((CellRecord) marks[m]).color : grid.indexAt(0));
        for (int i = 1; i < line.length; i++) {
          Point a = toScreen(line[i - 1]);
          Point b = toScreen(line[i]);
          for (int d = -1; d <= 1; d++) {
            g.drawLineSegment(a.x + d, a.y, b.x + d, b.y);
            g.drawLineSegment(a.x, a.y + d, b.x, b.y + d);
          }
        }
        Bytes[] stops = grid.getFooterCells();
        for (int i = 0; i < stops.length; i++) {
          Point p = toScreen(stops[i]);
          g.setColor(grid.indexAt(i));
          g.fillRectangle(p.x - 3, p.y - 3, 7, 7);
        }
      }
    }
    if (cursor) {
      g.setColor(0xff000000);
      g.drawLineSegment(viewWidth / 2 - 6, viewHeight / 2, viewWidth / 2 + 6, viewHeight / 2);
      g.drawLineSegment(viewWidth / 2, viewHeight / 2 - 6, viewWidth / 2, viewHeight / 2 + 6);
    }
    if (scale) {
      // 100 m at the centre's zoom level
      int length = level.toPixels(100);
      g.setColor(0xff000000);
      g.drawLineSegment(4, viewHeight - 4, 4 + length, viewHeight - 4);
    }
    if (showMessage && isMessageShowing()) {
      drawBar(g, message, viewHeight / 2);
    }
  }

  private static int floorDiv(int pixel) {
    return pixel >= 0 ? pixel / TILE_SIZE : -((TILE_SIZE - 1 - pixel) / TILE_SIZE);
  }

  /**
   * Repaints once the view has stood still for the delay, so that its tiles are then asked.
   */
  private synchronized void repaintLater() {
    if (timer == null) {
      timer = new Timer();
    }
    timer.schedule(new TimerTask() {
      public void run() {
        repaint();
      }
    }, delay);
  }

  /**
   * The kept tile of a key, or a new empty one (kept too), dropping the oldest over the limits.
   */
  private synchronized Tile getTile(TileKey key) {
    Tile tile = (Tile) tiles.get(key);
    if (tile == null) {
      tile = new Tile(key);
      tiles.put(key, tile);
    } else {
      tileOrder.removeElement(tile);
    }
    tileOrder.addElement(tile);
    int bytes = 0;
    for (int i = 0; i < tileOrder.size(); i++) {
      bytes += ((Tile) tileOrder.elementAt(i)).getSize();
    }
    while (tileOrder.size() > 1 && (tileOrder.size() > maxTiles || bytes > maxBytes)) {
      Tile old = (Tile) tileOrder.elementAt(0);
      tileOrder.removeElementAt(0);
      tiles.remove(old.key);
      bytes -= old.getSize();
    }
    return tile;
  }

  /**
   * Colours the roads of a key's traffic page by speed, asking the page when missing or stale.
   */
  private void drawTraffic(CanvasPainter g, TileKey key, int sx, int sy, boolean still) {
    Board page = (Board) trafficLoaded.get(key);
    if ((page == null || page.isStale()) && still && trafficPending.get(key) == null) {
      EntryCollection request = new EntryCollection(this);
      Board asked = page != null ? page : new Board(key);
      trafficPending.put(key, asked);
      request.addRecord(asked);
      getInstance().enqueue(request);
    }
    if (page == null || page.getRoads() == null) {
      return;
    }
    SpeedPoint[][] roads = page.getRoads();
    for (int r = 0; r < roads.length; r++) {
      for (int i = 0; i < roads[r].length; i++) {
        SpeedPoint p = roads[r][i];
        if (!p.isSpeedValid()) {
          continue;
        }
        // count and index are the point's place in the tile, in 1/256 of its side
        int x = sx + p.count * TILE_SIZE / 256;
        int y = sy + p.index * TILE_SIZE / 256;
        g.setColor(p.speed < 25 ? 0xffd00000 : p.speed < 50 ? 0xffe0c000 : 0xff00b000);
        g.fillRectangle(x - 2, y - 2, 5, 5);
      }
    }
  }

  static Hashtable getPending(AppState map) {
    return map.trafficPending;
  }

  static Hashtable getLoaded(AppState map) {
    return map.trafficLoaded;
  }

  // *** status view: one line of status text over the bottom of the screen ***

  private String status;

  /**
   * The status view.
   */
  public AppState() {
    this(null, null, null, null);
  }

  /**
   * Sets the status text; null hides the status line.
   */
  public final void setStatus(String text) {
    status = text;
  }

  /**
   * Draws the status line, or while a message is shown (notifyUser) the message in its place.
   */
  public final void drawStatus(CanvasPainter g) {
    String text = isMessageShowing() ? message : status;
    if (text != null) {
      drawBar(g, text, g.getClipY() + g.getClipHeight() - CharUtil.getDefault().font.getHeight2() - 4);
    }
  }

  /** A bar of black text in a black frame on light yellow, in the theme's plain font. */
  private static void drawBar(CanvasPainter g, String text, int y) {
    TextRenderer font = CharUtil.getDefault().font;
    int height = font.getHeight2() + 4;
    int width = g.getClipWidth();
    g.setColor(0xe0ffffe0);
    g.fillRectangle(g.getClipX(), y, width, height);
    g.setColor(0xff000000);
    g.drawRectangle(g.getClipX(), y, width - 1, height - 1);
    font.drawText(g, text, g.getClipX() + (width - font.measureWidth(text)) / 2, y + 2);
  }

  // *** search shown on the map: the results page shown and the item the list focuses ***

  /** Text of the item the list focuses when it is laid out again. */
  private String focusKey;

  /** Remembers the results page shown (its query; offset is where its results start). */
  public final void setQueryKey(String key, int offset) {
    focusKey = key;
  }

  /** The list focuses again the item whose text is key when it is laid out. */
  public final void setQuery(String key) {
    focusKey = key;
  }

  public final String getFocusKey() {
    return focusKey;
  }

  /** The latitude span (microdegrees) the view shows. */
  public final int getDefaultStart() {
    return Math.abs(center.offset(0, -viewHeight / 2, viewport).latitude
        - center.offset(0, viewHeight / 2, viewport).latitude);
  }

  /** The longitude span (microdegrees) the view shows. */
  public final int getDefaultCount() {
    return Math.abs(center.offset(viewWidth / 2, 0, viewport).longitude
        - center.offset(-viewWidth / 2, 0, viewport).longitude);
  }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

/**
 * Three uses share this class.
 * <p>
 * A scroll model (ListContainer): {@link #extent} is the extent of everything that can be shown
 * and {@link #window} the window that is visible of it, both in the list's coordinates. The four
 * direction codes given to the constructor stand for up, down, left and right.
 * <p>
 * A batch request of records addressed by TileKey (base of TileRequest and EntryCollection): the
 * request body is a short count and the keys (writeKeys); the reply is a short count and, for each
 * record, its key, an int length and that many bytes, handed to loadRecord.
 * <p>
 * A traffic page (type 26 record of one key): the speeds of the roads in the key, read as a short
 * count of roads and each road's SpeedPoints.
 * <p>
 * And unpack, which inflates compressed image bytes.
 */
public class Board implements Persistable {

  /** A traffic page older than this (ms) is asked again. */
  private static final long STALE_AGE = 5 * 60 * 1000;

  // *** scroll model ***
  public final Bounds extent = new Bounds();
  public final Bounds window = new Bounds();
  /** Pixels that scroll moves the window by. */
  public int scrollStep = 10;
  /**
   * Direction codes; any code matching none of up, down or left is taken as right by isAtEdge,
   * scroll, hasRoomFor and revealEdge.
   */
  private int up;
  private int down;
  private int left;
  private int right;

  // *** batch request ***
  private int type;

  // *** traffic page ***
  public TileKey key;
  /**
   * Zero until setData, so a page with no data yet counts as stale.
   */
  private long time;
  private SpeedPoint[][] roads;

  public Board(int up, int down, int left, int right) {
    this.up = up;
    this.down = down;
    this.left = left;
    this.right = right;
  }

  public Board(int type) {
    this.type = type;
  }

  public Board(TileKey key) {
    this.key = key;
  }

  // *** scroll model ***

  public final void setSize(int width, int height) {
    // The origin is not re-clamped here, so the window may stand past the extent until setOrigin
    // or tryResize runs.
    window.set(window.x, window.y, width, height);
  }

  /**
   * Sets the extent and keeps the visible window inside it.
   */
  public final void setViewport(int x, int y, int width, int height) {
    extent.set(x, y, width, height);
    // The extent must be set first, since setOrigin clamps against it.
    setOrigin(window.x, window.y);
  }

  /**
   * Sets the visible window's size; true when it changed.
   */
  public final boolean tryResize(int width, int height) {
    if (window.width == width && window.height == height) {
      return false;
    }
    window.set(window.x, window.y, width, height);
    // A larger window may now reach past the extent's far edge, so the origin is clamped again.
    setOrigin(window.x, window.y);
    return true;
  }

  public final void setBounds(int x, int y, int width, int height) {
    // Taken as given, without clamping to the extent.
    window.set(x, y, width, height);
  }

  /**
   * Moves the visible window to (x, y), kept inside the extent (its top left wins when the window
   * is larger).
   */
  public final void setOrigin(int x, int y) {
    // Max outside min makes the top left win. With extent x 0, width 100 and window width 30, x
    // stays in 0..70, so 90 gives 70. With window width 150 the min gives -50 and the max gives 0.
    x = Math.max(extent.x, Math.min(x, extent.x + extent.width - window.width));
    y = Math.max(extent.y, Math.min(y, extent.y + extent.height - window.height));
    window.set(x, y, window.width, window.height);
  }

  /**
   * True when a window of this size can stand at (x, y) inside the extent.
   */
  public final boolean canPlace(int x, int y, int width, int height) {
    // The max lets a window larger than the extent stand only at the extent's top left.
    return x >= extent.x && y >= extent.y
        && x <= Math.max(extent.x, extent.x + extent.width - width)
        && y <= Math.max(extent.y, extent.y + extent.height - height);
  }

  /**
   * True when the window is at the extent's edge in the direction, so it cannot scroll that way.
   */
  public final boolean isAtEdge(int direction) {
    if (direction == up) {
      return window.y <= extent.y;
    }
    if (direction == down) {
      return window.y + window.height >= extent.y + extent.height;
    }
    if (direction == left) {
      return window.x <= extent.x;
    }
    // Any other code is right.
    return window.x + window.width >= extent.x + extent.width;
  }

  /**
   * Scrolls the window scrollStep pixels in the direction.
   */
  public final void scroll(int direction) {
    int dx = 0;
    int dy = 0;
    if (direction == up) {
      dy = -scrollStep;
    } else if (direction == down) {
      dy = scrollStep;
    } else if (direction == left) {
      dx = -scrollStep;
    } else {
      dx = scrollStep;
    }
    // Clamped, so near an edge the move is shorter than scrollStep and at the edge it does
    // nothing.
    setOrigin(window.x + dx, window.y + dy);
  }

  /**
   * True when the rectangle lies wholly in the visible window.
   */
  public final boolean fits(Bounds b) {
    return b.x >= window.x && b.y >= window.y
        && b.x + b.width <= window.x + window.width
        && b.y + b.height <= window.y + window.height;
  }

  /**
   * True when the rectangle's edge on the side of the direction lies beyond the visible window, so
   * the window can scroll that way toward it.
   */
  public final boolean hasRoomFor(Bounds b, int direction) {
    if (direction == up) {
      return b.y < window.y;
    }
    if (direction == down) {
      return b.y + b.height > window.y + window.height;
    }
    if (direction == left) {
      return b.x < window.x;
    }
    return b.x + b.width > window.x + window.width;
  }

  /**
   * Scrolls toward the direction until the rectangle's edge on that side shows.
   */
  public final void revealEdge(int direction, Bounds b) {
    if (direction == up) {
      // The min only ever moves up; it stays put when the top already shows.
      setOrigin(window.x, Math.min(window.y, b.y));
    } else if (direction == down) {
      setOrigin(window.x, Math.max(window.y, b.y + b.height - window.height));
    } else if (direction == left) {
      setOrigin(Math.min(window.x, b.x), window.y);
    } else {
      setOrigin(Math.max(window.x, b.x + b.width - window.width), window.y);
    }
  }

  /**
   * Scrolls the least that shows the rectangle; its top left wins when it is larger than the window.
   */
  public final void setView(Bounds b) {
    int x = window.x;
    int y = window.y;
    // Far edges go first and near edges last, so the top left wins. With window x 0, width 50 and
    // b at x 100, width 80: x becomes 130, then 100.
    if (b.x + b.width > x + window.width) {
      x = b.x + b.width - window.width;
    }
    if (b.x < x) {
      x = b.x;
    }
    if (b.y + b.height > y + window.height) {
      y = b.y + b.height - window.height;
    }
    if (b.y < y) {
      y = b.y;
    }
    setOrigin(x, y);
  }

  // *** batch request ***

  public int getKind() {
    return type;
  }

  /** The user waits on the records, so the request goes at once. */
  public boolean isEnabled() {
    return true;
  }

  public boolean isVisible() {
    return false;
  }

  public boolean isPersistent() {
    return false;
  }

  public boolean isCacheable() {
    return false;
  }

  /**
   * Does nothing here.
   */
  public void onResize(int oldByteSize) {
  }

  public void onPrune(int newByteSize) {
  }

  public void addRecord(Board r) {
  }

  public void writeRecords(DataOutput dos) throws IOException {
  }

  public void writeTo(DataOutput dos) throws IOException {
    // The body is only what writeRecords writes; writeKeys is the helper for it.
    writeRecords(dos);
  }

  /**
   * Writes a short count and the keys.
   */
  public static void writeKeys(TileKey[] keys, DataOutput dos) throws IOException {
    // The count must fit in 16 bits, since writeShort keeps only the low 16.
    dos.writeShort(keys.length);
    for (int i = 0; i < keys.length; i++) {
      keys[i].writeTo(dos);
    }
  }

  /**
   * Reads the reply: for each record its key and bytes, handed to loadRecord with its index.
   */
  public boolean readFrom(DataInput dis) throws IOException {
    // Unsigned, 0..65535. With zero, loadRecord is never called and the read still succeeds.
    int count = dis.readUnsignedShort();
    for (int i = 0; i < count; i++) {
      TileKey tk = TileKey.readFrom(dis);
      // A negative length throws NegativeArraySizeException.
      byte[] data = new byte[dis.readInt()];
      // Throws EOFException when the reply ends early.
      dis.readFully(data);
      // The index is the record's position in the reply.
      loadRecord(i, tk, data);
    }
    // The results of loadRecord are not looked at.
    return true;
  }

  /**
   * Takes one record of the reply; true when it does not belong to this request.
   */
  public boolean loadRecord(int recordId, TileKey tk, byte[] data) throws IOException {
    return false;
  }

  // *** traffic page ***

  /**
   * Reads a short count of roads and each road's SpeedPoints, stamped with the current time.
   */
  public final void readFrom(DataInputStream dis) throws IOException {
    // Unsigned count of roads; each road is read with this page's key.
    SpeedPoint[][] read = new SpeedPoint[dis.readUnsignedShort()][];
    for (int i = 0; i < read.length; i++) {
      read[i] = SpeedPoint.readAll(key, dis);
    }
    // Stamped at read time; isStale measures from here.
    setData(System.currentTimeMillis(), read);
  }

  public final void setData(long time, SpeedPoint[][] roads) {
    this.time = time;
    // The array is kept as given.
    this.roads = roads;
  }

  public final SpeedPoint[][] getRoads() {
    return roads;
  }

  public final boolean isStale() {
    // Read at t, the page is stale after t + 300000 ms.
    return time + STALE_AGE < System.currentTimeMillis();
  }

  /**
   * The bytes a zlib stream packs (images sent compressed).
   */
  public static byte[] unpack(byte[] packed) {
    try {
      InputStream in = new InflatingStream(new ByteArrayInputStream(packed));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      // Reads until the stream gives no more bytes.
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      // Corrupt data becomes an unchecked exception; only the message is kept.
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}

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
 * A scroll model (ListContainer): {@link #viewport} is the extent of everything that can be shown
 * and {@link #content} the window that is visible of it, both in the list's coordinates. The four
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
  public final Bounds viewport = new Bounds();
  public final Bounds content = new Bounds();
  /** Pixels that one activate scrolls. */
  public int searchLimit = 10;
  private int up;
  private int down;
  private int left;
  private int right;

  // *** batch request ***
  private int type;

  // *** traffic page ***
  public TileKey key;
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
    content.set(content.x, content.y, width, height);
  }

  /**
   * Sets the extent and keeps the visible window inside it.
   */
  public final void setViewport(int x, int y, int width, int height) {
    viewport.set(x, y, width, height);
    setOrigin(content.x, content.y);
  }

  /**
   * Sets the visible window's size; true when it changed.
   */
  public final boolean tryResize(int width, int height) {
    if (content.width == width && content.height == height) {
      return false;
    }
    content.set(content.x, content.y, width, height);
    setOrigin(content.x, content.y);
    return true;
  }

  public final void setBounds(int x, int y, int width, int height) {
    content.set(x, y, width, height);
  }

  /**
   * Moves the visible window to (x, y), kept inside the extent (its top left wins when the window
   * is larger).
   */
  public final void setOrigin(int x, int y) {
    x = Math.max(viewport.x, Math.min(x, viewport.x + viewport.width - content.width));
    y = Math.max(viewport.y, Math.min(y, viewport.y + viewport.height - content.height));
    content.set(x, y, content.width, content.height);
  }

  /**
   * True when a window of this size can stand at (x, y) inside the extent.
   */
  public final boolean canPlace(int x, int y, int width, int height) {
    return x >= viewport.x && y >= viewport.y
        && x <= Math.max(viewport.x, viewport.x + viewport.width - width)
        && y <= Math.max(viewport.y, viewport.y + viewport.height - height);
  }

  /**
   * True when the window is at the extent's edge in the direction, so it cannot scroll that way.
   */
  public final boolean isFlagSet(int direction) {
    if (direction == up) {
      return content.y <= viewport.y;
    }
    if (direction == down) {
      return content.y + content.height >= viewport.y + viewport.height;
    }
    if (direction == left) {
      return content.x <= viewport.x;
    }
    return content.x + content.width >= viewport.x + viewport.width;
  }

  /**
   * Scrolls the window searchLimit pixels in the direction.
   */
  public final void activate(int direction) {
    int dx = 0;
    int dy = 0;
    if (direction == up) {
      dy = -searchLimit;
    } else if (direction == down) {
      dy = searchLimit;
    } else if (direction == left) {
      dx = -searchLimit;
    } else {
      dx = searchLimit;
    }
    setOrigin(content.x + dx, content.y + dy);
  }

  /**
   * True when the rectangle lies wholly in the visible window.
   */
  public final boolean fits(Bounds b) {
    return b.x >= content.x && b.y >= content.y
        && b.x + b.width <= content.x + content.width
        && b.y + b.height <= content.y + content.height;
  }

  /**
   * True when the rectangle's edge on the side of the direction lies beyond the visible window, so
   * the window can scroll that way toward it.
   */
  public final boolean hasRoomFor(Bounds b, int direction) {
    if (direction == up) {
      return b.y < content.y;
    }
    if (direction == down) {
      return b.y + b.height > content.y + content.height;
    }
    if (direction == left) {
      return b.x < content.x;
    }
    return b.x + b.width > content.x + content.width;
  }

  /**
   * Scrolls toward the direction until the rectangle's edge on that side shows.
   */
  public final void assign(int direction, Bounds b) {
    if (direction == up) {
      setOrigin(content.x, Math.min(content.y, b.y));
    } else if (direction == down) {
      setOrigin(content.x, Math.max(content.y, b.y + b.height - content.height));
    } else if (direction == left) {
      setOrigin(Math.min(content.x, b.x), content.y);
    } else {
      setOrigin(Math.max(content.x, b.x + b.width - content.width), content.y);
    }
  }

  /**
   * Scrolls the least that shows the rectangle; its top left wins when it is larger than the window.
   */
  public final void setView(Bounds b) {
    int x = content.x;
    int y = content.y;
    if (b.x + b.width > x + content.width) {
      x = b.x + b.width - content.width;
    }
    if (b.x < x) {
      x = b.x;
    }
    if (b.y + b.height > y + content.height) {
      y = b.y + b.height - content.height;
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

  public void onResize(int oldByteSize) {
  }

  public void onPrune(int newByteSize) {
  }

  public void addRecord(Board r) {
  }

  public void writeRecords(DataOutput dos) throws IOException {
  }

  public void writeTo(DataOutput dos) throws IOException {
    writeRecords(dos);
  }

  /**
   * Writes a short count and the keys.
   */
  public static void writeKeys(TileKey[] keys, DataOutput dos) throws IOException {
    dos.writeShort(keys.length);
    for (int i = 0; i < keys.length; i++) {
      keys[i].writeTo(dos);
    }
  }

  /**
   * Reads the reply: for each record its key and bytes, handed to loadRecord with its index.
   */
  public boolean readFrom(DataInput dis) throws IOException {
    int count = dis.readUnsignedShort();
    for (int i = 0; i < count; i++) {
      TileKey tk = TileKey.readFrom(dis);
      byte[] data = new byte[dis.readInt()];
      dis.readFully(data);
      loadRecord(i, tk, data);
    }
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
    SpeedPoint[][] read = new SpeedPoint[dis.readUnsignedShort()][];
    for (int i = 0; i < read.length; i++) {
      read[i] = SpeedPoint.readAll(key, dis);
    }
    setData(System.currentTimeMillis(), read);
  }

  public final void setData(long time, SpeedPoint[][] roads) {
    this.time = time;
    this.roads = roads;
  }

  public final SpeedPoint[][] getRoads() {
    return roads;
  }

  public final boolean isStale() {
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
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}

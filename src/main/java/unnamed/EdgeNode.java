package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Two uses share this class.
 * <p>
 * A span of the anti-aliasing rasteriser: sub-pixel columns start..end of the current pixel row,
 * covered by count of its four sub-rows, and the next span of the row.
 * <p>
 * A polyline (geometry type 2, the base of the polygon LineGeometry): its vertices and the ids of
 * its first and last step. Its stream form is int start id, int end id and a ring: a short count
 * and each vertex's latitude and longitude as ints. Points projected to pixels are packed in a long,
 * x in the high and y in the low 32 bits.
 */
public class EdgeNode implements Geometry {

  /** Pixels from a polyline within which a point hits it. */
  private static final int HIT_DISTANCE = 6;

  /** Colour (ARGB) and width (pixels) a line is drawn with. */
  private static final int LINE_COLOR = 0xC04060E0;
  private static final int LINE_WIDTH = 4;

  /** The location session of this run. */
  static SessionCore session;

  // *** rasteriser span ***
  public int start;
  public int end;
  public int count;
  public EdgeNode next;

  // *** polyline ***
  public final Bytes[] vertices;
  public final int startIndex;
  public final int endIndex;

  /**
   * A span: the flag is not read, and the polyline fields are null and -1.
   */
  public EdgeNode(boolean span) {
    this.vertices = null;
    this.startIndex = -1;
    this.endIndex = -1;
  }

  public EdgeNode(Bytes[] points, int startId, int endId) {
    this.vertices = points;
    this.startIndex = startId;
    this.endIndex = endId;
  }

  /**
   * Keeps the location session that GoogleNav started.
   */
  public static void fromSession(SessionCore started) {
    session = started;
  }

  public static int unpackX(long packed) {
    // Arithmetic shift, so x keeps its sign; the cast of the low half likewise gives y with its
    // sign.
    return (int) (packed >> 32);
  }

  public static int unpackY(long packed) {
    return (int) packed;
  }

  public int getType() {
    return 2;
  }

  public int getKind() {
    return getType();
  }

  /** The first vertex stands for the line. */
  public Bytes toBytes() {
    // An empty ring gives null.
    return vertices.length > 0 ? vertices[0] : null;
  }

  public static Bytes[] readRing(DataInput in) throws IOException {
    // The count is unsigned 16-bit, so a ring holds at most 65535 vertices; writeShort keeps only
    // the low 16 bits of a longer length.
    Bytes[] ring = new Bytes[in.readUnsignedShort()];
    for (int i = 0; i < ring.length; i++) {
      ring[i] = Bytes.read(in);
    }
    return ring;
  }

  private static void writeRing(Bytes[] ring, DataOutput out) throws IOException {
    out.writeShort(ring.length);
    for (int i = 0; i < ring.length; i++) {
      ring[i].write(out);
    }
  }

  public static Bytes[] decodeRing(byte[] data) {
    try {
      return readRing(new DataInputStream(new ByteArrayInputStream(data)));
    } catch (IOException e) {
      // Short or malformed data, such as an EOFException, becomes an unchecked error.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public static byte[] encodeRing(Bytes[] ring) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writeRing(ring, new DataOutputStream(bytes));
    } catch (IOException e) {
      // writes to memory do not fail
    }
    return bytes.toByteArray();
  }

  public static EdgeNode read(DataInput in) throws IOException {
    // Same order as write: start id, end id, then the ring.
    int startId = in.readInt();
    int endId = in.readInt();
    return new EdgeNode(readRing(in), startId, endId);
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(startIndex);
    out.writeInt(endIndex);
    writeRing(vertices, out);
  }

  // *** saved-search block: the line kept with the last search (SAVED_SEARCH_INFO), if any ***

  /** Writes whether there is a line, then the line. */
  public static void writeTo(EdgeNode node, DataOutput out) throws IOException {
    out.writeBoolean(node != null);
    if (node != null) {
      node.write(out);
    }
  }

  /** Reads what writeTo wrote: the line or null. */
  public static EdgeNode readFrom(DataInput in) throws IOException {
    return in.readBoolean() ? read(in) : null;
  }

  /**
   * Message form, as the polygon's: field 9 start id, 8 end id, 10 the ring.
   */
  public static EdgeNode fromMessage(MessageBuffer fields) {
    return new EdgeNode(decodeRing(fields.getBytes(10)), fields.getInt(9), fields.getInt(8));
  }

  public MessageBuffer toMessage() {
    MessageBuffer fields = new MessageBuffer(null);
    fields.setInt(9, startIndex);
    fields.setInt(8, endIndex);
    fields.setBytes(10, encodeRing(vertices));
    return fields;
  }

  /**
   * Draws the line into a tile of width by height pixels at (tileX, tileY) of the zoom level, as a
   * path of the tile's builder, in 24.8 fixed point.
   */
  public void render(MapNode tile, int tileX, int tileY, int width, int height, int level) {
    Element zoom = Element.forLevel(level);
    tile.startPoly(LINE_COLOR, LINE_WIDTH, 0);
    for (int i = 0; i < vertices.length; i++) {
      // Tile-relative pixels times 256: pixel 300 in tile 1 of width 256 is 44, written as 11264.
      int x = (vertices[i].toPixelX(zoom) - tileX * width) << 8;
      int y = (vertices[i].toPixelY(zoom) - tileY * height) << 8;
      // The first vertex starts the path; the rest extend it.
      if (i == 0) {
        tile.movePolyPoint(x, y);
      } else {
        tile.addPolyPoint(x, y);
      }
    }
    tile.endPoly();
  }

  /**
   * True when the point lies within a few pixels of a segment of the projected line.
   */
  public static boolean contains(long[] pts, Bytes pt, Element area) {
    if (pts == null) {
      return false;
    }
    long px = pt.toPixelX(area);
    long py = pt.toPixelY(area);
    // Fewer than two points make no segment and never hit.
    for (int i = 0; i + 1 < pts.length; i++) {
      long ax = unpackX(pts[i]);
      long ay = unpackY(pts[i]);
      long dx = unpackX(pts[i + 1]) - ax;
      long dy = unpackY(pts[i + 1]) - ay;
      long len2 = dx * dx + dy * dy;
      // the nearest point of the segment, as a fraction t of its length
      long t = len2 == 0 ? 0 : Math.max(0, Math.min(len2, (px - ax) * dx + (py - ay) * dy));
      long nx = len2 == 0 ? ax : ax + dx * t / len2;
      long ny = len2 == 0 ? ay : ay + dy * t / len2;
      // Squared distances: within 6 pixels means at most 36.
      if ((px - nx) * (px - nx) + (py - ny) * (py - ny) <= HIT_DISTANCE * HIT_DISTANCE) {
        return true;
      }
    }
    return false;
  }
}

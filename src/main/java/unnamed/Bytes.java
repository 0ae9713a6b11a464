package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A point on the earth in microdegrees of latitude and longitude; the point geometry (type 1) of
 * a search result.
 * Its text form is "lat,lng" in degrees with six decimals, as links and saved records carry it.
 * Pixel coordinates are Mercator pixels in Element's space, where the world is
 * Element.pixelSize pixels wide, x grows east from longitude -180 and y grows south from the
 * top edge (about latitude 85.05).
 */
public final class Bytes implements Geometry {
    /**
     * ln 2, used to split arguments into a power of two and a small rest.
     */
    private static final double LN2 = 0.6931471805599453;

    public final int latitude;
    public final int longitude;

    public Bytes(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The point at the centre of pixel (x, y) at the given zoom level.
     */
    public static Bytes create(int x, int y, int level) {
        double size = Element.forLevel(level).pixelSize;
        // Pixel centre to longitude. With size 256 and x 127: 127.5 / 256 * 360 - 180 = -0.703125.
        double lng = (x + 0.5) / size * 360.0 - 180.0;
        // Runs from pi at the top edge to -pi at the bottom.
        double m = Math.PI * (1.0 - 2.0 * (y + 0.5) / size);
        // latitude = gd(m) = 2 atan(tanh(m / 2))
        double e = exp(m);
        // (e - 1) / (e + 1) is tanh(m / 2), which always lies within atan's range |t| <= 1.
        double lat = Math.toDegrees(2.0 * atan((e - 1.0) / (e + 1.0)));
        // Microdegrees, with halves rounded up.
        return new Bytes(round(lat * 1000000.0), round(lng * 1000000.0));
    }

    public final int toPixelX(Element level) {
        double x = (longitude / 1000000.0 + 180.0) / 360.0 * level.pixelSize;
        return clamp(x, level);
    }

    public final int toPixelY(Element level) {
        double s = Math.sin(Math.toRadians(latitude / 1000000.0));
        // Keeps the log finite at the poles; the pixel clamp then takes over.
        s = Math.min(Math.max(s, -0.9999), 0.9999);
        // The equator, where s is 0, gives size / 2.
        double y = (0.5 - log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI)) * level.pixelSize;
        return clamp(y, level);
    }

    /**
     * The point dx, dy pixels away at the given level.
     */
    public final Bytes offset(int dx, int dy, Element level) {
        // Goes through pixel centres, so even dx = dy = 0 snaps to the centre of the pixel.
        return create(toPixelX(level) + dx, toPixelY(level) + dy, level.zoomLevel);
    }

    /** Layout: latitude, longitude as two ints. */
    public static Bytes read(DataInput in) throws IOException {
        int lat = in.readInt();
        return new Bytes(lat, in.readInt());
    }

    public final void write(DataOutput out) throws IOException {
        out.writeInt(latitude);
        out.writeInt(longitude);
    }

    /** The eight bytes write() gives. */
    public final byte[] getBytes() {
        byte[] b = new byte[8];
        for (int i = 0; i < 4; i++) {
            // Big-endian, as writeInt writes.
            b[i] = (byte) (latitude >> (24 - 8 * i));
            b[i + 4] = (byte) (longitude >> (24 - 8 * i));
        }
        return b;
    }

    /**
     * Reads the text form of toString. A malformed text throws NumberFormatException or
     * StringIndexOutOfBoundsException.
     */
    public static Bytes parse(String text) {
        int comma = text.indexOf(',');
        return new Bytes(StringUtil.parseFixedPoint(text.substring(0, comma).trim(), 6),
                StringUtil.parseFixedPoint(text.substring(comma + 1).trim(), 6));
    }

    /**
     * The token form: as parse, but an empty text (a field written for a null point) gives null.
     */
    public static Bytes fromString(String text) {
        // A null text throws NullPointerException.
        return text.length() == 0 ? null : parse(text);
    }

    public final String toString() {
        return degrees(latitude) + "," + degrees(longitude);
    }

    public final int getType() {
        return 1;
    }

    public final Bytes toBytes() {
        return this;
    }

    public final boolean equals(Object o) {
        return (o instanceof Bytes) && ((Bytes) o).latitude == latitude
                && ((Bytes) o).longitude == longitude;
    }

    public final int hashCode() {
        // Equal points give equal hashes, as equals needs.
        return latitude * 31 + longitude;
    }

    private static String degrees(int micro) {
        int abs = Math.abs(micro);
        // The sign comes from micro, so -500000 gives "-0.500000" and not "0.500000".
        String fraction = String.valueOf(1000000 + abs % 1000000).substring(1);
        return (micro < 0 ? "-" : "") + (abs / 1000000) + "." + fraction;
    }

    private static int clamp(double pixel, Element level) {
        // Points off the map land on the border pixel, 0..pixelSize - 1.
        return (int) Math.min(Math.max(Math.floor(pixel), 0), level.pixelSize - 1);
    }

    private static int round(double v) {
        // Halves round up: -2.5 gives -2.
        return (int) Math.floor(v + 0.5);
    }

    // CLDC's Math has no log, exp or atan; these series serve the Mercator formulas.

    private static double log(double v) {
        int k = 0;
        // For v > 0: scales v into [1, 2] so that v = v' * 2^k. The caller's (1 + s) / (1 - s) is
        // always positive.
        while (v > 2.0) {
            v /= 2.0;
            k++;
        }
        while (v < 1.0) {
            v *= 2.0;
            k--;
        }
        // ln v = 2 atanh(t) with t = (v - 1) / (v + 1) <= 1/3
        double t = (v - 1.0) / (v + 1.0);
        double term = t;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= t * t;
        }
        return 2.0 * sum + k * LN2;
    }

    private static double exp(double v) {
        // v = k ln2 + r with r in [0, ln2), so 24 terms suffice. The loops below multiply by 2^k;
        // with |m| <= pi, k stays within -5..4.
        int k = (int) Math.floor(v / LN2);
        double r = v - k * LN2;
        double term = 1.0;
        double sum = 1.0;
        for (int n = 1; n < 25; n++) {
            term *= r / n;
            sum += term;
        }
        for (; k > 0; k--) {
            sum *= 2.0;
        }
        for (; k < 0; k++) {
            sum /= 2.0;
        }
        return sum;
    }

    /** For |t| <= 1. */
    private static double atan(double t) {
        // atan t = 2 atan(t / (1 + sqrt(1 + t^2))), twice, brings |t| below 0.2
        t = t / (1.0 + Math.sqrt(1.0 + t * t));
        t = t / (1.0 + Math.sqrt(1.0 + t * t));
        double term = t;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -t * t;
        }
        // Times 4 undoes the two halvings above.
        return 4.0 * sum;
    }
}

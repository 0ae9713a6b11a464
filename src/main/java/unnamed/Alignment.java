package unnamed;

/**
 * Map-overlay holder: the items the overlay screens mark on the map (setItems; null clears them),
 * and the projection of item geometries to screen points that their hit tests use.
 */
public class Alignment implements TileGrid {

    /** The marked items, or null. */
    public Measurable[] items;

    public Alignment(boolean showLabels, boolean showIcons) {
    }

    public void setItems(Measurable[] items) {
        this.items = items;
    }

    public Alignment getGeometryCache() {
        return this;
    }

    // *** route stretch: the part of a transit trip between two steps, marked on the map ***

    private Route route;
    private int fromStep;
    private int toStep;
    /** 1 a walk, 0 a ride (styleOf). */
    private int style;
    /** The name of the line ridden, or empty. */
    public String label;

    public Alignment(Route route, int style, int fromStep, int toStep) {
        this.route = route;
        this.style = style;
        this.fromStep = fromStep;
        this.toStep = toStep;
    }

    /** A leg of type 1 is a ride, any other a walk. */
    public static int styleOf(CellRecord leg) {
        return leg.getLegType() == 1 ? 0 : 1;
    }

    public static String labelOf(CellRecord leg) {
        return leg.getLineName();
    }

    public Bytes[][] getGrid() {
        return null;
    }

    /** The colour of the stretch: blue for a ride, gray for a walk. */
    public int colorAt(int position) {
        return style == 0 ? 0xff3366cc : 0xff808080;
    }

    public int size() {
        return getStopPoints().length;
    }

    public int getPointCount() {
        return getLinePoints().length;
    }

    /** The trip's points from the first step to the second. */
    public Bytes[] getLinePoints() {
        Bytes[] all = route.getAllPoints();
        int from = route.getStepPointIndex(fromStep);
        // Both step points are included: steps at points 3 and 7 give 5 points. A toStep whose
        // point comes before fromStep's gives a negative size, which throws.
        Bytes[] part = new Bytes[route.getStepPointIndex(toStep) - from + 1];
        System.arraycopy(all, from, part, 0, part.length);
        return part;
    }

    public Bytes[] getStopPoints() {
        Bytes[] line = getLinePoints();
        // Needs at least one point; a one-point stretch gives that point twice.
        return new Bytes[] { line[0], line[line.length - 1] };
    }

    // *** line breaks ***

    /**
     * Whether a line may break between a and b: after a line feed; before a character that
     * follows a blank, when that character is no blank itself; after a hyphen before a lower-case
     * letter; and before or after an ideograph or kana. The no-break space never gives a break.
     */
    public static boolean isBreak(char a, char b) {
        // Checked first, so a line feed breaks even before a blank.
        if (a == '\n') {
            return true;
        }
        // Both no-break space tests come before the blank test on a, so a no-break space never
        // counts as a blank.
        if (b == '\u00a0' || a == '\u00a0' || WhiteSpace.isWhiteSpace(b)) {
            return false;
        }
        if (WhiteSpace.isWhiteSpace(a)) {
            return true;
        }
        if (a == '-' && Character.isLowerCase(b)) {
            return true;
        }
        // Every character from U+3000 up counts, not only ideographs and kana.
        return a >= 0x3000 || b >= 0x3000;
    }

    /**
     * The geometry's vertices as pixel points of the viewport, each packed as x in the high and y
     * in the low 32 bits (EdgeNode.unpackX / unpackY).
     */
    public long[] project(EdgeNode geometry, Element viewport) {
        Bytes[] vertices = geometry.vertices;
        long[] points = new long[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            // The mask stops a negative y from sign-extending over x: x 5, y -1 pack to
            // 0x00000005FFFFFFFF.
            points[i] = ((long) vertices[i].toPixelX(viewport) << 32)
                    | (vertices[i].toPixelY(viewport) & 0xFFFFFFFFL);
        }
        return points;
    }

    // *** path: the shapes of the vector drawing (Rasterizer, MapNode) ***
    // One class serves several kinds of object, told apart by their constructors:
    // - a point: x, y;
    // - a command path: commands[i] (1 move, 2 line, 3 quadratic, 4 cubic, 5 close) with the
    //   points xs[i], ys[i] in 24.8 fixed point, count entries, pointCount points;
    // - a point list: xs, ys, count;
    // - a list of subpaths: all points in pathX, pathY (count of them); subpath k starts at xs[k]
    //   and has ys[k] points; y subpaths;
    // - a transform: x' = scaleX * x + pointCount * y + offsetX, y' = y * x + scaleY * y + x
    //   (16.16 factors, offsets in 24.8), mapping 24.8 path units to whole device pixels;
    // - a scanline edge from (topX, topY) to (x, bottomY) with its winding, listed by nextEdge and
    //   nextInBucket; at a row, y is the pixel its x falls in and count + 32768 the 16.16
    //   fraction of x in that pixel;
    // - a raster: pixels of y columns and count (= pointCount) rows.

    public int x;
    public int y;
    public int count;
    public int pointCount;
    public int[] xs;
    public int[] ys;
    public int[] commands;
    public int[] pathX;
    public int[] pathY;
    public int scaleX;
    public int scaleY;
    public int offsetX;
    public int winding;
    public int topX;
    public int topY;
    public int bottomY;
    public Alignment nextEdge;
    public Alignment nextInBucket;
    public int[] pixels;

    /** An edge's x at its current row and its step per row, 16.16. */
    private int edgeX;
    private int edgeStep;
    /** The corners of the last polygon added, and a join begun by beginJoin. */
    private int[] cornerX = new int[0];
    private int[] cornerY = new int[0];
    private Alignment pendingJoin;

    /** A point at the origin. */
    public Alignment() {
    }

    /** A point. */
    public Alignment(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** A raster of width by height pixels. */
    public Alignment(int width, int height, boolean clear) {
        // y holds the width; count and pointCount both hold the height. pixels starts all zero.
        this.y = width;
        this.count = height;
        this.pointCount = height;
        this.pixels = new int[width * height];
    }

    /** An empty point list with room for capacity points. */
    public Alignment(int capacity, boolean unused) {
        // At least one slot, so a zero or negative capacity cannot make an empty or negative-size
        // array.
        xs = new int[Math.max(capacity, 1)];
        ys = new int[Math.max(capacity, 1)];
    }

    /** A point list over the given arrays. */
    public Alignment(int[] xs, int[] ys, int count, int capacity) {
        // The arrays are shared, not copied, until grow replaces them.
        this.xs = xs;
        this.ys = ys;
        this.count = count;
    }

    /** An empty command path with room for capacity entries. */
    public Alignment(int capacity, boolean a, boolean b) {
        xs = new int[Math.max(capacity, 1)];
        ys = new int[Math.max(capacity, 1)];
        commands = new int[Math.max(capacity, 1)];
    }

    /** An empty list of subpaths. */
    public Alignment(boolean a, boolean b, boolean c) {
        xs = new int[4];
        ys = new int[4];
        pathX = new int[16];
        pathY = new int[16];
    }

    /** The identity transform. */
    public Alignment(boolean a, boolean b, boolean c, boolean d, boolean e) {
        // 0x10000 is 1.0 in 16.16; the shear and offset fields start at 0.
        scaleX = 0x10000;
        scaleY = 0x10000;
    }

    /** A scanline edge. */
    public Alignment(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
    }

    /** A copy of a transform (or of a path). */
    public Alignment(Alignment other) {
        copyFields(other, this);
    }

    /**
     * Arrays are copied by value, so the copy and the source grow apart.
     */
    private static void copyFields(Alignment from, Alignment to) {
        to.x = from.x;
        to.y = from.y;
        to.count = from.count;
        to.pointCount = from.pointCount;
        to.scaleX = from.scaleX;
        to.scaleY = from.scaleY;
        to.offsetX = from.offsetX;
        to.winding = from.winding;
        to.topX = from.topX;
        to.xs = copy(from.xs);
        to.ys = copy(from.ys);
        to.commands = copy(from.commands);
    }

    private static int[] copy(int[] a) {
        if (a == null) {
            return null;
        }
        int[] c = new int[a.length];
        System.arraycopy(a, 0, c, 0, a.length);
        return c;
    }

    /**
     * Returns the same array when it is big enough; otherwise at least doubles it, so repeated
     * appends copy rarely.
     */
    private static int[] grow(int[] a, int size) {
        if (a.length >= size) {
            return a;
        }
        int[] g = new int[Math.max(size, a.length * 2)];
        System.arraycopy(a, 0, g, 0, a.length);
        return g;
    }

    // *** command path ***

    private void addEntry(int command, int px, int py) {
        // The three arrays grow together, so every entry has its command and point.
        xs = grow(xs, count + 1);
        ys = grow(ys, count + 1);
        commands = grow(commands, count + 1);
        commands[count] = command;
        xs[count] = px;
        ys[count] = py;
        count++;
    }

    public void moveTo(int px, int py) {
        addEntry(1, px, py);
        pointCount++;
    }

    public void lineTo(int px, int py) {
        addEntry(2, px, py);
        pointCount++;
    }

    /** A cubic curve from the last point through two control points to (x3, y3). */
    private void curveTo(int x1, int y1, int x2, int y2, int x3, int y3) {
        // A cubic takes three entries: command 4 with the first control point, then two entries
        // marked 0 that belong to it. Readers must take the 0 entries with the 4.
        addEntry(4, x1, y1);
        addEntry(0, x2, y2);
        addEntry(0, x3, y3);
        pointCount += 3;
    }

    public void closePath() {
        // Close adds an entry but no point, so pointCount stays.
        addEntry(5, 0, 0);
    }

    /** A copy of the path as it is now. */
    public Alignment snapshot() {
        return new Alignment(this);
    }

    /** A closed rectangle path. */
    public static Alignment rectangle(int left, int top, int width, int height) {
        // Capacity 5: one move, three lines, one close.
        Alignment path = new Alignment(5, false, false);
        path.moveTo(left, top);
        path.lineTo(left + width, top);
        path.lineTo(left + width, top + height);
        path.lineTo(left, top + height);
        path.closePath();
        return path;
    }

    /** The rectangle path between two corners. */
    public static Alignment of(int x0, int y0, int x1, int y1) {
        return rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    /** The closed ellipse path inside a rectangle, as four cubic curves. */
    public static Alignment ellipse(int left, int top, int width, int height) {
        // control points 0.5523 of the half axes from the ends (16.16: 36195)
        int rx = width / 2;
        int ry = height / 2;
        int cx = left + rx;
        int cy = top + ry;
        // 36195 / 65536 is about 0.5523. With rx 100, kx is 3619500 >> 16 = 55. Halving drops an
        // odd pixel: width 101 gives rx 50.
        int kx = (int) ((long) rx * 36195 >> 16);
        int ky = (int) ((long) ry * 36195 >> 16);
        // Capacity 14: one move, four curves of three entries each, and one close.
        Alignment path = new Alignment(14, false, false);
        path.moveTo(cx + rx, cy);
        path.curveTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
        path.curveTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
        path.curveTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
        path.curveTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
        path.closePath();
        return path;
    }

    // *** point list ***

    public void addPoint(int px, int py) {
        xs = grow(xs, count + 1);
        ys = grow(ys, count + 1);
        xs[count] = px;
        ys[count] = py;
        count++;
    }

    public void reset() {
        count = 0;
    }

    /** Closes the list by repeating its first point, when it does not end there already. */
    public void close() {
        // An empty list stays empty. A one-point list is never closed (isClosed needs two points),
        // so it gets its point again.
        if (count > 0 && !isClosed()) {
            addPoint(xs[0], ys[0]);
        }
    }

    public boolean isClosed() {
        return count > 1 && xs[0] == xs[count - 1] && ys[0] == ys[count - 1];
    }

    // *** list of subpaths ***

    public void clear() {
        y = 0;
        count = 0;
        pendingJoin = null;
    }

    /** Adds a subpath of the first n points of the arrays. */
    public void addPoints(int[] px, int[] py, int n) {
        // xs[k] and ys[k] are where subpath k starts in pathX, pathY and how many points it has; y
        // counts the subpaths.
        xs = grow(xs, y + 1);
        ys = grow(ys, y + 1);
        pathX = grow(pathX, count + n);
        pathY = grow(pathY, count + n);
        System.arraycopy(px, 0, pathX, count, n);
        System.arraycopy(py, 0, pathY, count, n);
        xs[y] = count;
        ys[y] = n;
        y++;
        count += n;
    }

    /** Adds a point to the last subpath. */
    public void pushPoint(int px, int py) {
        pathX = grow(pathX, count + 1);
        pathY = grow(pathY, count + 1);
        pathX[count] = px;
        pathY[count] = py;
        count++;
        // Needs at least one subpath. The last subpath always ends at count, so its length grows
        // with it.
        ys[y - 1]++;
    }

    public void removeSubpath(int k) {
        int start = xs[k];
        int n = ys[k];
        // Later points shift down by n, and each later start also moves down by n. With subpaths
        // (0,3), (3,2), (5,4), removing k = 1 leaves (0,3), (3,4) and count 7.
        System.arraycopy(pathX, start + n, pathX, start, count - start - n);
        System.arraycopy(pathY, start + n, pathY, start, count - start - n);
        count -= n;
        for (int i = k; i < y - 1; i++) {
            xs[i] = xs[i + 1] - n;
            ys[i] = ys[i + 1];
        }
        y--;
    }

    public boolean isClosedAt(int k) {
        int first = xs[k];
        int last = first + ys[k] - 1;
        // A subpath of one point never counts as closed.
        return ys[k] > 1 && pathX[first] == pathX[last] && pathY[first] == pathY[last];
    }

    /**
     * Adds the polygon of the first n points (the stroke of one segment: corners 0..3 and 0
     * again); its corners are kept for the joins that follow.
     */
    public void addPolygon(int[] px, int[] py, int n, int unused) {
        addPoints(px, py, n);
        // The corners are copied, so the caller may reuse its arrays; addJoin reads corners 1 and
        // 2.
        cornerX = copy(px);
        cornerY = copy(py);
    }

    /**
     * Begins a join at the corner of the last polygon (1 or 2) with a point (a miter tip); the
     * next addJoin ends it.
     */
    public void beginJoin(int corner, int px, int py) {
        pendingJoin = new Alignment(4, false);
        pendingJoin.addPoint(cornerX[corner], cornerY[corner]);
        pendingJoin.addPoint(px, py);
    }

    /**
     * Adds a closed join polygon: the join begun by beginJoin (or else the last polygon's end
     * corner on the side of the new points), then the new points, the joint's centre last.
     */
    public void addJoin(int type, int[] px, int[] py, int n) {
        // The centre is the midpoint of corners 1 and 2, the end edge of the last segment's
        // stroke; the halving truncates.
        int centreX = (cornerX[1] + cornerX[2]) / 2;
        int centreY = (cornerY[1] + cornerY[2]) / 2;
        Alignment join = pendingJoin;
        pendingJoin = null;
        if (join == null) {
            join = new Alignment(n + 2, false);
            // When the new points start at the centre, the join starts from corner 2, else from
            // corner 1.
            int corner = (px[0] == centreX && py[0] == centreY) ? 2 : 1;
            join.addPoint(cornerX[corner], cornerY[corner]);
        }
        boolean centre = false;
        for (int i = 0; i < n; i++) {
            // The centre is skipped here and added once after the loop, so it always comes last
            // however often it appears.
            if (px[i] == centreX && py[i] == centreY) {
                centre = true;
            } else {
                join.addPoint(px[i], py[i]);
            }
        }
        if (centre) {
            join.addPoint(centreX, centreY);
        }
        join.close();
        addPoints(join.xs, join.ys, join.count);
    }

    // *** transform ***

    /** Maps a 24.8 point to whole device pixels (rounded). */
    public void transformPoint(Alignment in, Alignment out) {
        // A 16.16 factor times a 24.8 value has 24 fraction bits, and so does a 24.8 offset
        // shifted 16. Adding 1 << 23 rounds to the nearest pixel: with scale 1.0, x 0x280 (2.5)
        // gives 3.
        long tx = (long) scaleX * in.x + (long) pointCount * in.y + ((long) offsetX << 16);
        long ty = (long) y * in.x + (long) scaleY * in.y + ((long) x << 16);
        out.x = (int) ((tx + (1L << 23)) >> 24);
        out.y = (int) ((ty + (1L << 23)) >> 24);
    }

    /** A length (16.16 or 24.8 alike) scaled by the transform's mean scale. */
    public int scale(int v) {
        // Uses the larger of the two axis scales and ignores the shear terms. With v 0x100 and
        // scale 0x20000, the result is 0x200.
        long s = Math.max(Math.abs((long) scaleX), Math.abs((long) scaleY));
        // s is long, so v * s cannot overflow int.
        return (int) ((v * s + 32768L) >> 16);
    }

    public void setTranslation(int tx, int ty) {
        offsetX = tx;
        // The vertical offset lives in x, as the transform layout says.
        x = ty;
    }

    /**
     * Applies other after this transform (other may be null: no change).
     */
    public void mergeWith(Alignment other) {
        if (other == null) {
            return;
        }
        // The matrix product other times this, so a point goes through this first. Offsets:
        // other's linear part applied to this offset, plus other's own offset.
        int a = mul(other.scaleX, scaleX) + mul(other.pointCount, y);
        int b = mul(other.scaleX, pointCount) + mul(other.pointCount, scaleY);
        int c = mul(other.y, scaleX) + mul(other.scaleY, y);
        int d = mul(other.y, pointCount) + mul(other.scaleY, scaleY);
        int e = mul(other.scaleX, offsetX) + mul(other.pointCount, x) + other.offsetX;
        int f = mul(other.y, offsetX) + mul(other.scaleY, x) + other.x;
        scaleX = a;
        pointCount = b;
        y = c;
        scaleY = d;
        offsetX = e;
        x = f;
    }

    private static int mul(int a, int b) {
        // Adds one half before the shift; >> floors, so -0.5 rounds to 0.
        return (int) (((long) a * b + 32768L) >> 16);
    }

    /** The inverse transform. */
    public Alignment inverse() {
        // det is 16.16. A zero det gives the identity instead of dividing by zero.
        long det = ((long) scaleX * scaleY - (long) pointCount * y) >> 16;
        Alignment inv = new Alignment(false, false, false, false, false);
        if (det == 0) {
            return inv;
        }
        // Shifting the numerator 16 keeps the quotient in 16.16; the division truncates toward
        // zero.
        inv.scaleX = (int) (((long) scaleY << 16) / det);
        inv.pointCount = (int) (-((long) pointCount << 16) / det);
        inv.y = (int) (-((long) y << 16) / det);
        inv.scaleY = (int) (((long) scaleX << 16) / det);
        // The inverse offset is minus the inverse matrix times the offset.
        inv.offsetX = -(mul(inv.scaleX, offsetX) + mul(inv.pointCount, x));
        inv.x = -(mul(inv.y, offsetX) + mul(inv.scaleY, x));
        return inv;
    }

    /**
     * Scales this transform by the factors another holds in winding and topX (16.16): the
     * sub-pixel grid of anti-aliasing.
     */
    public void scaleBy(Alignment factors) {
        // winding scales the across row and its offset; topX scales the down row and its offset.
        scaleX = mul(scaleX, factors.winding);
        pointCount = mul(pointCount, factors.winding);
        offsetX = mul(offsetX, factors.winding);
        y = mul(y, factors.topX);
        scaleY = mul(scaleY, factors.topX);
        x = mul(x, factors.topX);
    }

    /**
     * The device box of a 24.8 box (fields paired as in MapNode: minY..maxX across, minX..maxY
     * down) under this transform.
     */
    public MapNode transformBox(MapNode box) {
        MapNode result = new MapNode(false, false, false, false);
        if (box == null || box.isEmpty()) {
            return result;
        }
        Alignment in = new Alignment();
        Alignment out = new Alignment();
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the across side and bit 1 the down side. All four corners are
            // needed, because under shear or rotation any corner can be extreme.
            in.x = (i & 1) == 0 ? box.minY : box.maxX;
            in.y = (i & 2) == 0 ? box.minX : box.maxY;
            transformPoint(in, out);
            result.extendBounds(out);
        }
        return result;
    }

    // *** scanline edge ***

    /** Puts the edge on a row: its x where the row's centre crosses it. */
    public void advance(int row) {
        // The step is dx / dy in 16.16, so an edge with bottomY equal to topY divides by zero. The
        // long cast keeps wide x differences from overflowing the shift.
        edgeStep = (int) ((((long) (x - topX)) << 16) / (bottomY - topY));
        // Samples at the row centre, row + 0.5. Example: from (10, 0) to (20, 10), step 1.0; row 0
        // gives 10.5, so y is 10 and count is 0.
        edgeX = (topX << 16) + (int) (((long) edgeStep * (2 * (row - topY) + 1)) >> 1);
        settle();
    }

    /** Moves the edge to the next row. */
    public void step() {
        edgeX += edgeStep;
        settle();
    }

    private void settle() {
        // >> floors, so a negative x falls in the pixel to the left of 0.
        y = edgeX >> 16;
        // count runs from -32768 to 32767 and is 0 at the pixel centre.
        count = (edgeX & 0xffff) - 32768;
    }

    // *** raster ***

    /**
     * Blends the paint's colour (its maxX, ARGB) at coverage alpha (0..255) over the columns
     * xStart..xEnd-1 of a row.
     */
    public void addSpan(MapNode paint, int alpha, int xStart, int xEnd, int row) {
        // Rows outside the raster and zero coverage draw nothing; the loop clips the columns.
        if (row < 0 || row >= count || alpha <= 0) {
            return;
        }
        int color = paint.maxX;
        // Scales the colour's alpha by coverage, rounded: alpha 255 at coverage 128 gives 128.
        int a = ((color >>> 24) * alpha + 127) / 255;
        for (int px = Math.max(xStart, 0); px < xEnd && px < y; px++) {
            int i = row * y + px;
            int dst = pixels[i];
            int da = dst >>> 24;
            int r = blend(color >> 16 & 0xff, dst >> 16 & 0xff, a);
            int g = blend(color >> 8 & 0xff, dst >> 8 & 0xff, a);
            int b = blend(color & 0xff, dst & 0xff, a);
            // The destination alpha becomes the larger of the two. The colour channels mix by the
            // source alpha alone, whatever the destination alpha.
            pixels[i] = (Math.max(a, da) << 24) | (r << 16) | (g << 8) | b;
        }
    }

    private static int blend(int src, int dst, int a) {
        // Rounded: a of 255 gives src, a of 0 gives dst.
        return (src * a + dst * (255 - a) + 127) / 255;
    }

    /** Fills a box of the raster (MapNode pairing) with a colour. */
    public void fillBox(int color, MapNode box) {
        // Covers rows minX..maxY-1 and columns minY..maxX-1, clipped to the raster on every side.
        for (int row = Math.max(box.minX, 0); row < box.maxY && row < count; row++) {
            for (int px = Math.max(box.minY, 0); px < box.maxX && px < y; px++) {
                pixels[row * y + px] = color;
            }
        }
    }
}

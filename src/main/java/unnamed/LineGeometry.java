/*
 * A closed line geometry with optional sub-paths, a region id and an integer centroid, built from
 * a tagged MessageBuffer or a raw DataInput stream and written back to tagged form. Both readers
 * substitute the region id when the start id is -1 and leave sub-paths null when there are none.
 * Both then go through the private constructor, which averages the ring's vertices. toTagged
 * writes the tags fromTagged reads: 9 start, 8 end, 11 region, 10 main ring, and 12 repeated for
 * sub-paths. containsPoint is a standalone point-in-polygon test over packed pixel coordinates.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class LineGeometry extends EdgeNode {

    private final Bytes centroid;
    private final int regionId;
    private final Bytes[][] subPaths;

    public final Bytes[][] getSubPaths() {
        return subPaths;
    }

    public final Bytes getCentroid() {
        return centroid;
    }

    public final int getRegionId() {
        return regionId;
    }

    public final int getType() {
        return 3;
    }

    /**
     * A region field of -1 marks an absent region.
     */
    public final boolean hasRegionId() {
        return regionId != -1;
    }

    private LineGeometry(Bytes[] points, int startId, int endId, int regionId, Bytes[][] subPaths) {
        super(points, startId, endId);
        this.regionId = regionId;
        this.subPaths = subPaths;

        // The average uses the vertices as stored by the superclass constructor: with five stored
        // vertices where the fifth repeats the first, four are summed.
        Bytes[] pts = this.vertices;
        long sumX = 0, sumY = 0;

        // The last vertex closes the ring and is left out of the average.
        int count = pts.length - 1;

        for (int i = 0; i < count; i++) {
            sumX += pts[i].latitude;
            sumY += pts[i].longitude;
        }

        // Summing in long keeps large coordinates from overflowing before the division. The
        // quotient truncates toward zero, so a sum of 11 over a count of 4 gives 2.
        sumX /= count;
        sumY /= count;

        centroid = new Bytes((int) sumX, (int) sumY);
    }

    public final MessageBuffer toTagged() throws IOException {
        MessageBuffer fields = new MessageBuffer(null);
        fields.setInt(9, startIndex);
        fields.setInt(8, endIndex);
        fields.setInt(11, regionId);
        fields.setBytes(10, encodeRing(vertices));
        if (subPaths != null) {
            for (int i = 0; i < subPaths.length; i++) {
                fields.addBytes(12, encodeRing(subPaths[i]));
            }
        }
        return fields;
    }

    public static LineGeometry fromTagged(MessageBuffer fields) {
        int startId = fields.getInt(9);
        int endId = fields.getInt(8);
        int regionId = fields.getInt(11);
        // A start id of -1 falls back to the region id, as read also does.
        if (startId == -1) startId = regionId;
        Bytes[][] subPaths = null;
        Bytes[] points = EdgeNode.decodeRing(fields.getBytes(10));
        // Sub-paths stay null rather than empty when tag 12 has no entries, which is the case
        // toTagged checks for.
        int subCount = fields.getCount(12);
        if (subCount > 0) {
            subPaths = new Bytes[subCount][];
            for (int i = 0; i < subCount; i++) {
                subPaths[i] = EdgeNode.decodeRing(fields.getBytesAt(12, i));
            }
        }
        return new LineGeometry(points, startId, endId, regionId, subPaths);
    }

    public static LineGeometry read(DataInput in) throws IOException {
        // Stream layout: int start, byte end, int region, main ring, short sub-path count, then
        // that many rings. A count of zero or less leaves sub-paths null.
        int startId = in.readInt();
        byte endId = in.readByte();
        int regionId = in.readInt();
        if (startId == -1) startId = regionId;
        Bytes[][] subPaths = null;
        Bytes[] points = EdgeNode.readRing(in);
        short subCount = in.readShort();
        if (subCount > 0) {
            subPaths = new Bytes[subCount][];
            for (int i = 0; i < subCount; i++)
                subPaths[i] = EdgeNode.readRing(in);
        }
        return new LineGeometry(points, startId, endId, regionId, subPaths);
    }

    // Even-odd ray casting test of the point against the packed polygon edges.
    public static boolean containsPoint(long[] pts, Bytes pt, Element area) {
        if (pts == null) return false;
        boolean inside = false;
        // Each edge joins consecutive packed points i and i+1 with no wrap from last to first, so
        // the ring must end with its first point to be closed.
        int range = pts.length - 1;
        int px = pt.toPixelX(area);
        int py = pt.toPixelY(area);

        int i = 0;
        for (int j = 1; i < range; j++) {
            int ix = EdgeNode.unpackX(pts[i]);
            int iy = EdgeNode.unpackY(pts[i]);
            int jx = EdgeNode.unpackX(pts[j]);
            int jy = EdgeNode.unpackY(pts[j]);
            // The half-open comparisons count a vertex on the ray's row only once and skip
            // horizontal edges, which also keeps jy - iy from being zero in the division.
            if ((iy <= py && py < jy) || (jy <= py && py < iy)) {
                // The crossing x uses integer arithmetic with truncating division. The state
                // toggles when the point lies left of that crossing.
                if (px < (jx - ix) * (py - iy) / (jy - iy) + ix) inside = !inside;
            }
            i++;
        }
        return inside;
    }
}

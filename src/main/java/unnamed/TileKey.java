/*
 * Identifies a map tile by column, row and zoom level, and can key hash tables because equals
 * compares all three and hashCode returns the hash fixed at construction; writeTo and readFrom
 * carry it as two ints then a byte.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The address of a map tile: its column and row at a zoom level. On the wire: int x, int y,
 * byte level.
 */
public final class TileKey {
    private final int x;
    private final int y;
    public final int level;
    public final int hash;

    public TileKey(int x, int y, int level) {
        this.x = x;
        this.y = y;
        this.level = level;
        // Computed once, since the fields never change; x=1, y=2, level=3 gives (31+2)*31+3 =
        // 1026.
        this.hash = (x * 31 + y) * 31 + level;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void writeTo(DataOutput out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeByte(level);
    }

    public static TileKey readFrom(DataInput in) throws IOException {
        int x = in.readInt();
        int y = in.readInt();
        // readByte is signed, so only levels from -128 to 127 survive a round trip unchanged.
        return new TileKey(x, y, in.readByte());
    }

    public final boolean equals(Object o) {
        if (!(o instanceof TileKey)) {
            return false;
        }
        TileKey k = (TileKey) o;
        return k.x == x && k.y == y && k.level == level;
    }

    public final int hashCode() {
        return hash;
    }

    /** "x,y,level". */
    public final String toString() {
        return x + "," + y + "," + level;
    }
}

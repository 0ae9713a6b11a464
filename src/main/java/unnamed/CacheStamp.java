/*
 * Immutable record for the cell identified by the pair x, y, carrying a hit count, a payload and
 * its creation time in milliseconds. Equality and hashing use only x and y, so two stamps for the
 * same cell with different payloads or hit counts compare equal. read and write use the same field
 * order (x, y, hits, payload, createdAt). create builds a fresh stamp with hits -1, an empty
 * payload and the current time.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class CacheStamp {
    private final long createdAt;
    public final Bytes payload;
    public final int x;
    public final int y;
    public final int hits;

    @Override
    public final int hashCode() {
        return 31 * this.x + this.y;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        CacheStamp that = (CacheStamp) obj;
        return this.x == that.x && this.y == that.y;
    }

    /**
     * A stamp from create holds -1, so it counts as no hit, the same as 0.
     */
    public final boolean isHit() {
        return this.hits > 0;
    }

    /**
     * Expires once more than 14,400,000 ms (four hours) have passed since createdAt; at exactly
     * that age it is not yet expired.
     */
    public final boolean isExpired() {
        long now = System.currentTimeMillis();
        long expiry = this.createdAt + 14400000L;
        return expiry < now;
    }

    public CacheStamp(int x, int y, int hits, Bytes bytes, long createdAt) {
        this.x = x;
        this.y = y;
        this.hits = hits;
        this.createdAt = createdAt;
        this.payload = bytes;
    }

    public static CacheStamp read(DataInput input) throws IOException {
        int x = input.readInt();
        int y = input.readInt();
        int hits = input.readInt();
        Bytes bytes = Bytes.read(input);
        long createdAt = input.readLong();
        return new CacheStamp(x, y, hits, bytes, createdAt);
    }

    public static CacheStamp create(int x, int y) {
        long now = System.currentTimeMillis();
        int defaultHits = -1;
        Bytes emptyBytes = new Bytes(0, 0);
        return new CacheStamp(x, y, defaultHits, emptyBytes, now);
    }

    public final void write(DataOutput output) throws IOException {
        output.writeInt(this.x);
        output.writeInt(this.y);
        output.writeInt(this.hits);
        this.payload.write(output);
        output.writeLong(this.createdAt);
    }
}

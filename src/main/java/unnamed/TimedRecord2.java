/*
 * Index entry for a tile holding its key, its size and a timestamp kept as whole seconds relative
 * to EPOCH_BASE. writeTo and readFrom use the same order: int time, unsigned short size, then key.
 * Equality and hashing use size and key, and ignore time and the attached data. attachData accepts
 * a record only once.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class TimedRecord2 {

  public final TileKey key;
  private final int size;
  private int time;
  public FlashRecord data;
  private static long EPOCH_BASE = 1112219496;

  public final void setTime(long timestamp) {
    // Converts milliseconds to seconds past the base and truncates. getTime therefore loses the
    // sub-second part: a time 1500 ms past a whole second comes back 1000 ms past it.
    this.time = (int) (timestamp / 1000 - EPOCH_BASE);
  }

  public final long getTime() {
    return (this.time + EPOCH_BASE) * 1000;
  }

  public final void writeTo(DataOutput out) throws IOException {
    out.writeInt(this.time);
    // writeShort keeps the low 16 bits and readFrom reads them unsigned, so sizes from 0 to 65535
    // round-trip.
    out.writeShort(this.size);
    this.key.writeTo(out);
  }

  public final String toString() {
    return new StringBuffer().append(this.key.toString()).append("B").append(this.getSize())
        .toString();
  }

  public final boolean equals(Object obj) {
    boolean isEqual = true;
    if (this != obj) {
      if (!(obj instanceof TimedRecord2)) {
        isEqual = false;
      } else {
        TimedRecord2 other = (TimedRecord2) obj;
        if (size != other.size) {
          isEqual = false;
        } else if (key != null) {
          isEqual = this.key.equals(other.key);
        }
        else if (other.key != null) {
          isEqual = false;
        }
      }
    }

    return isEqual;
  }

  public final int hashCode() {
    return (key != null ? key.hash : 0) * 29 + this.size;
  }

  public final void attachData(FlashRecord record) {
    // Throws on a second attach instead of replacing the record.
    if (this.data != null) {
      throw new IllegalStateException("FlashRecord already set");
    } else {
      this.data = record;
    }
  }

  private TimedRecord2(TileKey key, long timestamp, int size) {
    this.key = key;
    this.setTime(timestamp);
    this.size = size;
  }

  public TimedRecord2(Tile tile) {
    this(tile.key, tile.timestamp, tile.getSize());
  }

  public static TimedRecord2 readFrom(DataInput in) throws IOException {
    long timestamp = (in.readInt() + EPOCH_BASE) * 1000;
    int size = in.readUnsignedShort();
    TileKey key = TileKey.readFrom(in);

    return new TimedRecord2(key, timestamp, size);
  }

  public final int getSize() {
    // Adds a fixed 12 to the stored size; toString shows this total.
    return 12 + this.size;
  }
}

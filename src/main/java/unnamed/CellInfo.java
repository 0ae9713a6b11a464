/*
 * Immutable record of ints, a name and a creation time, where equality and hashing depend only on
 * major and minor. A static provider supplies the current instance. Without a provider, a lazily
 * built default with every int set to -1 is returned, and isSet reports it as unset. toRecord and
 * toStats copy fields into MessageBuffers; toStats nests the stats message inside an outer message
 * that carries the timestamp.
 */
package unnamed;

public final class CellInfo {

  public final int alpha;
  public final int beta;
  public final int minor;
  public final int major;
  public final long timestamp;

  private final String name;
  private final int kind;
  private final int flags;
  private final int count;
  private final int id;

  private static SourceProvider provider;
  private static boolean sourceEnabled = true;
  private static CellInfo defaultInstance;

  /**
   * Uses the same two fields as equals, so instances that differ only in other fields hash alike.
   * For example, major 2 and minor 5 give 2*29+5 = 63.
   */
  public final int hashCode() {
    return major * 29 + minor;
  }

  public static boolean isSourceEnabled() {
    return sourceEnabled;
  }

  public static void disableSource() {
    sourceEnabled = false;
  }

  /**
   * A null source clears the provider and disables the flag, while a non-null source enables it.
   * The trailing current() queries the new provider once and discards the result.
   */
  public static void setProvider(SourceProvider source) {
    sourceEnabled = true;
    if (source == null) {
      sourceEnabled = false;
    }

    provider = source;
    current();
  }

  /**
   * Asks the provider on every call, so successive calls can return different instances.
   */
  public static CellInfo current() {
    return provider != null ? provider.getSource() : defaultVersion();
  }

  public static CellInfo defaultVersion() {
    // Built on first use, so its timestamp is the time of that first call rather than of class
    // loading.
    if (defaultInstance == null) {
      defaultInstance = new CellInfo(null, -1, -1, -1, -1, -1, -1, -1, -1, -1, System.currentTimeMillis());
    }

    return defaultInstance;
  }

  public final boolean equals(Object obj) {
    boolean isEqual;
    if (this == obj) {
      isEqual = true;
    } else {
      if (obj != null) {
        if (this.getClass() == obj.getClass()) {
          CellInfo other = (CellInfo) obj;
          if (this.major == other.major && this.minor == other.minor) {
            return true;
          }
        }
      }

      isEqual = false;
    }

    return isEqual;
  }

  public final boolean isSet() {
    return this.major != -1;
  }

  public final MessageBuffer toRecord() {
    MessageBuffer record = new MessageBuffer(MessageSchema.CELL_RECORD);
    record.setInt(4, flags);
    record.setInt(5, kind);
    record.setInt(1, id);
    record.setString(2, name);

    return record;
  }

  public final MessageBuffer toStats() {
    MessageBuffer outer = new MessageBuffer(MessageSchema.CELL_OUTER);
    outer.setLong(2, this.timestamp);

    MessageBuffer stats = new MessageBuffer(MessageSchema.CELL_STATS);
    stats.setInt(2, major);
    stats.setInt(1, minor);
    stats.setInt(3, beta);
    stats.setInt(4, alpha);
    stats.setInt(5, count);

    outer.setMessage(1, stats);
    return outer;
  }

  private CellInfo(String name, int id, int major, int minor, int index, int alpha, int beta, int kind, int flags, int count, long timestamp) {
    this.name = name;
    this.major = major;
    this.minor = minor;
    this.alpha = alpha;
    this.beta = beta;
    this.kind = kind;
    this.flags = flags;
    this.id = id;
    this.count = count;
    this.timestamp = timestamp;
  }

  /**
   * create and createNow differ only in whether the timestamp is passed in or taken from the
   * clock.
   */
  public static CellInfo create(String name, int id, int major, int minor, int idx, int alpha, int beta, int kind, int flags, int count, long timestamp) {
    return new CellInfo(name, id, major, minor, idx, alpha, beta, kind, flags, count, timestamp);
  }

  public static CellInfo createNow(String name, int id, int major, int minor, int idx, int alpha, int beta, int kind, int flags, int count) {
    return new CellInfo(name, id, major, minor, idx, alpha, beta, kind, flags, count, System.currentTimeMillis());
  }
}

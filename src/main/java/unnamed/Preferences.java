package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Readers of the stored records and blobs, the typed preferences of the current configuration,
 * device properties, and the registry of objects that drop what they hold when memory runs out.
 */
public final class Preferences {

  /**
   * Guarded by the class lock, which register and trimAll both hold.
   */
  private static final Vector registered = new Vector();

  private Preferences() {
  }

  /** Registers an object; a Persistable2 trims its history when a read runs out of memory. */
  public static synchronized void register(Object o) {
    // A second registration is ignored, so trimAll trims each object once.
    if (!registered.contains(o)) {
      registered.addElement(o);
    }
  }

  private static synchronized void trimAll() {
    for (int i = 0; i < registered.size(); i++) {
      Object o = registered.elementAt(i);
      if (o instanceof Persistable2) {
        ((Persistable2) o).trimHistory();
      }
    }
  }

  /** A blob of the platform store, or null. */
  public static DataInputStream read(String name) {
    return read(Platform.getInstance().getFileStore(), name);
  }

  /**
   * A blob of the store, or null when there is none. When memory runs out, the registered objects
   * trim their history and the blob is read once more.
   */
  public static DataInputStream read(FileStore store, String name) {
    byte[] data;
    try {
      data = store.load(name);
    } catch (OutOfMemoryError e) {
      // Only one retry: an OutOfMemoryError from the second load reaches the caller.
      trimAll();
      data = store.load(name);
    }
    // A missing blob gives null, not an empty stream.
    return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
  }

  /** A small record of the platform store, or null. */
  public static DataInputStream openStoredRecord(String name) {
    byte[] data = Platform.getInstance().getFileStore().readRecord(name);
    return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
  }

  /** A preference of the current configuration, as 4 bytes. */
  public static int getInt(String name, int defaultValue) {
    byte[] value = CellRecord.getCurrentInstance().getPreference(name);
    // No value, or a value of any other length, yields the default.
    if (value == null || value.length != 4) {
      return defaultValue;
    }
    // Big-endian: bytes 00 00 01 2C give 300.
    return ((value[0] & 0xff) << 24) | ((value[1] & 0xff) << 16) | ((value[2] & 0xff) << 8)
        | (value[3] & 0xff);
  }

  public static void putInt(String name, int value) {
    // The same big-endian layout that getInt reads.
    CellRecord.getCurrentInstance().putPreference(name, new byte[] {
        (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
  }

  public static boolean getBoolean(String name, boolean defaultValue) {
    byte[] value = CellRecord.getCurrentInstance().getPreference(name);
    // Any non-zero single byte reads as true.
    return value == null || value.length != 1 ? defaultValue : value[0] != 0;
  }

  public static void setBoolean(String name, boolean value) {
    CellRecord.getCurrentInstance().putPreference(name, new byte[] { (byte) (value ? 1 : 0) });
  }

  /** A system property read as an integer in the radix, or -1 when missing or no number. */
  public static int getIntProperty(String name, int radix) {
    String value = System.getProperty(name);
    try {
      // Surrounding spaces are trimmed, so "1A" in radix 16 gives 26. A property holding -1 reads
      // the same as a missing one.
      return value == null ? -1 : Integer.parseInt(value.trim(), radix);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}

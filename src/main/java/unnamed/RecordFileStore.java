package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * FileStore on the MIDP record store: small records (writeRecord, readRecord) in the record store
 * "records", blobs (writeBlob, load) in the record store "blobs". Each RMS record holds the UTF
 * name and then the bytes. Writes go to the record store at once; flush closes the stores.
 */
public final class RecordFileStore implements FileStore {

  private final Table records = new Table("records");

  private final Table blobs = new Table("blobs");

  /** A record store of named byte arrays, with the record id of each name. */
  private static final class Table {
    private final String name;
    private RecordStore rs;
    private Hashtable ids;

    Table(String name) {
      this.name = name;
    }

    /**
     * Opens on first use and rebuilds the name-to-id map by reading every record, so the first
     * access after flush costs a full scan.
     */
    private RecordStore open() throws RecordStoreException {
      if (rs == null) {
        // true creates the record store when it does not exist yet.
        rs = RecordStore.openRecordStore(name, true);
        ids = new Hashtable();
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        while (en.hasNextElement()) {
          int id = en.nextRecordId();
          ids.put(keyOf(rs.getRecord(id)), new Integer(id));
        }
        en.destroy();
      }
      return rs;
    }

    private static String keyOf(byte[] record) {
      // These are the two length bytes that writeUTF put first: 00 03 followed by 'a' 'b' 'c'
      // gives the key "abc".
      int length = ((record[0] & 0xff) << 8) | (record[1] & 0xff);
      try {
        return new String(record, 2, length, "UTF-8");
      } catch (IOException e) {
        throw new RuntimeException(e.toString());
      }
    }

    byte[] get(String key) throws RecordStoreException {
      open();
      Integer id = (Integer) ids.get(key);
      if (id == null) {
        return null;
      }
      byte[] record = rs.getRecord(id.intValue());
      // Data starts after the 2 length bytes and the name, at 5 for the key "abc". A record
      // holding only the name yields an empty array.
      int start = 2 + (((record[0] & 0xff) << 8) | (record[1] & 0xff));
      byte[] data = new byte[record.length - start];
      System.arraycopy(record, start, data, 0, data.length);
      return data;
    }

    void put(String key, byte[] data) throws RecordStoreException {
      open();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes the 2-byte name length that keyOf and get read back. A name over 65535
        // encoded bytes fails here as a RuntimeException.
        out.writeUTF(key);
        out.write(data);
      } catch (IOException e) {
        throw new RuntimeException(e.toString());
      }
      byte[] record = bytes.toByteArray();
      Integer id = (Integer) ids.get(key);
      // An existing name is overwritten in place and keeps its record id.
      if (id != null) {
        rs.setRecord(id.intValue(), record, 0, record.length);
      } else {
        ids.put(key, new Integer(rs.addRecord(record, 0, record.length)));
      }
    }

    boolean delete(String key) throws RecordStoreException {
      open();
      Integer id = (Integer) ids.remove(key);
      if (id != null) {
        rs.deleteRecord(id.intValue());
      }
      // True only when the name was present.
      return id != null;
    }

    Vector keys(String prefix) throws RecordStoreException {
      open();
      Vector keys = new Vector();
      // Keys come from the in-memory map; the empty prefix matches every name.
      for (Enumeration en = ids.keys(); en.hasMoreElements();) {
        String key = (String) en.nextElement();
        if (key.startsWith(prefix)) {
          keys.addElement(key);
        }
      }
      return keys;
    }

    void close() throws RecordStoreException {
      if (rs != null) {
        // Fields are cleared before closing, so even a failing close leaves the table to reopen
        // and rescan on next use.
        RecordStore open = rs;
        rs = null;
        ids = null;
        open.closeRecordStore();
      }
    }
  }

  /** A null data deletes the record. */
  public synchronized boolean writeRecord(String key, byte[] data) {
    // Deleting a missing record still reports true.
    try {
      if (data == null) {
        records.delete(key);
      } else {
        records.put(key, data);
      }
      return true;
    } catch (RecordStoreException e) {
      return false;
    }
  }

  public synchronized byte[] readRecord(String key) {
    try {
      return records.get(key);
    } catch (RecordStoreException e) {
      return null;
    }
  }

  /** Removes every record; the blobs stay. */
  public synchronized void clearRecords() {
    try {
      // Names are gathered first and deleted afterwards, so the map is not changed while it is
      // enumerated.
      Vector keys = records.keys("");
      for (int i = 0; i < keys.size(); i++) {
        records.delete((String) keys.elementAt(i));
      }
    } catch (RecordStoreException e) {
      Logger.logError("RMS", e);
    }
  }

  /**
   * Later reads and writes reopen the stores.
   */
  public synchronized void flush() {
    try {
      records.close();
      blobs.close();
    } catch (RecordStoreException e) {
      Logger.logError("RMS", e);
    }
  }

  /**
   * Writes a blob (a null one as empty) and returns its length; throws with errorCode -2 when the
   * store is full, -1 on any other failure.
   */
  public synchronized int writeBlob(byte[] data, String key) throws StorageException {
    // A null blob is stored empty, so load later returns a zero-length array, not null.
    if (data == null) {
      data = new byte[0];
    }
    try {
      blobs.put(key, data);
      return data.length;
    } catch (RecordStoreFullException e) {
      throw new StorageException(e.getMessage(), -2);
    } catch (RecordStoreException e) {
      throw new StorageException(e.getMessage(), -1);
    }
  }

  /** As writeBlob, with the failure's errorCode returned instead of thrown. */
  public int saveBlob(byte[] data, String key) {
    try {
      return writeBlob(data, key);
    } catch (StorageException e) {
      // Returns the length on success, so an empty blob gives 0; a failure gives -1 or -2.
      return e.errorCode;
    }
  }

  /** Deletes a blob; true unless the store can't be opened. */
  public boolean tryDeleteBlob(String key) {
    try {
      // A missing blob counts as deleted.
      deleteBlob(key);
      return true;
    } catch (StorageException e) {
      return false;
    }
  }

  /** Deletes a blob when it exists; throws only when the store can't be opened. */
  public synchronized void deleteBlob(String key) throws StorageException {
    try {
      blobs.delete(key);
    } catch (RecordStoreException e) {
      throw new StorageException(e.getMessage(), -1);
    }
  }

  /** Deletes the blobs whose names start with the prefix. */
  public synchronized void deleteBlobsByPrefix(String prefix) {
    try {
      Vector keys = blobs.keys(prefix);
      for (int i = 0; i < keys.size(); i++) {
        blobs.delete((String) keys.elementAt(i));
      }
    } catch (RecordStoreException e) {
      Logger.logError("RMS", e);
    }
  }

  /** The length of a blob, -1 when there is none. */
  public synchronized int sizeOf(String key) {
    // Loads the whole blob to measure it.
    byte[] data = load(key);
    return data == null ? -1 : data.length;
  }

  public synchronized byte[] load(String key) {
    try {
      return blobs.get(key);
    } catch (RecordStoreException e) {
      // A failure to open and a missing blob both give null.
      return null;
    }
  }

  public synchronized String[] list(String prefix) {
    try {
      Vector keys = blobs.keys(prefix);
      String[] result = new String[keys.size()];
      keys.copyInto(result);
      return result;
    } catch (RecordStoreException e) {
      return new String[0];
    }
  }
}

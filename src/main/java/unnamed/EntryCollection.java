package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * An object for storing multiple records at once.
 */
public final class EntryCollection extends Board {

  /**
   * The cache in which records are saved.
   */
  private final AppState resourceCache;

  /**
   * Creates a new EntryCollection object.
   */
  public EntryCollection(AppState cache) {
    super(26);
    this.resourceCache = cache;
    records = new Vector();
  }

  // *** record methods ***
  /**
   * @see Board#isPersistent
   */
  public final boolean isPersistent() {
    return true;
  }

  /**
   * @see Board#isCacheable
   */
  public final boolean isCacheable() {
    return true;
  }

  /**
   * @see Board#onResize
   */
  public final void onResize(int oldByteSize) {}

  /**
   * @see Board#onPrune
   */
  public final void onPrune(int newByteSize) {}

  /** @see Board#addRecord */
  public final void addRecord(Board r) {
    records.addElement(r);
  }

  /** @see Board#writeRecords */
  public final void writeRecords(DataOutput dos) throws IOException {
    // Write the keys of all collected records
    TileKey[] keys = new TileKey[records
        .size()];
    for (int i = 0; i < records.size(); i++) {
      keys[i] = ((Board) records.elementAt(i))
          .key;
    }

    // Only the keys of the collected records are written, not their data.
    writeKeys(keys, dos);
  }

  /** @see Board#loadRecord */
  public final boolean loadRecord(int recordId, TileKey tk, 
      byte[] data) throws IOException {
    // A pending page is reused unless stale; otherwise a fresh Board is created for the key.
    Board page = (Board) AppState.getPending(resourceCache).get(
            tk);
    if (page != null) {
      if (page.isStale()) {
        page = new Board(tk);
      }
    } else {
      page = new Board(tk);
    }

    // Empty data still marks the page loaded, stamped with the current time and no points.
    if (data.length != 0) {
      // read the record from the data
      DataInputStream dis = new DataInputStream(
          new ByteArrayInputStream(data));
      page.readFrom(dis);
    } else {
      // no data: mark the record as loaded but empty
      page.setData(System.currentTimeMillis(),
          new SpeedPoint[0][]);
    }

    // move the page from the pending to the loaded table
    synchronized (this) {
      // The loaded entry is put before the pending one is removed, both under this object's lock.
      AppState.getLoaded(resourceCache).put(
          tk, page);
      AppState.getPending(resourceCache).remove(
          tk);
    }
    // Always returns false.
    return false;
  }

  /** Records collected for saving. */
  private final Vector records;

}

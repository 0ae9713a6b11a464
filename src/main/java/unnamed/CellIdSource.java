package unnamed;

import java.util.Vector;

/**
 * The location source of the cell-tower cache (CellTowerDB): the position of the device's cell as
 * the location server last gave it (PresetSource keeps each answer here), found without the
 * network.
 */
public final class CellIdSource extends Platform {

  /** The cache: CacheStamps of cell id (x), area code (y), accuracy (hits) and position. */
  private static CellRecord towers;

  /** A cache holds at most this many cells (loadCellTowers reads no more). */
  private static final int MAX_TOWERS = 100;

  public CellIdSource(SessionCore session) {
    super(session);
  }

  /**
   * The cache is read from the store once, on first use; synchronized so two threads cannot both
   * load it.
   */
  private static synchronized CellRecord getTowers() {
    if (towers == null) {
      towers = CellRecord.loadCellTowers();
    }
    return towers;
  }

  /**
   * Keeps the answer for a cell and stores the cache; accuracy -1 keeps that the server knows no
   * position for it.
   */
  static void remember(int cellId, int lac, Bytes point, int accuracy) {
    CellRecord db = getTowers();
    synchronized (db) {
      CacheStamp stamp = new CacheStamp(cellId, lac, accuracy, point, System.currentTimeMillis());
      // An earlier stamp equal to this one is removed and the new one appended, so the vector
      // stays ordered by last answer, oldest first.
      db.hotkeys.removeElement(stamp);
      db.hotkeys.addElement(stamp);
      // Each call adds one stamp, so dropping the first (oldest) one keeps the cache at
      // MAX_TOWERS.
      if (db.hotkeys.size() > MAX_TOWERS) {
        db.hotkeys.removeElementAt(0);
      }
      db.saveCellTowers();
    }
  }

  /** The position the cache holds for the cell, unless it is older than four hours. */
  protected void locate(CellInfo cell) {
    CellRecord db = getTowers();
    CacheStamp stamp = null;
    synchronized (db) {
      Vector stamps = db.hotkeys;
      // The lookup uses a probe stamp built from the cell's id and area code; the lock is held
      // only for the lookup, and the position is set outside it.
      int index = stamps.indexOf(CacheStamp.create(cell.major, cell.minor));
      if (index >= 0) {
        stamp = (CacheStamp) stamps.elementAt(index);
      }
    }
    // Only a hit that has not expired sets a position; otherwise this sets nothing.
    if (stamp != null && stamp.isHit() && !stamp.isExpired()) {
      setPosition(cell.major, cell.minor, stamp.payload, stamp.hits);
    }
  }

  public String getProviderName() {
    return "cellid";
  }
}

package unnamed;

/**
 * What the map screens ask of the program as a whole: the directions modes offered, the Street View
 * step log, and the state of the map view (its store registers itself here).
 */
public final class MapHost {

  /**
   * Made lazily, under the class lock, by getInstance.
   */
  private static MapHost instance;

  /** The map store of this run. */
  static AppState map;

  public static synchronized MapHost getInstance() {
    if (instance == null) {
      instance = new MapHost();
    }
    return instance;
  }

  /** Driving directions are not offered in Japanese. */
  public static boolean supportsDriving() {
    return CellRecord.isNotJapanese();
  }

  public static boolean supportsTransit() {
    return true;
  }

  public static boolean supportsWalking() {
    return true;
  }

  /**
   * Logs one step of a Street View session: its depth and what it was ("t", "f", "d").
   */
  public static void logStep(int depth, String step) {
    // Event 22. Example: depth 3, step "t" logs status "sv-s" with data "d=3|s=t".
    Logger.log((short) 22, "sv-s", Logger.join(new String[] {
        "d=" + depth, "s=" + step
    }));
  }

  /** True while the map view moves, before its tiles are asked. */
  public static boolean isBusy() {
    // map stays null until its store registers, so the map queries answer false or do nothing
    // until then.
    return map != null && map.isMoving();
  }

  /** Test and developer builds (a BuildType property) say more. */
  public boolean isVerboseMode() {
    return AppState.getBuildType() != null;
  }

  /** A location source of the session has a position ready. */
  public boolean hasGps() {
    return EdgeNode.session != null && EdgeNode.session.hasSource();
  }

  /** Forgets the map view's unanswered tile requests, so that they are asked again. */
  public void reloadMap() {
    if (map != null) {
      map.cancelTile(0);
    }
  }

  /**
   * Takes the message off the map view.
   */
  public void resetView() {
    if (map != null) {
      // The null message with 0 undoes what MapCallback.showError put up with level 2.
      map.notifyUser(null, 0);
    }
  }
}

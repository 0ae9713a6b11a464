package unnamed;

/**
 * Receives the commands of a native command bar, dialog or alert: the spec chosen and the thing
 * that showed it.
 */
public interface Navigator {

  /**
   * The source is whatever showed the spec: a command bar, a dialog or an alert.
   */
  void onCommand(CommandSpec spec, Object source);
}

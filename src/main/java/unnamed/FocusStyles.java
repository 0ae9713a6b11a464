package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The left soft key of the probe screen: a plain one, and the one it shows while a probe runs.
 */
public final class FocusStyles {

  public static final CommandSpec NORMAL = CommandSpec.create(Platform.getString(337), Command.OK, 1);
  /**
   * ACTIVE reuses the label and type of Focus.CANCEL; NORMAL matches Focus.SELECT.
   */
  public static final CommandSpec ACTIVE = CommandSpec.create(Platform.getString(50), Command.CANCEL, 1);
}

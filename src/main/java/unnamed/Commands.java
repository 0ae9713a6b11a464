package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The soft-key commands of the map overlays: the two sides and the fire commands that the fire
 * key stands for.
 */
public final class Commands {

  public static final CommandSpec LEFT = CommandSpec.create(Platform.getString(250), Command.SCREEN, 2);
  /**
   * RIGHT and FIRE_PRIMARY share a label but are distinct specs of different types, so they remain
   * separate commands.
   */
  public static final CommandSpec RIGHT = CommandSpec.create(Platform.getString(337), Command.ITEM, 1);
  public static final CommandSpec FIRE_PRIMARY = CommandSpec.create(Platform.getString(337), Command.OK, 1);
  public static final CommandSpec FIRE_SECONDARY = CommandSpec.create(Platform.getString(99), Command.ITEM, 1);
}

/*
 * Shared command specs for the list screens, each built once at class load from a localized
 * platform string, a MIDP command type and a priority.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The commands of the list screens: back and select, and those of the candidate-location menu.
 */
public final class Actions {

  public static final CommandSpec back = CommandSpec.create(Platform.getString(30), Command.BACK, 2);
  /**
   * MIDP ranks lower priority numbers higher, so select (1) comes before back (2).
   */
  public static final CommandSpec select = CommandSpec.create(Platform.getString(337), Command.OK, 1);
  /**
   * These three ITEM commands share priority 1, so the device chooses their order.
   */
  public static final CommandSpec ACTION_DETAILS = CommandSpec.create(Platform.getString(81), Command.ITEM, 1);
  public static final CommandSpec ACTION_DIRECTIONS = CommandSpec.create(Platform.getString(84), Command.ITEM, 1);
  public static final CommandSpec ACTION_OPEN = CommandSpec.create(Platform.getString(247), Command.ITEM, 1);
  public static final CommandSpec ACTION_NEXT = CommandSpec.create(Platform.getString(236), Command.SCREEN, 2);
  public static final CommandSpec ACTION_RETURN = CommandSpec.create(Platform.getString(294), Command.BACK, 2);
}

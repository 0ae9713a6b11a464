/*
 * Builds the soft-key commands that the screens share. Each one is built once, when the class
 * loads, from a label taken by index from the platform string table, a MIDP command type and a
 * priority. Screens add these constants and check which one arrived, as the query box does with
 * SELECT.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The soft-key commands the screens show, labelled from the string table.
 */
public final class Focus {

  /**
   * OK through NEXT share type OK and priority 1, so only their labels tell them apart on screen.
   */
  public static final CommandSpec OK = CommandSpec.create(Platform.getString(248), Command.OK, 1);
  public static final CommandSpec SELECT = CommandSpec.create(Platform.getString(337), Command.OK, 1);
  public static final CommandSpec DONE = CommandSpec.create(Platform.getString(85), Command.OK, 1);
  public static final CommandSpec ACCEPT = CommandSpec.create(Platform.getString(2), Command.OK, 1);
  public static final CommandSpec CONFIRM = CommandSpec.create(Platform.getString(71), Command.OK, 1);
  public static final CommandSpec NEXT = CommandSpec.create(Platform.getString(236), Command.OK, 1);
  public static final CommandSpec SHOWN = CommandSpec.create(Platform.getString(352), Command.BACK, 1);
  public static final CommandSpec MAP = CommandSpec.create(Platform.getString(196), Command.SCREEN, 1);
  /**
   * In MIDP a lower priority number is more important, so MENU, OPTIONS, BACK, CANCEL and HIDDEN
   * rank after the priority-1 commands.
   */
  public static final CommandSpec MENU = CommandSpec.create(Platform.getString(206), Command.SCREEN, 2);
  public static final CommandSpec OPTIONS = CommandSpec.create(Platform.getString(250), Command.SCREEN, 2);
  public static final CommandSpec BACK = CommandSpec.create(Platform.getString(30), Command.BACK, 2);
  public static final CommandSpec CANCEL = CommandSpec.create(Platform.getString(50), Command.CANCEL, 2);
  public static final CommandSpec HIDDEN = CommandSpec.create(Platform.getString(139), Command.ITEM, 2);
  /**
   * EXIT alone has priority 3, making it the least important command for the device to place.
   */
  public static final CommandSpec EXIT = CommandSpec.create(Platform.getString(109), Command.EXIT, 3);
  public static final CommandSpec OFFLINE = CommandSpec.create(Platform.getString(245), Command.SCREEN, 1);
  public static final CommandSpec LOADING = CommandSpec.create(Platform.getString(189), Command.SCREEN, 1);
  public static final CommandSpec DEFAULT = CommandSpec.create(Platform.getString(77), Command.SCREEN, 1);
}

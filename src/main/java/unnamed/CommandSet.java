/*
 * Builds seven distinct CommandSpec constants once at class load, each labelled from a
 * Platform.getString resource, so they compare by identity.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The commands NavigationController.handleCommand answers: hotkeys, directions, search, menu,
 * sign-in, help and about.
 */
public final class CommandSet {

  /**
   * Priorities rise from 4 to 10 in declaration order; lcdui gives lower numbers more importance,
   * so HOTKEYS ranks first.
   */
  public static final CommandSpec HOTKEYS = CommandSpec.create(Platform.getString(146), Command.SCREEN, 4);
  public static final CommandSpec DIRECTIONS = CommandSpec.create(Platform.getString(84), Command.SCREEN, 5);
  public static final CommandSpec SEARCH = CommandSpec.create(Platform.getString(354), Command.SCREEN, 6);
  public static final CommandSpec MENU = CommandSpec.create(Platform.getString(206), Command.SCREEN, 7);
  public static final CommandSpec LOGIN = CommandSpec.create(Platform.getString(192), Command.SCREEN, 8);
  /**
   * HELP and ABOUT use Command.HELP, unlike the five screen commands.
   */
  public static final CommandSpec HELP = CommandSpec.create(Platform.getString(138), Command.HELP, 9);
  public static final CommandSpec ABOUT = CommandSpec.create(Platform.getString(16), Command.HELP, 10);
}

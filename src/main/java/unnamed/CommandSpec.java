package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command the screens offer as a soft key or menu entry: its label, its lcdui command type and its
 * priority. Config keeps one lcdui Command per spec; specs compare by identity, so each constant
 * stands for one command and works as a Hashtable key.
 */
public final class CommandSpec {

  /** A plain screen command. */
  public static final int TYPE_SCREEN = Command.SCREEN;

  /** The positive command of a screen. */
  public static final int TYPE_OK = Command.OK;

  /** A help command. */
  public static final int TYPE_HELP = Command.HELP;

  /** The command that leaves the application. */
  public static final int TYPE_EXIT = Command.EXIT;

  /** A command on the item in focus. */
  public static final int TYPE_ITEM = Command.ITEM;

  /**
   * The fields are final, so a spec never changes after create.
   */
  public final String label;
  public final int commandType;
  public final int priority;

  /**
   * Only create builds specs. Each call makes a new spec, so two specs with the same label are
   * still different keys.
   */
  private CommandSpec(String label, int commandType, int priority) {
    this.label = label;
    this.commandType = commandType;
    this.priority = priority;
  }

  public static CommandSpec create(String label, int commandType, int priority) {
    return new CommandSpec(label, commandType, priority);
  }
}

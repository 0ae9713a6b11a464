package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Small controllers of the toolkit, one role per constructor: a group of radio buttons, a tab
 * page of a HorizontalPicker, a text-input dialog, and a line of text that scrolls when it is
 * wider than its space.
 */
public class Controller implements CommandListener, SourceProvider {

  // *** radio group: pressing one choice unchecks the others ***

  private Vector choices;
  private boolean multiple;

  /**
   * A group of choices; with multiple set, pressing one leaves the others checked.
   */
  public Controller(boolean multiple) {
    this.multiple = multiple;
    this.choices = new Vector();
  }

  public final void register(CheckBox choice) {
    choices.addElement(choice);
  }

  /**
   * Only single-choice groups uncheck the others; the pressed box itself is not changed here.
   */
  public final void onPress(CheckBox pressed) {
    if (!multiple) {
      for (int i = 0; i < choices.size(); i++) {
        if (choices.elementAt(i) != pressed) {
          ((CheckBox) choices.elementAt(i)).uncheck();
        }
      }
    }
    // A box that was never registered sets the index to -1.
    selectedIndex = choices.indexOf(pressed);
  }

  public final void clearChoices() {
    choices.removeAllElements();
    selectedIndex = -1;
  }

  public final CheckBox getChoice(int index) {
    return (CheckBox) choices.elementAt(index);
  }

  /** The choice pressed last, or -1. */
  public final int getSelectedIndex() {
    return selectedIndex;
  }

  private int selectedIndex = -1;

  // *** tab page and scrolling text: a title drawn in font, scrolled when wider than width ***

  /** The page a tab shows. */
  public Item content;
  private TextRenderer font;
  private String title;
  private int width;
  private int color;
  private long scrollStart;

  /**
   * A tab page: content, shown under a tab labelled title.
   */
  public Controller(Item content, String title, TextRenderer font) {
    // The width is the title's own width, so a tab title never scrolls.
    this(font, title, font.measureWidth(title), 0);
    this.content = content;
  }

  /**
   * A line of text in width pixels; text too wide scrolls in colour.
   */
  public Controller(TextRenderer font, String text, int width, int color) {
    this.font = font;
    this.title = text;
    this.width = width;
    this.color = color;
    reset();
  }

  public final int getWidth() {
    return width;
  }

  /** Scrolling starts again from the beginning of the text. */
  public final void reset() {
    scrollStart = System.currentTimeMillis();
  }

  /**
   * Draws the text at (x, y). Text wider than the width waits a second, then moves left by 25
   * pixels a second and comes round again after a gap.
   */
  public final void paint(CanvasPainter painter, int x, int y) {
    int textWidth = font.measureWidth(title);
    // Text that fits is drawn once, unclipped, in the font's current colour.
    if (textWidth <= width) {
      font.drawText(painter, title, x, y);
      return;
    }
    int gap = font.measureWidth("    ");
    // Nothing moves for the first second after reset.
    long elapsed = System.currentTimeMillis() - scrollStart - 1000;
    // For example, 3000 ms after reset, elapsed is 2000 and the offset is 50 pixels; the modulo
    // makes the scroll repeat every textWidth + gap pixels.
    int offset = elapsed <= 0 ? 0 : (int) (elapsed * 25 / 1000 % (textWidth + gap));
    int clipX = painter.getClipX();
    // The caller's clip is saved so it can be restored after drawing clipped to the line.
    int clipY = painter.getClipY();
    int clipWidth = painter.getClipWidth();
    int clipHeight = painter.getClipHeight();
    painter.clipTo(x, y, width, font.getLineHeight());
    font.setTextColor(color);
    font.drawText(painter, title, x - offset, y);
    // A second copy follows after the gap, so the text comes round without a blank stretch.
    font.drawText(painter, title, x - offset + textWidth + gap, y);
    painter.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // *** text-input dialog: a TextBox with an ok and a cancel command ***

  private Display display;
  private Navigator listener;
  private CommandSpec okSpec;
  private CommandSpec cancelSpec;
  private Command okCommand;
  private TextBox textBox;
  private Displayable previous;
  private String text = "";
  private int inputFlags;
  private int repeatDelay;
  private long shownAt;

  /**
   * A dialog on display titled title; its two commands go to listener.
   */
  public Controller(Display display, Navigator listener, String title, CommandSpec ok,
      CommandSpec cancel) {
    this.display = display;
    this.listener = listener;
    this.title = title;
    this.okSpec = ok;
    this.cancelSpec = cancel;
  }

  public final void setListener(Navigator listener) {
    this.listener = listener;
  }

  public final void setText(String text) {
    this.text = text;
  }

  /** The text entered, or the text set while the dialog was not shown. */
  public final String getText() {
    return text;
  }

  /** TextField constraints of the input, e.g. TextField.PASSWORD. */
  public final void setInputFlags(int flags) {
    this.inputFlags = flags;
  }

  /** Commands that come within delay milliseconds of showing are ignored. */
  public final void setRepeatDelay(int delay) {
    this.repeatDelay = delay;
  }

  public final void show() {
    if (textBox == null) {
      // The box is built once, holding at most 256 chars, and reused on every later show.
      textBox = new TextBox(title, "", 256, TextField.ANY);
      okCommand = new Command(okSpec.label, Command.OK, okSpec.priority);
      textBox.addCommand(okCommand);
      textBox.addCommand(new Command(cancelSpec.label, Command.CANCEL, cancelSpec.priority));
      textBox.setCommandListener(this);
    }
    // Unknown bits are dropped, so TextBox takes the flags.
    textBox.setConstraints(inputFlags & (TextField.CONSTRAINT_MASK | 0x3F0000));
    textBox.setString(text);
    Displayable current = display.getCurrent();
    // previous is kept while the dialog is already current, so closing returns to the screen
    // beneath it, not to the dialog.
    if (current != textBox) {
      previous = current;
    }
    shownAt = System.currentTimeMillis();
    display.setCurrent(textBox);
  }

  public void commandAction(Command command, Displayable displayable) {
    // A command within repeatDelay of showing is dropped and the dialog stays up.
    if (System.currentTimeMillis() - shownAt < repeatDelay) {
      return;
    }
    // The text is kept on cancel as well as on ok.
    text = textBox.getString();
    display.setCurrent(previous);
    // Any command other than ok counts as cancel.
    final CommandSpec spec = command == okCommand ? okSpec : cancelSpec;
    // The host calls this on its window's thread: the answer (which may close the screen being
    // painted) goes to the listener on the event thread, where keys and paints are handled; the
    // canvas, painted when shown again, is painted once more with the answer.
    display.callSerially(new Runnable() {
      public void run() {
        // previous must be a Config; anything else throws ClassCastException after the listener
        // has run.
        listener.onCommand(spec, Controller.this);
        ((Config) previous).repaint();
      }
    });
  }

  // *** Motorola cell reader: the cell of the system properties CellID and LocAreaCode ***

  private int cellIdRadix;
  private int lacRadix;

  public Controller(boolean cellIdHex, boolean lacHex) {
    // The radix for each system property: 16 for hex, else 10.
    this.cellIdRadix = cellIdHex ? 16 : 10;
    this.lacRadix = lacHex ? 16 : 10;
  }

  public CellInfo getSource() {
    return CellInfo.createNow(null, -1, Preferences.getIntProperty("CellID", cellIdRadix),
        Preferences.getIntProperty("LocAreaCode", lacRadix), -1, -1, -1, -1, -1, -1);
  }
}

package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * This class is the MIDP-specific implementation of the Canvas
 * used by the application.
 */
public final class Config extends Canvas {

  /** The MIDlet used by the canvas. */
  private final MIDlet midlet;

  // command spec -> command and command -> command spec
  private static Hashtable commandCache 
    = new Hashtable();
  /**
   * Reverse map so findCommandOwner can turn a Command delivered to a listener back into its spec.
   */
  private static Hashtable commandOwners 
    = new Hashtable();

  public static CommandSpec findCommandOwner(
      Command cmdSpec) {
    return (CommandSpec) commandOwners.get(cmdSpec);
  }

  /** The controller which handles the keys. */
  private SettingsStore controller;

  /** Whether or not this is the first paint call. */
  private boolean firstPaint = true;

  /** The key event corresponding to the previous repeated key. */
  private TextRange lastKeyEvent;

  public CommandSpec leftCommand = null;

  public CommandSpec rightCommand = null;

  public final void pointerPressed(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void addCommandItem(CommandSpec cs) {
    addCommand(toCommand(cs));
  }

  public final void removeCommandItem(CommandSpec cs) {
    removeCommand(toCommand(cs));
  }

  /**
   * Constructs a Canvas for the given application.
   */
  public Config(MIDlet midlet) {
    this.midlet = midlet;
  }

  /** 
   * Returns a key event for a given key code.
   * The key code -9999 gets no action.
   */
  private TextRange buildKeyEvent(
      int keyCode, boolean isRepeat) {
    // Map keyCode to a device-independent code through MIDP
    int midpAction = Platform.getGameAction(keyCode);
    int direction = Platform.getInstance().mapGameAction(this, midpAction);
    int gameAction;
    // Key code -9999 always maps to 0; otherwise checks run in order: select, soft keys (only
    // without native commands), clear/back, then direction.
    if (keyCode != -9999) {
      if (Platform.getInstance().isSelectKey(
          this, keyCode)) {
        gameAction = 7;
      } else if (keyCode == Platform.leftSoftKey && !Platform.useCommands) {
        gameAction = 5;
      } else if (keyCode == Platform.rightSoftKey && !Platform.useCommands) {
        gameAction = 6;
      } else if (keyCode == Platform.clearKey
          || keyCode == Platform.backKey) {
        gameAction = 8;
      } else {
        switch (direction) {
          case 1 :
            gameAction = 1;
            break;
          case 2 :
            gameAction = 3;
            break;
          case 5 :
            gameAction = 4;
            break;
          case 6 :
            gameAction = 2;
            break;
          default :
            gameAction = 0;
            break;
        }
      }
    } else {
      gameAction = 0;
    }

    return new TextRange(
        midpAction, keyCode, gameAction,
        isRepeat);
  } // buildKeyEvent(int, isRepeat)

  /**
   * Returns the cached Command for a command spec, creating it if needed.
   */
  private static Command toCommand(CommandSpec cs) {
    // Each spec keeps one Command, so removeCommand removes the exact object added; the static
    // caches are shared and never pruned.
    Command c = (Command) commandCache.get(cs);
    if (c == null) {
      c = new Command(
          cs.label, cs.commandType, cs.priority);
      commandCache.put(cs, c);
      commandOwners.put(c, cs);
    }
    return c;
  }

  // methods called programmatically
  /**
   * Communicates to the underlying view that the dimensions have been changed.
   */
  public final void sizeChanged(int newWidth, int newHeight) {
    // Size changes before attachView are ignored; the first paint resends the size so the
    // controller still gets it.
    if (controller == null) {
      return;
    }

    controller.setSize(newWidth, newHeight);
  }

  /**
   * Communicates to the underlying controller
   * that we are showing on the display.
   */
  public final void showNotify() {
    // Requires attachView to have run; the controller is dereferenced without a null check.
    controller.onShow();
  }

  /**
   * Communicates to the underlying controller
   * that we are not showing on the display.
   */
  public final void hideNotify() {
    controller.onHide();
  }

  /**
   * Displays this canvas on the calling {@code MIDlet}'s display.
   */
  public final void showOnDisplay() {
    Display.getDisplay(midlet).setCurrent(this);
  }

  /**
   * Runs a Runnable on the UI thread.
   */
  public final void runOnUiThread(Runnable job) {
    // MIDP callSerially runs the job on the event thread after pending repaints.
    Display.getDisplay(midlet).callSerially(job);
  }

  // *** Key Handling Methods ***
  private void dispatchKeyEvent(TextRange ke) {
    controller.handleKeyPress(ke);
    long currentTime = System.currentTimeMillis();
  }

  /**
   * Communicates a key release to the controller.
   * @see Canvas#keyReleased
   */
  public final void keyReleased(int keyCode) {
    TextRange ke = buildKeyEvent(keyCode, 
        false);
    controller.handleKeyRelease(ke);
  }

  /**
   * Communicates a key press to the controller.
   * @see Canvas#keyPressed
   */
  public final void keyPressed(int keyCode) {
    TextRange ke = buildKeyEvent(keyCode, 
        false);
    dispatchKeyEvent(ke);
  }

  /**
   * Communicates a repeated key press to the controller,
   * reusing the previous event for the same key.
   * @see Canvas#keyRepeated
   */
  public final void keyRepeated(int keyCode) {
    // The repeat event is reused only while the same key code repeats; any other key builds a new
    // one.
    if ((lastKeyEvent == null)
        || (keyCode != lastKeyEvent.to)) {
      lastKeyEvent = buildKeyEvent(keyCode, 
          true);
    }
    dispatchKeyEvent(lastKeyEvent);
  }

  // Abstract Canvas methods
  /**
   * Paints the canvas by requesting the controller to draw.
   */
  public final void paint(Graphics g) {
    if (firstPaint) {
      firstPaint = false;
      sizeChanged(getWidth(), getHeight());
    }

    controller.paint(
        new CanvasPainter(g));
  }

  /**
   * Sets the style of the canvas and attaches the view supplied.
   */
  public final void attachView(SettingsStore view) {
    this.controller = view;

    new ActionTarget(false);

    // Full screen only when the app draws its own soft keys, which matches the soft key mapping in
    // buildKeyEvent.
    if (!Platform.useCommands) {
      setFullScreenMode(true);
    }

    if (Platform.useCommands) {
      setCommandListener(new CanvasPainter(
          view));
    }
  }

  // *** callback methods ***
  /**
   * Updates the soft key commands when native commands are used.
   */
  public final void updateSoftKeys(CommandSpec left,
      CommandSpec right) {
	  
    // Does nothing with app-drawn soft keys; null clears a side, an equal spec is a no-op, a
    // different spec replaces the old one.
    if (Platform.useCommands) {
      if (left == null && leftCommand != null) {
        // Remove this command
        removeCommandItem(leftCommand);
        leftCommand = null;
      } else if (left != null) {
        if (!left.equals(leftCommand)) {
          if (leftCommand != null) {
            removeCommandItem(leftCommand);
          }
          leftCommand = left;
          addCommandItem(leftCommand);
        }
      }
      if (right == null && rightCommand != null) {
        // Remove this command
        removeCommandItem(rightCommand);
        rightCommand = null;
      } else if (right != null) {
        if (!right.equals(rightCommand)) {
          if (rightCommand != null) {
            removeCommandItem(rightCommand);
          }
          rightCommand = right;
          addCommandItem(rightCommand);
        }
      }
    }
  }

  /**
   * Called when the underlying model requests an alert to be shown.
   */
  public final void showAlert(String title,
      String message, boolean includeCancelCommand, 
      CommandSpec[] customCommands, 
      Navigator navigator) {

    // Do nothing if already showing an alert, which might
    // happen if multiple failures happen at once.
    if (Display.getDisplay(midlet).getCurrent() instanceof Alert) {
      return;
    }

    Alert alert = new Alert(title, message, null, 
        AlertType.ERROR);
    // The alert stays until a command dismisses it.
    alert.setTimeout(Alert.FOREVER);

    // Handle the (possibly null) list of custom commands.
    boolean hasCommandListener = false;
    if (customCommands != null) {
      hasCommandListener = true;
      for (int i = 0; i < customCommands.length; ++i) {
        alert.addCommand(toCommand(
            customCommands[i]));
      }
    }

    if (includeCancelCommand) {
      hasCommandListener = true;
      // Uses controller.cancelCommand, so attachView must have run.
      alert.addCommand(toCommand(
          controller.cancelCommand));
    }
    
    // Once all the commands are added, if there is at least 1,
    // attach the listener.
    if (hasCommandListener) {
      // Without commands the alert keeps MIDP's default dismiss command and the display's default
      // listener.
      alert.setCommandListener(new CanvasPainter(
          navigator));
    }

    Display.getDisplay(midlet).setCurrent(alert);
  }

}

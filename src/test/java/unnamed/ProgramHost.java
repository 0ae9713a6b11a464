package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.google.googlenav.GoogleNav;

import server.MapServer;

/**
 * Runs the program as its users do: the server replacement on a free port, then GoogleNav in the
 * host's Headless runner with the project's JAD pointed at that port. One program a JVM (the pom
 * forks one JVM per test class).
 */
final class ProgramHost {
  /**
   * Set once: start() returns early after that, so all tests in a JVM share one server and one
   * program.
   */
  static MapServer server;
  static int port;
  /** JAD lines added before start (e.g. a launch URL). */
  static String extraJad = "";
  /** Whether start() accepts the terms a fresh install shows first. */
  static boolean acceptTerms = true;
  /** The server's resource folder (places.txt and cells.txt in its parent). */
  static File files = new File("stubs/server/files");

  private ProgramHost() {
  }

  /** Starts the server and the MIDlet once, and waits until the map is up. */
  static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    server = new MapServer(files);
    // Port 0 lets the server take a free port, and the port it returns goes into the JAD.
    port = server.start(0);
    // The JAD names port 8642, so with port 51234, ":8642/" becomes ":51234/". extraJad is read
    // here, so it must be set before start.
    String jad = new String(Files.readAllBytes(new File("GoogleNav.jad").toPath()),
        StandardCharsets.UTF_8).replace(":8642/", ":" + port + "/") + extraJad;
    final File file = File.createTempFile("GoogleNav", ".jad");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(jad.getBytes(StandardCharsets.UTF_8));
    out.close();
    Thread host = new Thread() {
      public void run() {
        // With --rms memory the record stores live only in this JVM, so each run begins as a fresh
        // install and shows the terms.
        Headless.main(new String[] {"--usesystemclassloader", GoogleNav.class.getName(),
            "--propertiesjad", file.getPath(), "--rms", "memory"});
      }
    };
    // Daemon, so the host thread does not keep the JVM alive when the tests end.
    host.setDaemon(true);
    host.start();
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        // ready, and the first screen (the terms) shown; a launch URL shows its own
        return midlet() != null && settings() != null && settings().isReady()
            && (settings().navigationController.activeScreen != null || extraJad.length() > 0);
      }
    }, 30000);
    if (acceptTerms && extraJad.length() == 0) {
      chooseTerms(true);
    }
  }

  /** Accepts the terms page by the key labelled accept, or declines it by its decline row (focused). */
  static void chooseTerms(boolean accept) throws Exception {
    final HelpScreen help = settings().navigationController.helpScreen;
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        ListContainer terms = (ListContainer) field(help, "termsPage");
        // Four rows or more means the page is laid out before the key reaches it.
        return terms != null && terms.getChildCount() >= 4;
      }
    }, 10000);
    // -5 selects the decline row, which has the focus.
    key(accept ? Platform.leftSoftKey : -5);
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        // Declining can end the program, so a missing MIDlet or missing settings counts as done.
        return !help.active && (midlet() == null || settings() == null
            || settings().navigationController.activeScreen != null);
      }
    }, 10000);
  }

  /** Closes the program as the phone does (its store flushed) and starts it again, until it is up. */
  static void restart() throws Exception {
    final GoogleNav closed = midlet();
    // destroyApp(true) flushes the store. initMIDlet(true) then makes a new GoogleNav, which the
    // condition tells from the old one by identity.
    closed.destroyApp(true);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    if (!waitFor(new Condition() {
      public boolean holds() throws Exception {
        return midlet() != null && midlet() != closed && settings() != null && settings().isReady()
            && settings().navigationController.activeScreen != null;
      }
    }, 20000)) {
      throw new AssertionError("the program did not start again");
    }
  }

  /** Closes what's new, which the start shows over the map, with the clear key as a user does. */
  static void closeWhatsNew() throws Exception {
    org.junit.Assert.assertTrue(waitFor(new Condition() {
      public boolean holds() throws Exception {
        return settings().navigationController.activeScreen instanceof WhatsNewScreen;
      }
    }, 10000));
    key(Platform.clearKey);
  }

  /** A state the program reaches in its own time. */
  interface Condition {
    boolean holds() throws Exception;
  }

  /** Waits up to millis for the condition; false if it never held. */
  static boolean waitFor(Condition condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The condition is checked every 100 ms, and one that throws ends the wait with that
    // exception.
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(100);
    }
    return true;
  }

  static GoogleNav midlet() {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    // This is null before the MIDlet exists, and settings() then throws NullPointerException from
    // field.
    return midlet instanceof GoogleNav ? (GoogleNav) midlet : null;
  }

  static SettingsStore settings() throws Exception {
    return (SettingsStore) field(midlet(), "settings");
  }

  /** The program's canvas (Config) while it is the current screen. */
  static Config canvas() {
    Displayable current = Display.getDisplay(midlet()).getCurrent();
    return current instanceof Config ? (Config) current : null;
  }

  /**
   * A key pressed and released on the program's canvas, as the device sends it: on the host's
   * event thread, as its paints are (a key from another thread races them).
   */
  static void key(final int keyCode) throws Exception {
    final Config canvas = canvas();
    onEventThread(new Runnable() {
      public void run() {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
      }
    });
    Thread.sleep(50);
  }

  /** Runs the job on the host's event thread and waits for it; what it throws is thrown here. */
  static void onEventThread(final Runnable job) throws Exception {
    // null while pending, TRUE once the job has run, or the RuntimeException the job threw.
    final Object[] done = new Object[1];
    Display.getDisplay(midlet()).callSerially(new Runnable() {
      public void run() {
        try {
          job.run();
          done[0] = Boolean.TRUE;
        } catch (RuntimeException e) {
          done[0] = e;
        }
      }
    });
    // This waits at most 1000 × 5 ms = 5 s, and after that the method returns as if the job ran.
    for (int i = 0; i < 1000 && done[0] == null; i++) {
      Thread.sleep(5);
    }
    if (done[0] instanceof RuntimeException) {
      throw (RuntimeException) done[0];
    }
  }

  /** The key of a character, e.g. '1' (MIDP key codes of the number keys are their characters). */
  static void keys(String text) throws Exception {
    for (int i = 0; i < text.length(); i++) {
      // The char widens to its key code, so '1' presses 49.
      key(text.charAt(i));
    }
  }

  /** Types text into the program's text-input dialog as its OK command hands it on (null: cancels it). */
  static void type(final Controller dialog, String text) throws Exception {
    waitFor(new Condition() {
      public boolean holds() {
        return Display.getDisplay(midlet()).getCurrent() instanceof TextBox;
      }
    }, 5000);
    final TextBox box = (TextBox) Display.getDisplay(midlet()).getCurrent();
    if (text != null) {
      box.setString(text);
    }
    Thread.sleep(250);
    // With text, this is the dialog's own OK command; null stands for cancel.
    final Command ok = text == null ? null : (Command) field(dialog, "okCommand");
    Display.getDisplay(midlet()).callSerially(new Runnable() {
      public void run() {
        dialog.commandAction(ok, box);
      }
    });
    waitFor(new Condition() {
      public boolean holds() {
        return canvas() != null;
      }
    }, 5000);
  }

  /**
   * What the canvas shows now, as ARGB pixels: painted on the host's event thread, as its own
   * paints are (a paint from another thread races them).
   */
  static int[] paint() throws Exception {
    final Config canvas = canvas();
    final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    onEventThread(new Runnable() {
      public void run() {
        canvas.paint(image.getGraphics());
      }
    });
    int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
    // The scan length equals the width, so pixel (x, y) is at y * width + x; for example, (3, 2)
    // on a 240-wide canvas is at 483.
    image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    return pixels;
  }

  /** A field of the program's objects that the test reads as the program left it. */
  static Object field(Object object, String name) throws Exception {
    // getDeclaredField sees only one class's own fields, so the chain is walked upward. A
    // subclass's field hides a field of the same name above it.
    for (Class c = object.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}

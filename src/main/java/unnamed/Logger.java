package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Event log: events are buffered and sent to the server as one request (a StreamTask of type
 * LOG_TYPE) when createTask is called, or when MAX_EVENTS have gathered. Each event is a short type
 * and two UTF strings.
 */
public final class Logger {

  /** Request type of the log task. */
  public static final int LOG_TYPE = 14;

  /** Event type of an error (logError). */
  public static final short ERROR = 0;

  /** Buffered events that make the log go out on its own. */
  static final int MAX_EVENTS = 20;

  /**
   * Guarded by Logger.class. createTask takes the bytes and resets count in one locked step, so no
   * event goes out twice.
   */
  private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private static DataOutputStream out = new DataOutputStream(buffer);
  private static int count;

  private Logger() {
  }

  public static void log(short type) {
    log(type, "", "");
  }

  public static void log(short type, String status) {
    log(type, status, "");
  }

  /**
   * Buffers one event.
   */
  public static void log(short type, String status, String data) {
    boolean full;
    synchronized (Logger.class) {
      try {
        out.writeShort(type);
        // Null strings go out as empty, since writeUTF cannot take null.
        out.writeUTF(status == null ? "" : status);
        out.writeUTF(data == null ? "" : data);
      } catch (IOException e) {
        // writes to memory do not fail
      }
      count++;
      full = count >= MAX_EVENTS;
    }
    // Sent outside the lock. With no AppState yet, events stay buffered and count keeps rising
    // past MAX_EVENTS, until a later log finds it set.
    if (full && AppState.getInstance() != null) {
      createTask(false, null);
    }
  }

  /**
   * Logs a caught exception under the name of the part that caught it.
   */
  public static void logError(String source, Throwable t) {
    log(ERROR, source, t.toString());
  }

  /**
   * Joins the parts with '|', leaving out the null ones.
   */
  public static String join(String[] parts) {
    // Example: {"d=3", null, "s=t"} gives "d=3|s=t". All null gives "".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] != null) {
        if (sb.length() > 0) {
          sb.append('|');
        }
        sb.append(parts[i]);
      }
    }
    return sb.toString();
  }

  /**
   * Takes the buffered events into a log request and queues it on the dispatcher; the task sets its
   * written and read flags, and notifies lock, as it is sent and answered.
   */
  public static StreamTask createTask(boolean immediate, Object lock) {
    byte[] events;
    synchronized (Logger.class) {
      events = buffer.toByteArray();
      buffer.reset();
      count = 0;
    }
    // An empty buffer still makes a task, with no events.
    StreamTask task = new StreamTask(LOG_TYPE, events, immediate, false, lock);
    AppState.getInstance().enqueue(task);
    return task;
  }
}

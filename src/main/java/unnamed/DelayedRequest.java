package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls its callback's dispatch once a delay has passed, unless cancelled before; all delays run
 * on one shared timer thread.
 */
public final class DelayedRequest extends TimerTask {
  private static Timer timer;

  private final RequestCallback callback;

  public DelayedRequest(RequestCallback callback) {
    this.callback = callback;
  }

  /**
   * Dispatches after delay ms.
   */
  public void send(int delay) {
    // The class lock makes concurrent first sends create one shared timer.
    synchronized (DelayedRequest.class) {
      if (timer == null) {
        timer = new Timer();
      }
    }
    // A TimerTask runs only once; sending the same request again throws IllegalStateException.
    timer.schedule(this, delay);
  }

  public void run() {
    callback.dispatch(this);
  }
}

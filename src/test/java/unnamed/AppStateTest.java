package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MapServer;

/** The network dispatcher's failure paths: the server not reached, and an envelope it refuses. */
public class AppStateTest {
  private MapServer server;

  @BeforeClass
  public static void setUpRecordStores() {
    // Done once for the class, before any test creates an AppState.
    PlatformTest.setUpRecordStores();
  }

  @After
  public void tearDown() {
    // Shut down and cleared so the next test's AppState.create makes a fresh dispatcher. Every
    // test sets server before this stops it.
    AppState.getInstance().shutdown();
    AppState.clearInstance();
    server.stop();
  }

  /** What a resource request's writer was handed: the reply's bytes, or null for none. */
  static final class Written implements ResourceWriter {
    boolean told;
    byte[] data;

    /**
     * told marks the call even when data is null, which is how a failure shows.
     */
    public synchronized void write(String key, byte[] data) {
      this.data = data;
      told = true;
    }
  }

  /** Waits up to millis for the condition. */
  static void until(ProgramHost.Condition condition, long millis) throws Exception {
    assertTrue(ProgramHost.waitFor(condition, millis));
  }

  /**
   * No server (a resource's failure there is the help job's offline test): a route ends with
   * status 4, the program is offline; a request with no failure path goes again, and is answered
   * once the server is there.
   */
  @Test
  public void unreachableServerFailsWhatCanFailAndSendsTheRestAgain() throws Exception {
    server = new MapServer(new File("stubs/server/files"));
    // Port 0 takes a free port. Stopping at once leaves a known address with nothing listening
    // there.
    int port = server.start(0);
    server.stop();
    AppState net = AppState.create("http://127.0.0.1:" + port + "/glm/mmap", "id", "dev", "en");
    final Route route = new Directions(new CanvasPainter(Panel.of("Riverside Cafe", null),
        Panel.of("Central Library", null)));
    final StreamTask report = new StreamTask(16, new byte[] {0, 0, 0, 3}, false, false, null);
    net.enqueue(route);
    net.enqueue(report);
    net.initialize();
    until(new ProgramHost.Condition() {
      public boolean holds() {
        return route.status == 4;
      }
    }, 5000);
    assertFalse(Platform.isOnline());
    // The report has no failure path: it stays queued and unread while offline.
    assertFalse(report.read);

    server = new MapServer(new File("stubs/server/files"));
    // Same port, so the queued report reaches it at the address already given.
    server.start(port);
    // The wait is longer, as the report goes only on a later resend.
    until(new ProgramHost.Condition() {
      public boolean holds() {
        return report.read;
      }
    }, 15000);
    assertTrue(Platform.isOnline());
  }

  /** The server refuses an envelope (a request it has no answer for): each request in it is told. */
  @Test
  public void refusedEnvelopeFailsItsRequests() throws Exception {
    server = new MapServer(new File("stubs/server/files"));
    int port = server.start(0);
    AppState net = AppState.create("http://127.0.0.1:" + port + "/glm/mmap", "id", "dev", "en");
    final Written terms = new Written();
    // Type 99 is one the stub server has no answer for, which makes it refuse the envelope.
    StreamTask unknown = new StreamTask(99, new byte[0], false, false, null);
    net.enqueue(new CellRecord("terms.html", terms));
    net.enqueue(unknown);
    net.initialize();
    until(new ProgramHost.Condition() {
      public boolean holds() {
        return terms.told;
      }
    }, 5000);
    // A failed resource is handed null, not empty bytes.
    assertNull(terms.data);
    // It was sent, but its reply was never read.
    assertTrue(unknown.written);
    assertFalse(unknown.read);
  }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import server.MapServer;

public class AppStateTest {
  private MapServer server;

  @After
  public void tearDown() {
    AppState.getInstance().shutdown();
    AppState.clearInstance();
    server.stop();
  }

  /** A resource request (39) and a mode report (16) go out in one envelope; both get their reply. */
  @Test
  public void repliesReachTheirRequests() throws Exception {
    File files = new File("stubs/server/files");
    byte[] content = Files.readAllBytes(new File(files, "terms.html").toPath());
    server = new MapServer(files);
    int port = server.start(0);

    AppState state = AppState.create("http://127.0.0.1:" + port + "/glm/mmap", "id", "dev", "en");
    final Object lock = new Object();
    final byte[][] received = new byte[1][];
    ResourceWriter writer = new ResourceWriter() {
      public void write(String key, byte[] data) {
        synchronized (lock) {
          received[0] = data;
          lock.notifyAll();
        }
      }
    };
    ByteArrayOutputStream mode = new ByteArrayOutputStream();
    new DataOutputStream(mode).writeInt(3);
    StreamTask report = new StreamTask(16, mode.toByteArray(), false, false, lock);
    state.enqueue(new CellRecord("terms.html", writer));
    state.enqueue(report);
    state.initialize();

    synchronized (lock) {
      long end = System.currentTimeMillis() + 10000;
      while ((received[0] == null || !report.read) && System.currentTimeMillis() < end) {
        lock.wait(500);
      }
    }
    assertArrayEquals(content, received[0]);
    assertTrue(report.written);
    assertTrue(report.read);
  }
}

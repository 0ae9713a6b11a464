package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MapServer;

/** My location from a cell id, the help file, a panorama. */
public class LocationHelpTest {

  private static final File FILES = new File("stubs/server/files");

  private MapServer server;

  /** Record stores, and the emulator's device (fonts, display, and the UI a Canvas asks for). */
  @BeforeClass
  public static void setUp() {
    PlatformTest.setUpRecordStores();
    TestHost.setUpDevice();
  }

  @After
  public void tearDown() {
    if (AppState.getInstance() != null) {
      AppState.getInstance().shutdown();
      AppState.clearInstance();
    }
    if (server != null) {
      server.stop();
    }
  }

  /** The LG reader's cell (hex system properties) is located by the location server. */
  @Test
  public void cellIdIsLocated() throws Exception {
    server = new MapServer(FILES);
    int port = server.start(0);
    System.setProperty("com.lge.net.cellid", "3e9");
    System.setProperty("com.lge.net.lac", "2a");
    CellInfo.setProvider(new ObfuscatedSessionCore());
    ObfuscatedSessionCore session =
        new ObfuscatedSessionCore(true, "http://127.0.0.1:" + port + "/glm/loc");
    final Bytes[] found = new Bytes[1];
    session.addListener(new ChangeListener() {
      public void onChanged(Bytes data, ObfuscatedSessionCore via) {
        synchronized (found) {
          found[0] = data;
          found.notifyAll();
        }
      }

      public void onChanged(int state, ObfuscatedSessionCore via) {
      }
    });
    session.start();
    synchronized (found) {
      long end = System.currentTimeMillis() + 15000;
      while (found[0] == null && System.currentTimeMillis() < end) {
        found.wait(500);
      }
    }
    session.stop();
    assertEquals(new Bytes(36151000, -95992000), found[0]);
    assertEquals(600, session.getSignalStrength());
    assertEquals(1001, session.getCellId());
  }

  /** The help file's headings index its pages; the TOUCHSCREEN tag drops one. */
  @Test
  public void helpFileIsIndexedByTags() throws Exception {
    CharUtil.setDefault(new CharUtil(0, 0, 1));
    byte[] help = Files.readAllBytes(new File(FILES, "help12.dat").toPath());
    Platform.getInstance().getFileStore().lengthOf(help, "help12.dat_" + Platform.getVersion());
    HelpScreen screen = new HelpScreen(null, "TOUCHSCREEN", new ObfuscatedSessionCore(false, null));
    screen.activate();
    Field field = HelpScreen.class.getDeclaredField("idPageMap");
    field.setAccessible(true);
    Hashtable pages = (Hashtable) field.get(screen);
    assertTrue(pages.containsKey("H: heading of a help page"));
    assertTrue(pages.containsKey("S: summary page"));
    assertFalse(pages.containsKey("Z: special page, dropped with the TOUCHSCREEN tag"));
  }

  /** The panorama of a point comes with its tiles and its neighbour along the places. */
  @Test
  public void panoramaTilesAreSet() throws Exception {
    server = new MapServer(FILES);
    int port = server.start(0);
    AppState.create("http://127.0.0.1:" + port + "/glm/mmap", "id", "dev", "en").initialize();
    MapLayer layer = new MapLayer(null, 0);
    layer.startWorker(new SharedObject(layer, new Bytes(36151000, -95991900)));
    long end = System.currentTimeMillis() + 10000;
    while (!layer.changed && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals("pano0", layer.tileMap.stateKey);
    for (int column = 0; column < 4; column++) {
      assertTrue(layer.isTileReady(0, column, 0, false));
    }
    assertFalse(layer.isTileReady(1, 0, 0, false));
    assertEquals("pano1", layer.getAdjacentName(true));
    assertEquals(null, layer.getAdjacentName(false));
  }
}

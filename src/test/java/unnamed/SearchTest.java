package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import server.MapServer;

/** Search through the server replacement, paging, favourites and the links of a result. */
public class SearchTest {

  private static final Bytes HARBOR = new Bytes(36145210, -95996330);

  private MapServer server;

  @BeforeClass
  public static void setUpRecordStores() {
    final RecordStoreManager manager = new MemoryRecordStoreManager();
    MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(
        SearchTest.class.getClassLoader(), new Class[] { MicroEmulator.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("getRecordStoreManager") ? manager : null;
          }
        });
    manager.init(emulator);
    MIDletBridge.setMicroEmulator(emulator);
    TestHost.setUpDevice();
  }

  @After
  public void tearDown() {
    if (server != null) {
      AppState.getInstance().shutdown();
      AppState.clearInstance();
      server.stop();
    }
  }

  /** Sends the page as a search and waits until its reply has filled it. */
  private static void send(CharUtil page) throws InterruptedException {
    AppState.getInstance().enqueue(page);
    long end = System.currentTimeMillis() + 10000;
    // readFrom sets showDetails last, after the count and the results
    while (!page.showDetails && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }

  private void startServer() throws Exception {
    server = new MapServer(new File("stubs/server/files"));
    int port = server.start(0);
    AppState.create("http://127.0.0.1:" + port + "/glm/mmap", "id", "dev", "en").initialize();
  }

  @Test
  public void searchIsAnsweredWithThePlacesNearest() throws Exception {
    startServer();
    CharUtil page = new CharUtil(null, "cafe", 2, 0, -1, null, "o", HARBOR, 0);
    send(page);
    assertEquals(2, page.getMatchCount());
    assertEquals(2, page.size());
    SearchResult first = (SearchResult) page.getElementAt(0);
    assertEquals("Harbor Coffee Roasters", first.getText());
    assertEquals("+19185550108", first.getPhoneDigits());
    assertEquals(HARBOR, first.getServiceId());
    assertEquals("Riverside Cafe", ((SearchResult) page.getElementAt(1)).getText());

    CharUtil none = new CharUtil(null, "zeppelin", 2, 0, -1, null, "o", HARBOR, 0);
    send(none);
    assertEquals(0, none.getMatchCount());
    assertEquals(0, none.size());
  }

  @Test
  public void nextPageStartsWhereTheFirstEnded() throws Exception {
    startServer();
    CharUtil first = new CharUtil(null, "tulsa", 2, 0, -1, null, "o", HARBOR, 0);
    send(first);
    assertEquals(first.getPageSize(), first.size());
    assertTrue(first.totalCount > first.getPageSize());

    CharUtil second = first.subPage(first.getPageSize());
    send(second);
    assertEquals(first.getPageSize(), second.pageStart);
    assertEquals(1, second.getPageNumber());
    assertEquals(Math.min(first.getPageSize(), first.totalCount - first.getPageSize()), second.size());
    String shown = ((SearchResult) second.getElementAt(0)).getText();
    for (int i = 0; i < first.size(); i++) {
      assertFalse(shown.equals(((SearchResult) first.getElementAt(i)).getText()));
    }
  }

  @Test
  public void favouriteIsReadBackAfterTheStoreIsReopened() {
    CellRecord favourites = new CellRecord((IconCache) null);
    SearchResult place = new SearchResult(HARBOR, "Harbor Coffee Roasters", "620 S Denver Ave", "cafe",
        "+1 918 555 0108", (byte) 1);
    place.setText("Coffee");
    assertTrue(favourites.setHotkey(place, 3));
    Platform.getInstance().getFileStore().flush();

    CellRecord reopened = new CellRecord((IconCache) null);
    ActionTarget saved = reopened.getHotkey(3);
    assertEquals("Coffee", saved.getText());
    assertEquals(HARBOR, ((SearchResult) saved).getServiceId());
    assertEquals(0, reopened.getFreeHotkeySlot());
  }

  @Test
  public void eachActionRowOfTheDetailsMakesItsLink() {
    CharUtil.setDefault(new CharUtil(0, 0, 1));
    PlaceListPage list = new PlaceListPage(null, null, null, null);
    SearchResult place = new SearchResult(HARBOR, "Harbor Coffee Roasters", "620 S Denver Ave", "cafe",
        "+1 918 555 0108", (byte) 10);
    list.menu = new CharUtil(new SearchResult[] {place}, "coffee", 0, 0);
    list.menu.setPosition(0);
    list.menu.writeByte((byte) 2);
    list.resetSecondaryState();
    Vector links = new Vector();
    for (int i = 0; i < list.container.getChildCount(); i++) {
      list.container.select(list.container.getChild(i));
      String link = list.getLink();
      if (link != null) {
        links.addElement(link);
      }
    }
    assertTrue(links.contains("tel:+19185550108"));
    assertTrue(links.contains("hotkey:"));
    assertTrue(links.contains("nearby:"));
    assertTrue(links.contains("modifysearch:2"));
    if (CellRecord.isAllowed()) {
      assertTrue(links.contains("dirto:" + HARBOR + "\u0003" + place.getLabel() + "\u0003Harbor Coffee Roasters\u00031\u0003"));
    }
  }
}

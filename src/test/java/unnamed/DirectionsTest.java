package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import server.MapServer;

/** Directions asked of the server replacement, and the last directions saved and read back. */
public class DirectionsTest {

  private static final Bytes CAFE = new Bytes(36151020, -95991870);
  private static final Bytes LIBRARY = new Bytes(36153480, -95987420);

  private MapServer server;

  @BeforeClass
  public static void setUpRecordStores() {
    final RecordStoreManager manager = new MemoryRecordStoreManager();
    MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(
        DirectionsTest.class.getClassLoader(), new Class[] { MicroEmulator.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("getRecordStoreManager") ? manager : null;
          }
        });
    manager.init(emulator);
    MIDletBridge.setMicroEmulator(emulator);
  }

  @Before
  public void startServer() throws Exception {
    server = new MapServer(new File("stubs/server/files"));
    int port = server.start(0);
    AppState.create("http://127.0.0.1:" + port + "/glm/mmap", "id", "dev", "en").initialize();
  }

  @After
  public void tearDown() {
    AppState.getInstance().shutdown();
    AppState.clearInstance();
    server.stop();
  }

  /** Sends the route and waits until its reply has been parsed. */
  private static Route send(Route route) throws InterruptedException {
    AppState.getInstance().enqueue(route);
    long end = System.currentTimeMillis() + 10000;
    while (!route.loaded && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(route.loaded);
    return route;
  }

  private static Route drive() throws InterruptedException {
    return send(new Directions(new CanvasPainter(Panel.at(CAFE), Panel.of("Central Library", null))));
  }

  @Test
  public void drivingRouteComesBackAsSteps() throws Exception {
    Route route = drive();
    assertEquals(0, route.status);
    assertEquals(1, route.stepCount);
    // The start, the turn and the arrival the client adds.
    assertEquals(3, route.size());
    MapLayer start = (MapLayer) route.getElementAt(0);
    MapLayer turn = (MapLayer) route.getElementAt(1);
    MapLayer arrival = (MapLayer) route.getElementAt(2);
    assertTrue(start.isDeparture());
    assertEquals("Head north", start.cell.getStringValue2());
    assertEquals(CAFE, start.location);
    assertTrue(turn.isWaypoint());
    assertEquals("Turn right to head east", turn.cell.getStringValue2());
    assertEquals(new Bytes(LIBRARY.latitude, CAFE.longitude), turn.location);
    assertTrue(arrival.isFinal());
    assertEquals(LIBRARY, arrival.location);
    int metres = route.getCurrentStepDistance();
    assertTrue(metres > 600 && metres < 700);
    assertEquals(metres * 36 / 500, route.getCurrentStepTime(), 1);
  }

  @Test
  public void unknownEndpointIsReportedAsNotFound() throws Exception {
    Route route = send(new Directions(new CanvasPainter(Panel.at(CAFE), Panel.of("Zeppelin Field", null))));
    assertEquals(3, route.status);
    assertTrue(route.isFinalLeg());
    assertFalse(route.isStartlessRoute());
    assertEquals(0, route.stepCount);
  }

  @Test
  public void savedRouteIsReadBackAsTheLastDirections() throws Exception {
    Route route = drive();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    route.writeTo2(new DataOutputStream(bytes));
    Platform.getInstance().getFileStore().lengthOf(bytes.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");

    Route saved = DirectionsScreen.loadSavedDirections(null);
    assertTrue(saved instanceof Directions);
    assertEquals(route.size(), saved.size());
    assertEquals(route.getCurrentStepDistance(), saved.getCurrentStepDistance());
    assertEquals(CAFE, saved.origin.point);
    assertEquals("Central Library", saved.destination.name);
    assertEquals(LIBRARY, ((MapLayer) saved.getElementAt(2)).location);
    assertTrue(saved.isReady());
  }
}

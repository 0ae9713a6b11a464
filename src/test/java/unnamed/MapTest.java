package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class MapTest {

  /** Image.createImage asks the emulator's device display: a colour display alone is enough. */
  @BeforeClass
  public static void setUpDisplay() {
    final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
    display.setIsColor(true);
    display.setNumColors(65536);
    display.setBackgroundColor(new Color(0xFFFFFF));
    display.setForegroundColor(new Color(0));
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(MapTest.class.getClassLoader(),
        new Class[] {Device.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("getDeviceDisplay") ? display : null;
          }
        }));
  }

  /** The map store projects its centre to the middle of the view; panning and zoom keep the rules. */
  @Test
  public void projectionAndZoomSteps() {
    AppState map = new AppState(200, 100, 4194304, 64, 16, 0);
    Bytes start = new Bytes(36149777, -95993398);
    map.setCenter(start);
    map.navigate(Element.forLevel(15));
    Point p = map.toScreen(start);
    assertEquals(100, p.x);
    assertEquals(50, p.y);
    map.moveBy(30, -20);
    p = map.toScreen(start);
    assertEquals(70, p.x, 1);
    assertEquals(70, p.y, 1);

    assertEquals(8, Element.forLevel(6).zoomIn().zoomLevel);
    assertEquals(9, Element.forLevel(8).zoomIn().zoomLevel);
    assertEquals(5, Element.forLevel(7).zoomOut().zoomLevel);
    assertNull(Element.forLevel(22).zoomIn());

    map.navigate(Element.forLevel(19));
    map.setSatelliteView(true);
    assertTrue(map.isInverted());
    assertEquals(map.maxLevelFor(map.getCenter()), map.getViewport().zoomLevel);
    assertTrue(map.getViewport().zoomLevel < 19);
  }

  private static Rasterizer rasterizer(Alignment out, MapNode fill, MapNode stroke, int mode) {
    Rasterizer r = new Rasterizer(false);
    r.setOutputPath(out);
    r.bounds = new MapNode(0, 0, 100, 100);
    r.clipRect = new MapNode(0, 0, 100, 100);
    r.transform = new Alignment(false, false, false, false, false);
    r.fillBox = fill;
    r.strokeBox = stroke;
    r.fillMode = mode;
    return r;
  }

  /** A pentagram: even-odd (mode 2) leaves its centre empty, non-zero (1) fills it; a line strokes. */
  @Test
  public void rasterizerFillsAndStrokes() {
    Alignment star = new Alignment(8, false, false);
    int[][] p = {{50, 5}, {76, 90}, {8, 37}, {92, 37}, {24, 90}};
    star.moveTo(p[0][0] << 8, p[0][1] << 8);
    for (int i = 1; i < 5; i++) {
      star.lineTo(p[i][0] << 8, p[i][1] << 8);
    }
    star.closePath();
    Alignment nonZero = new Alignment(100, 100, false);
    rasterizer(nonZero, new MapNode(0xff000000), MapNode.ROOT, 1).tracePath(star);
    Alignment evenOdd = new Alignment(100, 100, false);
    rasterizer(evenOdd, new MapNode(0xff000000), MapNode.ROOT, 2).tracePath(star);
    assertEquals(0xff000000, nonZero.pixels[50 * 100 + 50]);
    assertEquals(0, evenOdd.pixels[50 * 100 + 50]);
    assertEquals(0xff000000, evenOdd.pixels[20 * 100 + 50]);
    assertEquals(0, evenOdd.pixels[5 * 100 + 5]);

    Alignment line = new Alignment(8, false, false);
    line.moveTo(10 << 8, 50 << 8);
    line.lineTo(90 << 8, 50 << 8);
    Alignment out = new Alignment(100, 100, false);
    Rasterizer r = rasterizer(out, MapNode.ROOT, new MapNode(0xff000000), 1);
    r.strokeWidth = 6 << 8;
    r.tracePath(line);
    assertEquals(0xff000000, out.pixels[51 * 100 + 50]);
    assertFalse(out.pixels[40 * 100 + 50] != 0);
    assertEquals(0, out.pixels[51 * 100 + 95]);
  }

  /**
   * A sized node first draws its whole area; doubling a block needs both sides doubled; a radial
   * distance is measured against the radius (1.0), half of it giving 128 of 256.
   */
  @Test
  public void drawingHelpersKeepTheirSizes() {
    MapNode node = new MapNode(20, 10);
    assertEquals(20, node.getDrawBox().maxX);
    assertEquals(10, node.getDrawBox().maxY);

    Image2 block = new Image2(javax.microedition.lcdui.Image.createImage(4, 4));
    assertFalse(NavigationView.drawHalfScaled(block, null, 0, 0, 8, 4, 0, 0, 4, 4));

    assertEquals(128, node.computeDistance(32768, 0));
  }
}

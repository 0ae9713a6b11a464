package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map's jobs: pan and zoom with tiles, satellite view, my location and the point menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
  static AppState map;
  static NavigationView view;

  @BeforeClass
  public static void startProgram() throws Exception {
    // the LG phone's cell 1001 in area 42, as the phone tells them: hex
    System.setProperty("com.lge.net.cellid", "3e9");
    System.setProperty("com.lge.net.lac", "2a");
    ProgramHost.start();
    // The what's-new screen does not always appear; it is closed only when it is showing.
    if (ProgramHost.settings().navigationController.activeScreen instanceof WhatsNewScreen) {
      ProgramHost.key(Platform.clearKey);
    }
    map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    view = (NavigationView) ProgramHost.field(ProgramHost.settings(), "mapView");
    // the first fix centres the map and shows the my-location hint, which a key closes
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return view.hasFix() && ProgramHost.field(view, "locationPopup") != null;
      }
    }, 10000));
    ProgramHost.key(Platform.clearKey);
  }

  /**
   * Waits until the screen shows the view's tiles: each tile under the view has its image, and
   * where a tile differs from the empty ground the screen shows the tile's pixel (overlays apart).
   */
  static boolean tilesShown() throws Exception {
    return ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        int[] screen = ProgramHost.paint();
        Hashtable tiles = (Hashtable) ProgramHost.field(map, "tiles");
        Element level = map.getViewport();
        // The world pixel at the view's left edge is the centre's pixel minus half the view width.
        int left = map.getCenter().toPixelX(level) - map.viewWidth / 2;
        int top = map.getCenter().toPixelY(level) - map.viewHeight / 2;
        int size = AppState.TILE_SIZE;
        int[] pixel = new int[1];
        int shown = 0;
        int counted = 0;
        // Every third pixel is enough of a sample and keeps each poll cheap.
        for (int y = 0; y < map.viewHeight; y += 3) {
          for (int x = 0; x < map.viewWidth; x += 3) {
            int wx = left + x;
            int wy = top + y;
            // x wraps around the world and y does not; floorMod and floorDiv send negative pixels
            // to the tile before. For example, floorMod(-1, size) is size - 1, where % would give
            // -1.
            Tile tile = (Tile) tiles.get(new TileKey(Math.floorMod(wx, level.pixelSize) / size,
                Math.floorDiv(wy, size), level.zoomLevel));
            if (tile == null || tile.image == null) {
              return false;
            }
            tile.image.getRGB(pixel, 0, 1, Math.floorMod(wx, size), Math.floorMod(wy, size), 1, 1);
            // Only pixels unlike the empty ground count, since ground looks the same whether tiles
            // are drawn or not.
            if (difference(pixel[0], 0xeeeae0) > 60) {
              counted++;
              shown += difference(pixel[0], screen[y * ProgramHost.canvas().getWidth() + x]) < 45 ? 1 : 0;
            }
          }
        }
        // Needs at least 50 such samples with over 80% matching, leaving room for overlays: 100
        // counted needs 81 shown.
        return counted > 50 && shown > counted * 8 / 10;
      }
    }, 10000);
  }

  /**
   * Sum of the channel differences over the low 24 bits, ignoring alpha: 0 to 765.
   */
  static int difference(int a, int b) {
    int d = 0;
    for (int shift = 0; shift < 24; shift += 8) {
      d += Math.abs((a >> shift & 0xff) - (b >> shift & 0xff));
    }
    return d;
  }

  @Test
  public void a_panZoomAndSatelliteShowTheirTiles() throws Exception {
    assertTrue(tilesShown());
    Bytes start = map.getCenter();
    ProgramHost.key(-4);
    ProgramHost.key(-1);
    assertTrue(map.getCenter().longitude > start.longitude);
    assertTrue(map.getCenter().latitude > start.latitude);
    Bytes panned = map.getCenter();
    assertTrue(tilesShown());
    Element level = map.getViewport();
    ProgramHost.key('1');
    // '1' zooms in one step.
    assertEquals(level.zoomIn(), map.getViewport());
    assertTrue(tilesShown());
    ProgramHost.key('3');
    ProgramHost.key('3');
    // '3' twice undoes the zoom-in and goes one step further out than the start.
    assertEquals(level.zoomOut(), map.getViewport());
    assertTrue(tilesShown());
    // Zooming keeps the panned centre.
    assertEquals(panned, map.getCenter());

    ProgramHost.key(-6);
    // the options menu's satellite entry
    OptionMenu menu = (OptionMenu) ProgramHost.field(ProgramHost.settings(), "optionMenu");
    ChoiceBox panel = (ChoiceBox) ProgramHost.field(menu, "optionPanel");
    while (panel.selectedItem() != OptionMenu.satelliteOption) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    assertEquals(AppState.SATELLITE_TILES, AppState.getTileStyle(map));
    assertTrue(tilesShown());
    int[] screen = ProgramHost.paint();
    int dark = 0;
    for (int i = 0; i < screen.length; i++) {
      // Under 300 of 765 counts as dark; satellite imagery must darken more than half of the
      // screen.
      dark += difference(screen[i], 0) < 300 ? 1 : 0;
    }
    assertTrue(dark > screen.length / 2);
  }

  @Test
  public void b_myLocationFromTheCellCentresTheMap() throws Exception {
    // my location is on by default (no EnableMyLocation record): the fix came at the start
    assertTrue(HelpScreen.isLocationEnabled());
    assertTrue(view.hasFix());
    ProgramHost.key(-3);
    ProgramHost.key(-3);
    // After panning away, '0' brings the map back to my location.
    ProgramHost.key('0');
    // cells.txt: cell 1001 in area 42
    assertEquals(new Bytes(36151000, -95992000), map.getCenter());
  }

  @Test
  public void c_pointMenuShowsThePlacesNearThePoint() throws Exception {
    ProgramHost.key(-5);
    final BaseScreen screen = ProgramHost.settings().navigationController.activeScreen;
    assertTrue(screen instanceof MapScreen);
    // its title row names the place at the point (the cafe of places.txt)
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return "Riverside Cafe, 112 Main St, Tulsa, OK".equals(title(screen));
      }
    }, 10000));
  }

  /**
   * The point menu's title row, or null: read on the host's event thread, holding the lock its paint
   * holds, as the answer's thread rebuilds the menu (an empty list first).
   */
  static String title(final BaseScreen screen) throws Exception {
    final Object lock = ProgramHost.field(screen, "lock");
    final String[] title = new String[1];
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        synchronized (lock) {
          try {
            ListContainer page = HelpJobsTest.page(screen);
            // The list can be empty mid-rebuild; the title then stays null.
            if (page != null && page.getChildCount() > 0) {
              title[0] = ((WrappedTextItem) page.getChild(0)).text;
            }
          } catch (Exception e) {
            // run cannot throw checked exceptions, so they are wrapped.
            throw new RuntimeException(e);
          }
        }
      }
    });
    return title[0];
  }
}

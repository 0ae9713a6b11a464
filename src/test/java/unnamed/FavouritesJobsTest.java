package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The favourites, by keys: a place and a marked point saved into slots, going to each, rename,
 * move and delete, all kept across a restart; one program, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesJobsTest {

  /**
   * Static because the tests run in name order in one program. Later tests rely on place and
   * marked set in the first one.
   */
  static NavigationController nav;
  static MenuScreen favourites;
  static AppState map;
  static SearchResult place;
  static Bytes marked;

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
    favourites = nav.getMenuScreen();
    map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    ProgramHost.closeWhatsNew();
  }

  static boolean until(ProgramHost.Condition condition) throws Exception {
    return ProgramHost.waitFor(condition, 10000);
  }

  /** The map again, no screen over it, once the favourites are done (a save takes two seconds). */
  static boolean backOnTheMap() throws Exception {
    return until(new ProgramHost.Condition() {
      public boolean holds() {
        // Both must hold. The list stays active while the two-second save runs, even with no
        // screen over the map.
        return nav.activeScreen == null && !favourites.active;
      }
    });
  }

  /** Pans the map away, then opens the favourites (on their first entry) and selects the entry n rows down. */
  static void goTo(int row) throws Exception {
    // Panning first moves the centre away, so a centred map afterwards shows that going to the
    // entry moved it.
    ProgramHost.key(-3);
    ProgramHost.key(-1);
    ProgramHost.key('*');
    for (int i = 0; i < row; i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
  }

  /** What the favourites list shows, row by row. */
  static String rows() throws Exception {
    ListContainer list = (ListContainer) ((Pane) ProgramHost.field(favourites, "pageHolder")).getChild();
    String shown = "";
    for (int i = 0; i < list.getChildCount(); i++) {
      // Only text rows count, each followed by '|', so a search for "5 Home|" matches a whole row.
      shown += list.getChild(i) instanceof TextWidget ? ((TextWidget) list.getChild(i)).getText() + "|" : "";
    }
    return shown;
  }

  @Test
  public void a_aPlaceAndAMarkedPointGoIntoSlots() throws Exception {
    final SavedSearchBrowser list = nav.savedSearchBrowser;
    ProgramHost.key(Platform.rightSoftKey);
    ProgramHost.key(-5);
    ProgramHost.type((Controller) ProgramHost.field(nav.prefetchTask, "input"), "tulsa");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != null && list.menu.size() > 0;
      }
    }));
    ProgramHost.key(-5);
    place = list.getCurrentItem();
    // down the place's details to its save row, and select it
    for (int i = 0; i < 10 && !list.getHotkeyLabel().equals(list.getFocusedText()); i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    assertTrue(backOnTheMap());
    // Slot indexes start at 0, so this is the first slot.
    assertEquals(place.getText(), favourites.items.getHotkey(0).getText());

    // the next key works: * opens the list on the place, the row above marks the map's centre
    ProgramHost.key(-3);
    ProgramHost.key(-3);
    marked = map.getCenter();
    ProgramHost.key('*');
    assertEquals(favourites, nav.activeScreen);
    ProgramHost.key(-1);
    ProgramHost.key(-5);
    ProgramHost.key('*');
    assertTrue(backOnTheMap());
    assertEquals(marked, ((SearchResult) favourites.items.getHotkey(1)).getPoint());
  }

  @Test
  public void b_goingToEachCentresTheMapOnIt() throws Exception {
    goTo(0);
    assertTrue(backOnTheMap());
    assertEquals(place.getPoint(), map.getCenter());
    goTo(1);
    assertTrue(backOnTheMap());
    assertEquals(marked, map.getCenter());
  }

  @Test
  public void c_renameMoveAndDelete() throws Exception {
    // the right arrow on the marked point: its options, the second one renames it; cancelled, the
    // options come back on it
    ProgramHost.key('*');
    ProgramHost.key(-2);
    ProgramHost.key(-4);
    ProgramHost.key(-2);
    ProgramHost.key(-5);
    // A null text cancels the rename.
    ProgramHost.type((Controller) ProgramHost.field(favourites, "nameInput"), null);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return DirectionsJobsTest.focused((ListContainer) ProgramHost.field(favourites, "subMenu"))
            == ProgramHost.field(favourites, "renameItem");
      }
    }));
    ProgramHost.key(-5);
    ProgramHost.type((Controller) ProgramHost.field(favourites, "nameInput"), "Home");
    assertTrue(backOnTheMap());
    assertEquals("Home", favourites.items.getHotkey(1).getText());

    // its options again, the third one moves it: key 5 picks the fifth slot
    ProgramHost.key('*');
    ProgramHost.key(-2);
    ProgramHost.key(-4);
    ProgramHost.key(-2);
    ProgramHost.key(-2);
    ProgramHost.key(-5);
    // Key 5 is the fifth slot, index 4, and slot index 1 is left empty.
    ProgramHost.key('5');
    assertTrue(backOnTheMap());
    assertNull(favourites.items.getHotkey(1));
    assertEquals("Home", favourites.items.getHotkey(4).getText());

    // the place's options from the left soft key, the first one deletes it
    ProgramHost.key('*');
    ProgramHost.key(Platform.leftSoftKey);
    ProgramHost.key(-5);
    assertTrue(backOnTheMap());
    assertNull(favourites.items.getHotkey(0));

    ProgramHost.key('*');
    String shown = rows();
    // The rows are the failure message, so a mismatch shows what the list held.
    assertTrue(shown, shown.indexOf("5 Home|") >= 0 && shown.indexOf(place.getText()) < 0);
    ProgramHost.key(Platform.clearKey);
    assertTrue(backOnTheMap());
  }

  @Test
  public void d_keptAcrossARestart() throws Exception {
    // The restart builds new objects, so every static below is looked up again.
    ProgramHost.restart();
    nav = ProgramHost.settings().navigationController;
    favourites = nav.getMenuScreen();
    map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    // under the search box the start opens with, the kept results list again, its header row
    // first; selecting it is no link and leaves the list shown
    assertTrue(nav.activeScreen instanceof PrefetchTask);
    ProgramHost.key(Platform.clearKey);
    final SavedSearchBrowser list = nav.savedSearchBrowser;
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.getFocusedText() != null && list.getFocusedText().equals(Platform.getString(300));
      }
    }));
    assertEquals("tulsa", ((CharUtil) list.menu).getQuery());
    ProgramHost.key(-5);
    assertEquals(3, list.menu.readByte());
    // the favourites as they were left: the marked point in slot 5 as Home, the place deleted
    ProgramHost.key(Platform.clearKey);
    ProgramHost.key('*');
    String shown = rows();
    assertTrue(shown, shown.indexOf("5 Home|") >= 0 && shown.indexOf(place.getText()) < 0);
    ProgramHost.key(Platform.clearKey);
    // With the place deleted, the first entry is now Home, the marked point.
    goTo(0);
    assertTrue(backOnTheMap());
    assertEquals(marked, map.getCenter());
  }
}

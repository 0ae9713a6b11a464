package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Help with its pages, links and my-location switch, the panorama, and help offline; one program, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpJobsTest {
  /**
   * Shared by all tests: they run in name order and each one starts on the screen the one before
   * left.
   */
  static NavigationController nav;
  /** The messages of the host: a platformRequest of the MIDlet shows there. */
  static final Vector messages = new Vector();

  @BeforeClass
  public static void startProgram() throws Exception {
    // the phone's cell (hex), so that my location has a source and help offers its switch
    System.setProperty("com.lge.net.cellid", "3e9");
    System.setProperty("com.lge.net.lac", "2a");
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable e) {
        // Title and text are joined so a search for part of a requested URL finds it in either.
        messages.addElement(title + " " + text);
      }
    });
    // Closed before any test runs, so the first screen the tests see is the map.
    ProgramHost.closeWhatsNew();
  }

  @Test
  public void a_helpPagesLinksAndMyLocationSwitch() throws Exception {
    // my location has its source (help offers the switch then); a key closes its hint
    final SessionCore session = (SessionCore) ProgramHost.field(nav.helpScreen, "session");
    final NavigationView view = (NavigationView) ProgramHost.field(ProgramHost.settings(), "mapView");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return session.hasSource() && ProgramHost.field(view, "locationPopup") != null;
      }
    }));
    ProgramHost.key(Platform.clearKey);
    chooseOption(OptionMenu.helpOption);
    final HelpScreen help = nav.helpScreen;
    assertTrue(nav.activeScreen == help);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // The page map exists only while help is open; a closed help drops it.
        return ProgramHost.field(help, "idPageMap") != null && page(help).getChildCount() > 3;
      }
    }));
    // the soft keys' labels: the home page's left one, none on the right while the server answers
    assertTrue(labelColours(0) > 0);
    assertEquals(0, labelColours(1));
    // a page of help12.dat
    choose("H: heading of a help page");
    assertTrue(page(help).getChildCount() > 1);
    ProgramHost.key(Platform.clearKey);
    // the terms page gets the terms the server holds
    choose("t: terms page");
    final ListContainer terms = page(help);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        // The last child turns into an HtmlPage only once the server's terms have arrived.
        return terms.getChild(terms.getChildCount() - 1) instanceof HtmlPage;
      }
    }));
    ProgramHost.key(Platform.clearKey);
    // the terms-of-service and legal links go to the phone
    choose("p: terms of service link");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return messages.toString().indexOf("gmm/privacy.html") >= 0;
      }
    }));
    choose(Platform.getString(228));
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return messages.toString().indexOf("legalnotices") >= 0;
      }
    }));
    // the about page
    choose("196");
    assertTrue(page(help) == ProgramHost.field(help, "aboutPage"));
    ProgramHost.key(Platform.clearKey);
    // the my-location switch is stored for the next start; its row follows it, both ways
    boolean wasOn = HelpScreen.isLocationEnabled();
    choose("L: my location page");
    choose(Platform.getString(wasOn ? 65 : 88));
    assertFalse(HelpScreen.isLocationEnabled() == wasOn);
    // The EnableMyLocation record exists exactly when my location is off: after switching away
    // from on, it must be there.
    assertEquals(wasOn, new RecordFileStore().readRecord("EnableMyLocation") != null);
    assertEquals(Platform.getString(wasOn ? 88 : 65), ((TextWidget) page(help).getSelected()).getText());
    // Selecting the same row again switches back.
    ProgramHost.key(-5);
    assertTrue(HelpScreen.isLocationEnabled() == wasOn);
    // The first key leaves the page and the second closes help; the wait confirms no screen is
    // active.
    ProgramHost.key(Platform.clearKey);
    ProgramHost.key(Platform.clearKey);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen == null;
      }
    }));
  }

  @Test
  public void b_panoramaTilesTurnAndStep() throws Exception {
    // On the map, select opens the point menu.
    ProgramHost.key(-5);
    assertTrue(nav.activeScreen instanceof MapScreen);
    // the point menu offers the panorama once the server has one there
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return indexOf(page(nav.activeScreen), MapScreen.menuStreetView) >= 0;
      }
    }));
    choose(MapScreen.menuStreetView);
    stepAndBack();
    // a route's first step (8 on its map): up steps to the next step's panorama, down back
    DirectionsJobsTest.ask(4, "Greenwood Museum");
    ProgramHost.key('#');
    ProgramHost.key('8');
    stepAndBack();
    // Clears the route so later tests start from a map without it.
    chooseOption(OptionMenu.clearMapOption);
  }

  /**
   * In the panorama screen shown, once its panorama is drawn: right turns the view, up steps to
   * the next panorama and down back (the other way round at the last place). Closes the screen.
   */
  private static void stepAndBack() throws Exception {
    assertTrue(nav.activeScreen instanceof StreetViewScreen);
    final MapLayer layer = (MapLayer) ProgramHost.field(nav.activeScreen, "shownLayer");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // More than three colours means the panorama is drawn, not just a blank screen.
        return layer.tileMap != null && StartTest.distinctColours(ProgramHost.paint()) > 3;
      }
    }));
    // The state key identifies which panorama is shown; the steps are checked against it.
    final String first = layer.tileMap.stateKey;
    int heading = (Integer) ProgramHost.field(nav.activeScreen, "heading");
    ProgramHost.key(-4);
    // The heading is 16 bits, so + binds first and then wraps: 63488 + 4096 = 67584, & 0xffff =
    // 2048.
    assertEquals(heading + 4096 & 0xffff, ProgramHost.field(nav.activeScreen, "heading"));
    // Steps up when there is a next place; at the last place there is none, so it steps down.
    int step = layer.getAdjacentName(true) != null ? -1 : -2;
    ProgramHost.key(step);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return layer.tileMap != null && !first.equals(layer.tileMap.stateKey);
      }
    }));
    // Sends the opposite key: step -1 gives -2 and step -2 gives -1.
    ProgramHost.key(-3 - step);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return layer.tileMap != null && first.equals(layer.tileMap.stateKey);
      }
    }));
    ProgramHost.key(Platform.clearKey);
  }

  @Test
  public void bb_aPageAskedByNameWhileHelpIsClosedOpensWithHelp() throws Exception {
    final HelpScreen help = nav.helpScreen;
    // help closed (its pages dropped, its data kept): the about page asked by name opens with help
    assertTrue(!help.active && ProgramHost.field(help, "idPageMap") == null && ProgramHost.field(help, "pageData") != null);
    // Asked on the host's event thread, where key handling also runs.
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        help.navigate(Platform.getString(196), true);
      }
    });
    chooseOption(OptionMenu.helpOption);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return page(help) != null && page(help) == ProgramHost.field(help, "aboutPage");
      }
    }));
    ProgramHost.key(Platform.clearKey);
    ProgramHost.key(Platform.clearKey);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen == null;
      }
    }));
  }

  @Test
  public void c_serverUnreachableHelpShowsOffline() throws Exception {
    // The server stays down for the rest of the class; this test's name sorts last so it runs
    // after the others.
    ProgramHost.server.stop();
    chooseOption(OptionMenu.helpOption);
    final HelpScreen help = nav.helpScreen;
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.field(help, "idPageMap") != null && page(help).getChildCount() > 3;
      }
    }));
    // the terms page tells that its terms could not be had, under its heading
    choose("t: terms page");
    final ListContainer terms = page(help);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        Item last = terms.getChild(terms.getChildCount() - 1);
        return last instanceof WrappedTextItem && Platform.getString(192).equals(((WrappedTextItem) last).text);
      }
    }));
    // The heading stays first, above the message.
    assertEquals("t: terms page", ((WrappedTextItem) terms.getChild(0)).text);
    // the home page's right soft key shows the offline state
    ProgramHost.key(Platform.clearKey);
    // The right soft key was empty while the server answered; offline it shows a label.
    assertTrue(labelColours(1) > 0);
  }

  /**
   * The colours other than the bar's in one half of the soft key bar (0 left, 1 right): 0 for no
   * label, -1 where no bar is drawn.
   */
  static int labelColours(int side) throws Exception {
    Config canvas = ProgramHost.canvas();
    int[] pixels = ProgramHost.paint();
    int half = canvas.getWidth() / 2;
    java.util.HashSet<Integer> colours = new java.util.HashSet<Integer>();
    // Starts below the content area (height without the bar), so only the soft key bar rows are
    // scanned.
    for (int y = CharUtil.getDefault().getScreenHeight(false); y < canvas.getHeight(); y++) {
      for (int x = side * half; x < side * half + half; x++) {
        colours.add(pixels[y * canvas.getWidth() + x]);
      }
    }
    // If the bar colour is present it is removed, and whatever colours remain belong to the label.
    return colours.remove(0xFF2A4568) ? colours.size() : -1;
  }

  static boolean until(ProgramHost.Condition condition) throws Exception {
    // Waits at most 10 seconds and returns false rather than throwing, so callers can assert on
    // it.
    return ProgramHost.waitFor(condition, 10000);
  }

  /** The page a screen shows (its list). */
  static ListContainer page(BaseScreen screen) throws Exception {
    // Help keeps its list in "activePage"; other screens keep theirs in "commandSet".
    Object page = screen instanceof HelpScreen ? ProgramHost.field(screen, "activePage")
        : ProgramHost.field(screen, "commandSet");
    return (ListContainer) page;
  }

  /** Moves down (then up) the shown list to the entry of that text and selects it. */
  static void choose(String text) throws Exception {
    // Tries 20 presses down, then 20 up, so an entry above the starting one is reached too.
    for (int i = 0; i < 40; i++) {
      // Read again after each key, since a key can change the active screen.
      ListContainer list = page(ProgramHost.settings().navigationController.activeScreen);
      // A text that is missing gives -1 and never matches, so the loop ends in the AssertionError.
      if (list.getSelected() != null && list.indexOfChild(list.getSelected()) == indexOf(list, text)) {
        ProgramHost.key(-5);
        return;
      }
      ProgramHost.key(i < 20 ? -2 : -1);
    }
    throw new AssertionError("no entry " + text);
  }

  /** The index of the list's entry of that text, or -1. */
  static int indexOf(ListContainer list, String text) {
    for (int i = 0; i < list.getChildCount(); i++) {
      Item item = list.getChild(i);
      if (item instanceof TextWidget && text.equals(((TextWidget) item).getText())) {
        return i;
      }
    }
    return -1;
  }

  /** Opens the options menu with the left soft key, moves to the option and selects it. */
  static void chooseOption(CommandSpec option) throws Exception {
    ProgramHost.key(-6);
    Object menu = ProgramHost.field(ProgramHost.settings(), "optionMenu");
    assertTrue(((OptionMenu) menu).isPanelActive());
    // At most 20 presses down; the assertion below catches an option that was never reached.
    for (int i = 0; i < 20 && ((ChoiceBox) ProgramHost.field(menu, "optionPanel")).selectedItem() != option; i++) {
      ProgramHost.key(-2);
    }
    assertTrue(((ChoiceBox) ProgramHost.field(menu, "optionPanel")).selectedItem() == option);
    ProgramHost.key(-5);
  }
}

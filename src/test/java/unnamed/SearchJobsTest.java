package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Search with its results list and the queries it keeps, a place's details and its actions (the
 * place's page and its links among them); one program, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchJobsTest {

  /**
   * Static: the tests share one program and run in name order, each starting from the state the
   * one before left.
   */
  static NavigationController nav;
  static SavedSearchBrowser list;
  /** The URLs the program handed to the phone (MIDlet.platformRequest). */
  static final Vector requests = new Vector();

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
    list = nav.savedSearchBrowser;
    recordRequests();
    ProgramHost.closeWhatsNew();
  }

  /** From now on the URLs handed to the phone go to requests too; returns the host that opens them. */
  static MicroEmulator recordRequests() {
    final MicroEmulator host = MIDletBridge.getMicroEmulator();
    // This wraps the current emulator, so it is called once per program; a second call would wrap
    // the proxy and record each URL twice.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
        new Class[] {MicroEmulator.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("platformRequest")) {
              requests.addElement(args[0]);
            }
            // Every call, platformRequest included, still reaches the host.
            return method.invoke(host, args);
          }
        }));
    return host;
  }

  static boolean until(ProgramHost.Condition condition) throws Exception {
    return ProgramHost.waitFor(condition, 10000);
  }

  /** Types text in the search box's text input and confirms it, as its OK command does. */
  static void type(String text) throws Exception {
    ProgramHost.type((Controller) ProgramHost.field(nav.prefetchTask, "input"), text);
  }

  static CharUtil page() {
    return (CharUtil) list.menu;
  }

  /** The rows of the details tab shown. */
  static ListContainer tab() throws Exception {
    // The list's focus is a HorizontalPicker, and its child is the details tab shown now.
    return (ListContainer) ((HorizontalPicker) ProgramHost.field(list, "focus")).getChild();
  }

  /** Moves down (then up) the details tab to the row of that text, or of a link to it, and selects it. */
  static void choose(String text) throws Exception {
    // This checks up to 40 rows: 20 steps down, then 20 up, which reaches rows above the one it
    // started on.
    for (int i = 0; i < 40; i++) {
      Item row = tab().getSelected();
      // This is a prefix match, so "gmm:" picks the first link of that scheme.
      if (row instanceof TextWidget && ((TextWidget) row).getText().startsWith(text)
          || row instanceof LinkLabel && ((LinkLabel) row).url.startsWith(text)) {
        ProgramHost.key(-5);
        return;
      }
      ProgramHost.key(i < 20 ? -2 : -1);
    }
    throw new AssertionError("no row " + text);
  }

  static boolean requested(final String url) throws Exception {
    return until(new ProgramHost.Condition() {
      public boolean holds() {
        return requests.contains(url);
      }
    });
  }

  /** Searches from the options menu's search box and waits for the page that replaces the one shown. */
  static void search(String query) throws Exception {
    // Kept before the search, so the wait ends only on a new page object.
    final Stream before = list.menu;
    HelpJobsTest.chooseOption(OptionMenu.searchOption);
    assertTrue(nav.activeScreen instanceof PrefetchTask);
    ProgramHost.key(-5);
    type(query);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != before && list.menu != null && list.menu.size() > 0;
      }
    }));
  }

  /** The map's centre. */
  static String centre() throws Exception {
    return ((AppState) ProgramHost.field(ProgramHost.settings(), "holder")).getCenter().toString();
  }

  /** The texts of the details tab's rows that take room on the screen, each followed by '|'. */
  static String shown(Item row) {
    String text = "";
    // A row of no width or no height is skipped along with all its children.
    if (row.height > 0 && row.width > 0) {
      if (row instanceof Widget) {
        for (int i = 0; i < ((Widget) row).getChildCount(); i++) {
          text += shown(((Widget) row).getChild(i));
        }
      } else if (row instanceof WrappedTextItem) {
        text = ((WrappedTextItem) row).text + "|";
      } else if (row instanceof TextWidget) {
        text = ((TextWidget) row).getText() + "|";
      }
    }
    return text;
  }

  /** The details show the place's name, address, phone and rating (with its number of ratings). */
  static void assertDetailsOf(SearchResult place) throws Exception {
    // With the leading '|', every row reads "|text|", so a search for a whole row can't match part
    // of another row.
    String rows = "|" + shown(tab());
    assertTrue(rows, rows.indexOf("|" + place.getText() + "|") >= 0);
    assertTrue(rows, rows.indexOf("|" + place.getPrimaryLabel() + "|") >= 0);
    assertTrue(rows, rows.indexOf("|" + StringUtil.format(Platform.getString(20), place.getPhone()) + "|") >= 0);
    assertTrue(rows, rows.indexOf("|" + place.getRatingText() + "|") >= 0);
    // The count must appear in the rating text; for example, 12 ratings need "12" in it.
    assertTrue(place.getRatingText(), place.getRatingText().indexOf(String.valueOf(place.getReviewCount())) >= 0);
  }

  /**
   * This is the squared distance in the point's units, which is enough to order places: offsets of
   * 3 and 4 give 25.
   */
  static long distance(SearchResult a, SearchResult b) {
    long dLat = a.getPoint().latitude - b.getPoint().latitude;
    long dLng = a.getPoint().longitude - b.getPoint().longitude;
    return dLat * dLat + dLng * dLng;
  }

  @Test
  public void a_searchShowsTheResultsListAndPagesOn() throws Exception {
    search("tulsa");
    assertEquals(list, ProgramHost.field(ProgramHost.settings(), "current"));
    assertEquals(3, list.menu.readByte());
    assertEquals("tulsa", page().getQuery());
    assertEquals(20, page().totalCount);
    assertEquals(10, page().size());

    // down walks every row of the page to the more-results row; the last result's row opens
    String rows = "";
    // Bounded at 40, so a missing more-results row fails the assertion below rather than looping.
    for (int i = 0; i < 40 && !list.getFocusedText().equals(list.getNextPageLabel()); i++) {
      rows += list.getFocusedText() + "|";
      ProgramHost.key(-2);
    }
    assertEquals(list.getNextPageLabel(), list.getFocusedText());
    for (int i = 0; i < page().size(); i++) {
      // A result row's focused text starts with its name followed by a line break.
      assertTrue(rows, rows.indexOf(((SearchResult) page().getElementAt(i)).getText() + "\n") >= 0);
    }
    // Up from the more-results row is the last result, element 9, and -5 opens its details.
    ProgramHost.key(-1);
    ProgramHost.key(-5);
    assertEquals(2, list.menu.readByte());
    assertEquals(page().getElementAt(9), list.getCurrentItem());
    // back to the map, # back to the list at that row, and the more-results row opens the next page
    ProgramHost.key(Platform.clearKey);
    // '#' returns from the map to the list at the row that was left.
    ProgramHost.key('#');
    assertEquals(3, list.menu.readByte());
    ProgramHost.key(-2);
    assertEquals(list.getNextPageLabel(), list.getFocusedText());
    final CharUtil first = page();
    ProgramHost.key(-5);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != first && list.menu.size() > 0;
      }
    }));
    // 20 results in pages of 10 means the second page starts at 10.
    assertEquals(10, page().pageStart);
    assertEquals(3, list.menu.readByte());
    String next = ((SearchResult) page().getElementAt(0)).getText();
    for (int i = 0; i < first.size(); i++) {
      assertTrue(!next.equals(((SearchResult) first.getElementAt(i)).getText()));
    }
    // its previous-page row goes back, and 6 on again
    for (int i = 0; i < 40 && !list.getFocusedText().equals(list.getPreviousPageLabel()); i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    assertEquals(first, page());
    // '6' steps to the next page, as the more-results row did.
    ProgramHost.key('6');
    assertEquals(10, page().pageStart);
    assertEquals(3, list.menu.readByte());

    // one result: its marker is chosen and the map goes to it (from the map, the list closed)
    ProgramHost.key(Platform.clearKey);
    search("museum");
    assertEquals(1, page().size());
    assertEquals(1, list.menu.readByte());
    assertEquals(page().getElementAt(0), list.getCurrentItem());
    assertEquals(list.getCurrentItem().getPoint().toString(), centre());

    // the search box lists the queries asked: picking one asks it again
    final Stream museum = list.menu;
    HelpJobsTest.chooseOption(OptionMenu.searchOption);
    HelpJobsTest.choose("tulsa");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != museum && list.menu.size() > 0;
      }
    }));
    assertEquals("tulsa", page().getQuery());
    ProgramHost.key(Platform.clearKey);

    // a search that finds nothing: the key under its Back takes it off the map, and its status line
    final Stream tulsa = list.menu;
    HelpJobsTest.chooseOption(OptionMenu.searchOption);
    ProgramHost.key(-5);
    type("zzqx");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != tulsa && list.menu.size() == 0;
      }
    }));
    assertEquals(Focus.BACK, ProgramHost.field(ProgramHost.settings(), "rightSpec"));
    ProgramHost.key(Platform.rightSoftKey);
    assertTrue(ProgramHost.field(ProgramHost.settings(), "current") != list);
    assertEquals(null, ProgramHost.field(ProgramHost.field(ProgramHost.settings(), "statusView"), "status"));
  }

  @Test
  public void b_detailsOfAResultAndEachOfItsLinks() throws Exception {
    search("tulsa");
    ProgramHost.key(-5);
    assertEquals(2, list.menu.readByte());
    SearchResult place = list.getCurrentItem();
    assertTrue(((HorizontalPicker) ProgramHost.field(list, "focus")).getItems().size() > 1);
    // the details open on the place's phone row
    String phone = StringUtil.format(Platform.getString(20), place.getPhone());
    assertEquals(phone, ((TextWidget) tab().getSelected()).getText());
    assertDetailsOf(place);
    // the arrow keys stay on the details: the map under them does not move
    String centre = centre();
    ProgramHost.key(-1);
    ProgramHost.key(-1);
    assertEquals(centre, centre());

    choose(phone);
    assertTrue(requested("tel:" + place.getPhoneDigits()));

    choose((String) ProgramHost.field(list, "nextTabTag"));
    choose("gmm:");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen instanceof WebBrowser;
      }
    }));
    // the in-app page is the place's page that request 39 fetched from the server replacement
    final WebBrowser browser = (WebBrowser) nav.activeScreen;
    final HtmlPage shown = (HtmlPage) ((java.util.Vector) ProgramHost.field(browser, "history")).elementAt(0);
    assertTrue(shown.url.startsWith("gmm://places/place/"));
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return shown.getContentLength() > 0;
      }
    }));
    // its phone link takes the focus, and the key under its label (139) follows it
    requests.removeAllElements();
    ProgramHost.key(-2);
    assertTrue(((WrappedTextNode) shown.findFocused()).owner.isLink());
    ProgramHost.paint();
    assertEquals(Focus.HIDDEN, ProgramHost.field(ProgramHost.settings(), "rightSpec"));
    ProgramHost.key(Platform.rightSoftKey);
    assertTrue(requested("tel:" + place.getPhoneDigits()));
    ProgramHost.key(Platform.clearKey);

    // 6 shows the next place's details; its street view opens that place's panorama
    ProgramHost.key('6');
    final SearchResult other = list.getCurrentItem();
    assertTrue(other != place);
    assertDetailsOf(other);
    choose((String) ProgramHost.field(list, "streetViewTag"));
    assertTrue(nav.activeScreen instanceof StreetViewScreen);
    final MapLayer layer = (MapLayer) ProgramHost.field(nav.activeScreen, "shownLayer");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        // The panorama loaded must be the one keyed by this place's encoded id.
        return layer.tileMap != null && other.getEncodedId().equals(layer.tileMap.stateKey);
      }
    }));
    ProgramHost.key(Platform.clearKey);
    ProgramHost.key(-5);
    assertEquals(2, list.menu.readByte());

    // nearby searches around the place: its results come nearest the place first
    choose((String) ProgramHost.field(list, "nearbyTag"));
    assertTrue(nav.activeScreen instanceof HotkeyTextField);
    ProgramHost.key(-5);
    final Stream before = list.menu;
    ProgramHost.type((Controller) ProgramHost.field(nav.activeScreen, "input"), "restaurant");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != before && list.menu.size() > 0;
      }
    }));
    assertEquals("restaurant", page().getQuery());
    // Only the first result is checked against each of the others; the rest may come in any order.
    for (int i = 1; i < page().size(); i++) {
      assertTrue(distance((SearchResult) page().getElementAt(0), other)
          <= distance((SearchResult) page().getElementAt(i), other));
    }

    // modify search opens the box of the query; its first choice searches again
    ProgramHost.key(-5);
    choose(list.modifySearchTag);
    assertTrue(nav.activeScreen instanceof ProbeSession);
    assertEquals(StringUtil.format(Platform.getString(358), "restaurant"),
        ((WrappedTextItem) ((ProbeSession) nav.activeScreen).commandSet.getChild(1)).text);
    final Stream nearby = list.menu;
    ProgramHost.key(-5);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != nearby && list.menu.size() > 0;
      }
    }));
    assertEquals("restaurant", page().getQuery());
    assertEquals(1, page().mode);

  }

  @Test
  public void c_modifySearchsNewSearchAsksTheQueryFromTheSearchBox() throws Exception {
    // the results b_ left: restaurants near a place, a query the search box never had
    assertEquals("restaurant", page().getQuery());
    ProgramHost.key(-5);
    choose(list.modifySearchTag);
    ListContainer rows = ((ProbeSession) nav.activeScreen).commandSet;
    // Moves down at most 10 rows to reach the new-search row.
    for (int i = 0; i < 10 && !Platform.getString(96).equals(((TextWidget) rows.getSelected()).getText()); i++) {
      ProgramHost.key(-2);
    }
    // its new search: the box closes, and the query is asked again as the search box asks it
    final Stream before = list.menu;
    ProgramHost.key(-5);
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != before && list.menu.size() > 0;
      }
    }));
    assertTrue(nav.activeScreen == null);
    assertEquals("restaurant", page().getQuery());
    assertEquals(2, page().mode);
    // The query memory's first entry is the query just asked.
    assertEquals("restaurant", ObjectList.getOrCreate("queryMemory").toArray()[0]);
  }

  @Test
  public void d_anUntypedResultWithNoPointOrRatingsAndAnHttpsAddress() throws Exception {
    // a result with no type (22), point or ratings: its keys and its rating text read as empty
    SearchResult bare = SearchResult.fromProto(new MessageBuffer(MessageSchema.SEARCH_RESULT));
    assertEquals("", bare.getRatingText());
    assertEquals("", bare.getKeys()[0]);
    // an https address shows its host, as an http one does
    assertEquals("www.example.com", SearchResult.stripUrl("https://www.example.com/menu.html"));
    // Index 1 of the split is the address's host.
    assertEquals("www.example.com", BaseList.splitUrl("see https://www.example.com/a.html")[1]);
  }

  @Test
  public void e_theClosedBrowserIsLaidOutWithNoPage() throws Exception {
    // the browser b_ closed has no page: a new layout (the phone turned) sizes only its pane
    final WebBrowser browser = (WebBrowser) ProgramHost.field(nav, "webBrowser");
    // The browser's state comes from b_, so this test depends on running after it; it passes when
    // onLayout throws nothing.
    assertTrue(!browser.active);
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        browser.onLayout();
      }
    });
  }
}

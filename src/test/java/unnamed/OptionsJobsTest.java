package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The options menu's entries that open a screen of their own: search, favourites, sign-in (the
 * server answers "not signed in") and the shortcuts; one program, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobsTest {
  /**
   * Static: JUnit makes a new instance for each test, and both tests drive the one program that
   * the class setup starts.
   */
  static NavigationController nav;

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
    // This must follow start: what's new covers the map until it is cleared, and the options keys
    // would otherwise reach it.
    ProgramHost.closeWhatsNew();
  }

  /** Waits for the results of a query to replace those shown before. */
  static void resultsOf(final Stream before, String query) throws Exception {
    final SavedSearchBrowser list = nav.savedSearchBrowser;
    assertTrue(HelpJobsTest.until(new ProgramHost.Condition() {
      public boolean holds() {
        // The browser's menu is replaced, not refilled, so a different non-empty object means the
        // new results came. A null before accepts the first results.
        return list.menu != before && list.menu != null && list.menu.size() > 0;
      }
    }));
    assertEquals(query, ((CharUtil) list.menu).getQuery());
  }

  @Test
  public void a_searchFavouritesAndSignInEntries() throws Exception {
    // search: the search box, whose text row asks what is typed
    HelpJobsTest.chooseOption(OptionMenu.searchOption);
    assertTrue(nav.activeScreen instanceof PrefetchTask);
    // -5 is the key that selects; here it opens the box's text row.
    ProgramHost.key(-5);
    ProgramHost.type((Controller) ProgramHost.field(nav.activeScreen, "input"), "museum");
    resultsOf(null, "museum");
    ProgramHost.key(Platform.clearKey);

    // favourites: their list
    HelpJobsTest.chooseOption(OptionMenu.favouritesOption);
    assertTrue(nav.activeScreen == nav.getMenuScreen());
    ProgramHost.key(Platform.clearKey);

    // sign-in: the panel shows the server's answer, not signed in
    HelpJobsTest.chooseOption(OptionMenu.signInOption);
    assertTrue(nav.activeScreen instanceof LoginPanel);
    assertTrue(HelpJobsTest.until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        ListContainer shown = HelpJobsTest.page(nav.activeScreen);
        return shown.getChildCount() > 1
            && Platform.getString(192).equals(ProgramHost.field(shown.getChild(1), "text"));
      }
    }));
    assertFalse(Account.isSignedIn() || Account.isSigningIn());
    ProgramHost.key(Platform.clearKey);
    assertTrue(nav.activeScreen == null);
  }

  @Test
  public void b_shortcutsEntryAsksAKeptQuery() throws Exception {
    // the shortcuts: the query box listing the queries asked; picking one asks it again
    HelpJobsTest.chooseOption(OptionMenu.shortcutsOption);
    assertTrue(nav.activeScreen instanceof HotkeyTextField);
    // Kept before choosing, so the wait ends on this query's results and not on those a_ left.
    Stream before = nav.savedSearchBrowser.menu;
    HelpJobsTest.choose("museum");
    resultsOf(before, "museum");
  }
}

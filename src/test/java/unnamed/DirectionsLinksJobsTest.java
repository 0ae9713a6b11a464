package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Directions asked from outside the wizard: by the launch URL the program starts with, and by a
 * search result's directions-to link; one program, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectionsLinksJobsTest {

  private static NavigationController nav;

  @BeforeClass
  public static void startProgram() throws Exception {
    // Set before start, because the launch URL is taken in when the program starts. Each %20 is a
    // space, which the asserts on origin and destination expect.
    ProgramHost.extraJad = "LaunchURL: http://localhost/gmm/x?action=ROUT&start=Riverside%20Cafe"
        + "&end=Central%20Library\n";
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
  }

  /** Waits for the route shown to differ from before, and returns it. */
  private static Route routeAfter(final Route before) throws Exception {
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        Route route = ProgramHost.settings().getSelectedRoute();
        // Compared by identity, so only a new route object counts. A size above one waits until
        // its steps are in.
        return route != null && route != before && route.size() > 1;
      }
    }, 10000));
    Route route = ProgramHost.settings().getSelectedRoute();
    assertEquals(0, route.status);
    // the overview, or the step view on the map
    assertTrue(nav.activeScreen instanceof DirectionsScreen
        || ProgramHost.field(ProgramHost.settings(), "current") instanceof DirectionsStepView);
    return route;
  }

  @Test
  public void a_launchUrlAsksAndShowsItsRoute() throws Exception {
    // With null as the earlier route, any route with steps counts; this is the one from the launch
    // URL.
    Route route = routeAfter(null);
    assertEquals("Riverside Cafe", DirectionsWizard.toDisplayString(route.origin));
    assertEquals("Central Library", DirectionsWizard.toDisplayString(route.destination));
    // its steps listed, and (# to the map and back) its line on the map
    Object steps = ProgramHost.field(ProgramHost.settings(), "current");
    DirectionsJobsTest.assertLaidOut((ListContainer) ProgramHost.field(steps, "container"));
    ProgramHost.key('#');
    assertTrue(DirectionsJobsTest.lineShown());
    // The second # leaves the map, so the next test starts where this one began.
    ProgramHost.key('#');
  }

  @Test
  public void b_directionsToASearchResultsPlace() throws Exception {
    // search as SearchJobsTest does, and open the first result's details
    SearchJobsTest.nav = nav;
    // SearchJobsTest's helpers work through these statics, so they must point at this program
    // first.
    SearchJobsTest.list = nav.savedSearchBrowser;
    ProgramHost.key(Platform.rightSoftKey);
    assertTrue(nav.activeScreen instanceof PrefetchTask);
    ProgramHost.key(-5);
    SearchJobsTest.type("tulsa");
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.savedSearchBrowser.menu != null && nav.savedSearchBrowser.menu.size() > 0;
      }
    }, 10000));
    ProgramHost.key(-5);
    SearchResult place = nav.savedSearchBrowser.getCurrentItem();
    // its directions row (dirto:) opens the wizard to the place; the start is typed, then submitted
    SearchJobsTest.choose((String) ProgramHost.field(nav.savedSearchBrowser, "directionsTag"));
    final DirectionsWizard wizard = nav.getDirectionsWizard();
    assertTrue(nav.activeScreen == wizard);
    DirectionsJobsTest.enter(wizard, "startButton", "Riverside Cafe");
    ListContainer form = (ListContainer) ProgramHost.field(wizard, "selected");
    // Moves down at most four times, then submits from wherever the focus is. The route check
    // catches a footer that was never reached.
    for (int i = 0; i < 4 && form.getSelected() != ProgramHost.field(wizard, "footerItem"); i++) {
      ProgramHost.key(-2);
    }
    // The launch URL's route is still selected, so routeAfter must wait for a different one.
    Route before = ProgramHost.settings().getSelectedRoute();
    ProgramHost.key(-5);
    Route route = routeAfter(before);
    assertEquals("Riverside Cafe", DirectionsWizard.toDisplayString(route.origin));
    assertEquals(place.getText(), DirectionsWizard.toDisplayString(route.destination));
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Directions asked through the wizard, shown by the overview and stepped through on the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectionsJobsTest {

  private static NavigationController nav;

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen instanceof WhatsNewScreen;
      }
    }, 10000));
    ProgramHost.key(Platform.clearKey);
  }

  @Test
  public void drivingTransitAndWalkingRoutesAreShownAndSteppedThrough() throws Exception {
    // The options menu's directions entry (shortcut 2) opens the wizard.
    ProgramHost.key(-6);
    ProgramHost.key('2');
    final DirectionsWizard wizard = nav.getRouteTask();
    assertTrue(nav.activeScreen == wizard);
    AppState map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    int[] modes = {1, 2, 4};
    Class[] kinds = {Directions.class, ContentEntry.class, ToggleLink.class};
    for (int m = 0; m < modes.length; m++) {
      Route route = ask(wizard, modes[m], "Central Library");
      assertEquals(0, route.status);
      assertEquals(kinds[m], route.getClass());
      // the overview (DirectionsScreen) takes the route; a transit trip is opened from it
      if (nav.activeScreen instanceof DirectionsScreen) {
        ProgramHost.key(-5);
        assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
          public boolean holds() {
            return nav.activeScreen == null;
          }
        }, 5000));
      }
      BaseMenuScreen steps = (BaseMenuScreen) ProgramHost.field(ProgramHost.settings(), "current");
      assertTrue(steps instanceof DirectionsStepView);
      assertTrue(route.size() > 1);
      ProgramHost.key('#');
      while (route.position() < route.size() - 1) {
        int before = route.position();
        ProgramHost.key(steps.nextKeyCode);
        assertTrue(route.position() > before);
        final Bytes at = ((MapLayer) route.getElementAt(route.position())).location;
        final AppState view = map;
        assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
          public boolean holds() {
            return view.getCenter().equals(at);
          }
        }, 5000));
      }
    }
  }

  @Test
  public void anEndpointNotFoundIsTheWizardsError() throws Exception {
    ProgramHost.key(-6);
    ProgramHost.key('2');
    DirectionsWizard wizard = nav.getRouteTask();
    ask(wizard, 1, "Nowhere Street Zoo");
    assertTrue(nav.activeScreen == wizard);
    // status 3 names the endpoint not found
    assertEquals(StringUtil.format((String) ProgramHost.field(wizard, "LOCATION_ERROR_FORMAT"),
        "Nowhere Street Zoo"), ProgramHost.field(ProgramHost.field(wizard, "statusView"), "status"));
  }

  /**
   * Opens the wizard from the cafe (as NavigationController's directions flow does), picks the
   * mode's tab with the right key, types the end and submits; returns the route shown once the
   * reply is in (or, on an error, the one shown before).
   */
  private static Route ask(final DirectionsWizard wizard, int mode, String end) throws Exception {
    nav.getRouteTask().show(new CanvasPainter(Panel.of("Riverside Cafe", null), null));
    for (int i = 0; i < 2 && !Integer.valueOf(mode).equals(ProgramHost.field(wizard, "travelMode")); i++) {
      ProgramHost.key(-4);
    }
    assertEquals(mode, ProgramHost.field(wizard, "travelMode"));
    final Controller input = (Controller) ProgramHost.field(wizard, "scroller");
    // down (or up from the transit time row) to the end row; select opens its dialog, select
    // again its text input
    Thread.sleep(300);
    final ListContainer form = (ListContainer) ProgramHost.field(wizard, "selected");
    for (int i = 0; i < 4 && form.getSelected() != ProgramHost.field(wizard, "endButton"); i++) {
      ProgramHost.key(form.indexOfChild(form.getSelected()) > 2 ? -1 : -2);
    }
    ProgramHost.key(-5);
    Thread.sleep(300);
    assertEquals(8, ProgramHost.field(wizard, "state"));
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return Display.getDisplay(ProgramHost.midlet()).getCurrent() instanceof TextBox;
      }
    }, 5000));
    TextBox box = (TextBox) ProgramHost.field(input, "textBox");
    box.setString(end);
    Thread.sleep(250);
    input.commandAction((Command) ProgramHost.field(input, "okCommand"), box);
    ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return ProgramHost.canvas() != null;
      }
    }, 5000);
    // down to the submit row; select sends the request
    for (int i = 0; i < 4 && form.getSelected() != ProgramHost.field(wizard, "footerItem"); i++) {
      ProgramHost.key(-2);
    }
    final Route before = ProgramHost.settings().getSelectedRoute();
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.settings().getSelectedRoute() != before
            || nav.activeScreen == wizard && (Boolean) ProgramHost.field(wizard, "statusShown");
      }
    }, 10000));
    Thread.sleep(300);
    return ProgramHost.settings().getSelectedRoute();
  }
}

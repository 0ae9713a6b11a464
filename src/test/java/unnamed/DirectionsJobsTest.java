package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Directions asked through the wizard, shown by the overview and the step list and stepped through
 * on the map along the route drawn; an endpoint's candidates, the step list's save and reverse
 * rows, earlier and later trips, a transit ride's notices, and the last directions brought back
 * after a restart (last, as it restarts the program).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectionsJobsTest {

  /**
   * The tests run in name order on one running program. Most start from the map through ask, but
   * i_ reads the directions earlier tests left shown, and restarts.
   */
  private static NavigationController nav;

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
    // Reassigned after a restart, since the old controller belongs to the program that closed.
    nav = ProgramHost.settings().navigationController;
    // Closed first so that keys go to the map, not to that screen.
    ProgramHost.closeWhatsNew();
  }

  @Test
  public void a0_aRouteNotAnsweredYetAndTheTimeRecordAnswerPlainQuestions() throws Exception {
    // a route asked, its reply not in: no trip yet, and endpoints typed have no description
    Route asked = new Directions(new CanvasPainter(Panel.of("cafe", null), Panel.of("library", null)));
    // Endpoints typed as plain text are not named ones.
    assertTrue(!asked.hasNamedEndpoint());
    // the time dialog's shared record, all its fields unset, has a hash
    assertEquals(0, TimedRecord.getInstance().hashCode());
  }

  @Test
  public void a_clearingTheMapTakesTheRouteOff() throws Exception {
    // Mode 4 (walking) opens the step list directly, with no overview.
    ask(4, "Central Library");
    // # toggles between the step list and the map.
    ProgramHost.key('#');
    assertTrue(lineShown());
    HelpJobsTest.chooseOption(OptionMenu.clearMapOption);
    assertTrue(!lineShown());
    // # no longer brings the step list back
    ProgramHost.key('#');
    assertTrue(nav.activeScreen == null && ProgramHost.settings().getSelectedRoute() == null);
    assertTrue(!(ProgramHost.field(ProgramHost.settings(), "current") instanceof DirectionsStepView));
  }

  @Test
  public void b_endpointCandidatesAreChosenFrom() throws Exception {
    ask(4, "cafe");
    // back on the endpoints screen: the form, with the end as typed; its start picked on the map
    // panned once is the new centre
    final DirectionsWizard wizard = nav.getDirectionsWizard();
    // Back from the endpoints screen returns to the wizard's form.
    ProgramHost.key(Platform.clearKey);
    assertTrue(nav.activeScreen == wizard);
    assertEquals("cafe", ((CanvasPainter) ProgramHost.field(wizard, "request")).destination.text);
    AppState map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    Bytes centre = map.getCenter();
    // The choice is matched by the text of Platform.getString(370), the pick-on-map entry.
    choose(wizard, "startButton", 370);
    // -4, the right key as in ask, pans the map once; -5 takes the centre.
    ProgramHost.key(-4);
    ProgramHost.key(-5);
    Bytes picked = ((CanvasPainter) ProgramHost.field(wizard, "request")).origin.point;
    assertTrue(!centre.equals(picked) && map.getCenter().equals(picked));
    // the point is shown a moment, then the form again
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // State 0 is the form, shown again after the point.
        return Integer.valueOf(0).equals(ProgramHost.field(wizard, "state"));
      }
    }, 3000));
    ask(4, "cafe");
    // the endpoints screen: the end's row opens its candidates (headed by the end's label) on the
    // map, select takes the first
    final CellInfoScreen endpoints = nav.getCellInfoScreen();
    assertTrue(nav.activeScreen == endpoints);
    Panel[] candidates = endpoints.route.destinationAlternates;
    ListContainer rows = (ListContainer) ProgramHost.field(endpoints, "form");
    // Bounded to 6 presses, so a missing row fails the assertions below instead of looping
    // forever. Row 3 is the end's row.
    for (int i = 0; i < 6 && rows.indexOfChild(rows.getSelected()) != 3; i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    SelectionMenu choices = (SelectionMenu) ProgramHost.field(ProgramHost.settings(), "current");
    assertEquals(2, choices.menu.size());
    ListContainer list = (ListContainer) ProgramHost.field(choices, "container");
    // Child 1 is the heading row.
    assertEquals(SelectionMenu.endLabel, ((WrappedTextItem) list.getChild(1)).text);
    ProgramHost.key(-5);
    // back on the endpoints screen, its last row asks the route for the one chosen
    assertTrue(nav.activeScreen == endpoints);
    // Down until row 4 or past it, the screen's last row.
    for (int i = 0; i < 6 && rows.indexOfChild(rows.getSelected()) < 4; i++) {
      ProgramHost.key(-2);
    }
    // select, and a timer tick before its reply is in: the status of the reply before is no answer
    final SettingsStore store = ProgramHost.settings();
    final Config canvas = ProgramHost.canvas();
    // Press, release and timer run in one event-thread task. That way the tick happens before the
    // new reply can be handled, and the status read is the earlier one.
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        store.onTimer();
      }
    });
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.settings().getSelectedRoute() == endpoints.route;
      }
    }, 10000));
    // Status 0 here comes from the reply before, as no answer has been handled yet.
    assertEquals(0, endpoints.route.status);
    // The route asked uses the first candidate, which select took.
    assertEquals(DirectionsWizard.toDisplayString(candidates[0]),
        DirectionsWizard.toDisplayString(endpoints.route.destination));
  }

  @Test
  public void c_drivingTransitAndWalkingRoutesAreShownAndSteppedThrough() throws Exception {
    AppState map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    // Modes 1, 2 and 4 give the route classes in kinds at the same index.
    int[] modes = {1, 2, 4};
    Class[] kinds = {Directions.class, ContentEntry.class, ToggleLink.class};
    for (int m = 0; m < modes.length; m++) {
      Route route = ask(modes[m], "Central Library");
      assertEquals(0, route.status);
      assertEquals(kinds[m], route.getClass());
      // the overview (DirectionsScreen) takes the route; a transit trip is opened from it
      if (nav.activeScreen instanceof DirectionsScreen) {
        assertLaidOut((ListContainer) ProgramHost.field(nav.activeScreen, "view"));
        ProgramHost.key(-5);
        assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
          public boolean holds() {
            // No active screen means the step list is current.
            return nav.activeScreen == null;
          }
        }, 5000));
      }
      BaseMenuScreen steps = (BaseMenuScreen) ProgramHost.field(ProgramHost.settings(), "current");
      assertTrue(steps instanceof DirectionsStepView);
      assertTrue(route.size() > 1);
      // the step list shows its rows; # goes to the map, where the route is drawn
      assertLaidOut((ListContainer) ProgramHost.field(steps, "container"));
      ProgramHost.key('#');
      assertTrue(lineShown());
      // Steps through to the last step. Each next key must advance the position, and the map must
      // recentre on that step's location.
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
        assertTrue(lineShown());
      }
    }
  }

  @Test
  public void d_anEndpointNotFoundIsTheWizardsError() throws Exception {
    // An end the stub server cannot find leaves the wizard open with its error.
    ask(1, "Nowhere Street Zoo");
    DirectionsWizard wizard = nav.getDirectionsWizard();
    assertTrue(nav.activeScreen == wizard);
    // status 3 names the endpoint not found
    assertEquals(StringUtil.format((String) ProgramHost.field(wizard, "LOCATION_ERROR_FORMAT"),
        "Nowhere Street Zoo"), ProgramHost.field(ProgramHost.field(wizard, "statusView"), "status"));
    // and the end's row is focused to be typed again
    assertTrue(focused((ListContainer) ProgramHost.field(wizard, "selected")) == ProgramHost.field(wizard, "endButton"));
  }

  @Test
  public void e_favouriteKeepsTheRouteShown() throws Exception {
    final Route route = ask(4, "Central Library");
    // the step list's save row offers the route to the favourites, which keep it in a free slot
    chooseRow(route, "saveLabel");
    final CellRecord slots = nav.getMenuScreen().items;
    // State -1 of the menu screen is taken as the save having finished.
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // Slot 0 is the free slot the route goes to here.
        return slots.getHotkey(0) instanceof ToggleLink
            && ((Integer) ProgramHost.field(nav.getMenuScreen(), "state")).intValue() == -1;
      }
    }, 10000));
    assertEquals(DirectionsWizard.toDisplayString(route.destination),
        DirectionsWizard.toDisplayString(((Route) slots.getHotkey(0)).destination));
    // its favourites row now reads 84: select there opens the favourites list on the route's slot
    DirectionsStepView steps = (DirectionsStepView) ProgramHost.field(ProgramHost.settings(), "current");
    assertEquals(Platform.getString(84), steps.hotkeyView.getText());
    chooseRow(route, "hotkeyView");
    assertEquals(nav.getMenuScreen(), nav.activeScreen);
    // Mode 1 is the favourites list, and position 0 is the route's slot.
    assertEquals(1, nav.getMenuScreen().mode);
    assertEquals(0, nav.getMenuScreen().position());
    ProgramHost.key(Platform.clearKey);
    // a step focused on the map, then the map cleared: select opens the point menu as on a fresh map
    ProgramHost.key('#');
    // After #, '6' focuses a step on the map, so the clear happens with a step focused.
    ProgramHost.key('6');
    HelpJobsTest.chooseOption(OptionMenu.clearMapOption);
    openAndClosePointMenu();
    // opened from the favourites and left by back: select opens the point menu again
    FavouritesJobsTest.goTo(1);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.field(ProgramHost.settings(), "current") instanceof DirectionsStepView;
      }
    }, 10000));
    ProgramHost.key(Platform.clearKey);
    openAndClosePointMenu();
  }

  /** Select on the map opens the point menu; back closes it once the point's answer is in. */
  private static void openAndClosePointMenu() throws Exception {
    ProgramHost.key(-5);
    final BaseScreen menu = nav.activeScreen;
    assertTrue(menu instanceof MapScreen);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        String title = MapJobsTest.title(menu);
        return title != null && !MapScreen.loadingTitle.equals(title);
      }
    }, 10000));
    ProgramHost.key(Platform.clearKey);
  }

  @Test
  public void f_earlierAndLaterTripsJoinTheOverview() throws Exception {
    final Route route = ask(2, "Central Library");
    final DirectionsScreen overview = (DirectionsScreen) nav.activeScreen;
    // 3 trips first, 6 after the next key, 9 after the previous key. The first trip keeps row 0
    // after next and moves to row 3 after previous.
    assertEquals(3, tripRows(overview, -1));
    String first = tripText(overview, 0);
    // the next key asks the trips after the last one shown: they follow it in the overview
    ProgramHost.key((Integer) ProgramHost.field(overview, "nextKeyCode"));
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return tripRows(overview, -1) == 6;
      }
    }, 10000));
    // The overview must keep the same route object, with the trips added to it.
    assertTrue(ProgramHost.field(overview, "directions") == route);
    assertEquals(first, tripText(overview, 0));
    // the previous key asks those before the first: they come before it
    ProgramHost.key((Integer) ProgramHost.field(overview, "prevKeyCode"));
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return tripRows(overview, -1) == 9;
      }
    }, 10000));
    assertEquals(first, tripText(overview, 3));
    assertLaidOut((ListContainer) ProgramHost.field(overview, "view"));
    ProgramHost.key(Platform.clearKey);
  }

  @Test
  public void f_timeDialogsChoiceIsAsked() throws Exception {
    final Route before = ask(2, "Central Library");
    // back from the overview edits the request; the time row opens its dialog
    ProgramHost.key(Platform.clearKey);
    final DirectionsWizard wizard = nav.getDirectionsWizard();
    ListContainer form = (ListContainer) ProgramHost.field(wizard, "selected");
    for (int i = 0; i < 6 && form.getSelected() != ProgramHost.field(wizard, "timeButton"); i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    // its summary row, focused, opens the date picker; cancel comes back
    final DateTimeForm picker = (DateTimeForm) ProgramHost.field(wizard, "datePicker");
    ProgramHost.key(-5);
    final Displayable date = (Displayable) ProgramHost.field(picker, "form");
    assertTrue(Display.getDisplay(ProgramHost.midlet()).getCurrent() == date);
    Thread.sleep(1100);
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        try {
          picker.commandAction((Command) ProgramHost.field(picker, "rightCommand"), date);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    // select ticks the second choice (9); the last row (40) closes the dialog, the time row kept
    ListContainer dialog = (ListContainer) ProgramHost.field(wizard, "dialogList");
    // The second choice of the time options.
    Item nine = ((Controller) ProgramHost.field(wizard, "timeOptions")).getChoice(1);
    for (int i = 0; i < 4 && dialog.getSelected() != nine; i++) {
      // -1 moves up in the dialog.
      ProgramHost.key(-1);
    }
    ProgramHost.key(-5);
    // Down to the dialog's last row, which closes it.
    for (int i = 0; i < 4 && dialog.getSelected() != dialog.getChild(dialog.getChildCount() - 1); i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    assertTrue(form.getSelected() == ProgramHost.field(wizard, "timeButton"));
    // One row down from the time row, then select. The wait below shows this sends the request.
    ProgramHost.key(-2);
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.settings().getSelectedRoute() != before && nav.activeScreen instanceof DirectionsScreen;
      }
    }, 10000));
    // asked to arrive by the time (mode 1): each trip the overview shows gets off by then
    Route route = ProgramHost.settings().getSelectedRoute();
    assertEquals(1, route.timeMode);
    assertTrue(ProgramHost.field(nav.activeScreen, "directions") == route);
    assertEquals(3, tripRows((DirectionsScreen) nav.activeScreen, -1));
    for (int i = 0; i < route.trips.length; i++) {
      // The departure of trip leg 1 is read in seconds, hence the factor 1000 to compare with the
      // request's time in ms.
      long off = route.trips[i].getStepLeg(1).protoData.getMessage(9).getLong(1);
      assertTrue(off * 1000 <= route.departureTime.getTime());
    }
  }

  /** The number of trip rows the overview shows (at most), or the row of the trip given. */
  private static int tripRows(DirectionsScreen overview, int trip) throws Exception {
    // trip -1 never matches, so the full count is returned. A null view counts as 0.
    ListContainer rows = (ListContainer) ProgramHost.field(overview, "view");
    int count = 0;
    for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
      // Post-increment: trip 0 matches the first FocusableBox.
      if (rows.getChild(i) instanceof FocusableBox && count++ == trip) {
        return i;
      }
    }
    return count;
  }

  /** The first line of a trip's row: its times and line. */
  private static String tripText(DirectionsScreen overview, int trip) throws Exception {
    ListContainer rows = (ListContainer) ProgramHost.field(overview, "view");
    // The row's first child is a box, and that box's first child holds the text.
    Widget box = (Widget) ((Widget) rows.getChild(tripRows(overview, trip))).getChild(0);
    return ((WrappedTextItem) box.getChild(0)).text;
  }

  @Test
  public void g_oppositeWayIsAskedByTheReverseRow() throws Exception {
    final Route route = ask(4, "Central Library");
    chooseRow(route, "reverseLabel");
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.settings().getSelectedRoute() != route;
      }
    }, 10000));
    Route back = ProgramHost.settings().getSelectedRoute();
    assertEquals(0, back.status);
    assertEquals(DirectionsWizard.toDisplayString(route.destination), DirectionsWizard.toDisplayString(back.origin));
    assertEquals(DirectionsWizard.toDisplayString(route.origin), DirectionsWizard.toDisplayString(back.destination));
  }

  @Test
  public void h_optionsScreenAsksTheRouteAgain() throws Exception {
    final Route route = ask(2, "Central Library");
    final DirectionsScreen overview = (DirectionsScreen) nav.activeScreen;
    // The first leg's distance before the options change it; the later assertion needs it to
    // shrink.
    int walk = route.trips[0].getStepLeg(0).getDistance();
    // the overview's options row (its last) opens the options; select ticks the first, done asks again
    for (int i = 0; i < 20; i++) {
      Item row = ((ListContainer) ProgramHost.field(overview, "view")).getSelected();
      if (row instanceof TextWidget && DirectionsScreen.optionsTitle.equals(((TextWidget) row).getText())) {
        break;
      }
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
    // Mode 2 is the options view, and mode 1 the trip list it returns to.
    assertEquals(2, overview.mode);
    ProgramHost.key(-5);
    // the key labelled done sends them
    ProgramHost.key(Platform.leftSoftKey);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return route.loaded && nav.activeScreen == overview && overview.mode == 1;
      }
    }, 10000));
    // Field 2 of the first option is now 1, ticked by the select above.
    assertEquals(1, route.optionValues[0].getInt(2));
    assertTrue(route.trips[0].getStepLeg(0).getDistance() < walk);
    // its first trip opened, as the restart takes the route shown
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen == null;
      }
    }, 5000));
  }

  /** Opens the step list of the route shown and selects its row of the label named. */
  private static void chooseRow(Route route, String labelField) throws Exception {
    // Read before #, so the search below acts on this same step list.
    BaseMenuScreen steps = (BaseMenuScreen) ProgramHost.field(ProgramHost.settings(), "current");
    if (route.readByte() != 3) {
      ProgramHost.key('#');
    }
    Object field = ProgramHost.field(steps, labelField);
    String label = field instanceof TextWidget ? ((TextWidget) field).getText() : (String) field;
    // Bounded to 40 presses, so a label that is not shown ends the loop.
    for (int i = 0; i < 40 && !label.equals(steps.getFocusedText()); i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
  }

  @Test
  public void h_transitNoticeIsListedWithItsLinkOpenedOutside() throws Exception {
    final Route route = ask(2, "Oak Park Hotel", "Greenwood Museum");
    // a trip chosen, its step list's notice row opens the notices of its ride
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen == null;
      }
    }, 5000));
    chooseRow(route, "noticesLabel");
    assertTrue(nav.activeScreen instanceof LinkListPanel);
    ListContainer page = (ListContainer) ProgramHost.field(nav.activeScreen, "page");
    for (int i = 0; i < 10 && !(page.getSelected() instanceof LinkLabel); i++) {
      ProgramHost.key(-2);
    }
    // select on its link asks the phone to open it; the key under its back label (352) returns to
    // the step list
    MicroEmulator host = SearchJobsTest.recordRequests();
    try {
      ProgramHost.key(-5);
      assertTrue(SearchJobsTest.requested("http://" + noticeLink(route)));
    } finally {
      MIDletBridge.setMicroEmulator(host);
    }
    ProgramHost.key(Platform.leftSoftKey);
    BaseMenuScreen steps = (BaseMenuScreen) ProgramHost.field(ProgramHost.settings(), "current");
    assertTrue(nav.activeScreen == null && steps instanceof DirectionsStepView);
    // a notice whose link has the secure scheme keeps it as it is
    final String link = "https://" + noticeLink(route);
    // Field 3 of the notice holds its link.
    route.getNotice(0).setString(3, link);
    chooseRow(route, "noticesLabel");
    page = (ListContainer) ProgramHost.field(nav.activeScreen, "page");
    for (int i = 0; i < 10 && !(page.getSelected() instanceof LinkLabel); i++) {
      ProgramHost.key(-2);
    }
    assertEquals(link, ((LinkLabel) page.getSelected()).url);
    ProgramHost.key(Platform.leftSoftKey);
    // the ride's row expanded by its 380 row keeps the focus, now on the row that folds it
    chooseRow(route, "expandLabel");
    // Expanding puts the focus on the collapse row.
    assertEquals(ProgramHost.field(steps, "collapseLabel"), steps.getFocusedText());
  }

  /** The link of places.txt's notice for the stop the route's ride boards at. */
  private static String noticeLink(Route route) throws Exception {
    String stop = null;
    for (int i = 0; i < route.size(); i++) {
      MapLayer step = (MapLayer) route.getElementAt(i);
      // No break: the last departure with field 17 gives the stop.
      if (step.isDeparture() && step.cell.protoData.hasField(17)) {
        stop = step.cell.protoData.getString(6);
      }
    }
    BufferedReader in = new BufferedReader(new FileReader("stubs/server/places.txt"));
    try {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        // The pipe is escaped, as split takes a regular expression. Fields 0, 1 and 4 are the
        // kind, the stop and the link.
        String[] f = line.split("\\|");
        if (f[0].equals("notice") && f[1].equals(stop)) {
          return f[4];
        }
      }
    } finally {
      in.close();
    }
    // No matching notice gives null, which then fails the link assertion.
    return null;
  }

  @Test
  public void i_restartKeepsTheLastDirections() throws Exception {
    // Read before the restart, as the restart replaces the screens.
    Route shown = (Route) ProgramHost.field(nav.getDirectionsScreen(), "directions");
    // the program closes (the directions shown are saved) and starts again
    ProgramHost.restart();
    nav = ProgramHost.settings().navigationController;
    ProgramHost.key(Platform.clearKey);
    // the options menu's help, its summary page and the route hint on it
    HelpJobsTest.chooseOption(OptionMenu.helpOption);
    HelpJobsTest.choose("S: summary page");
    // shown again by its name, the page holds the hint once
    final HelpScreen help = nav.helpScreen;
    // navigate runs on the event thread, where the help screen is built.
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        help.navigate("S: summary page", false);
      }
    });
    ListContainer summary = HelpJobsTest.page(help);
    int hints = 0;
    for (int i = 0; i < summary.getChildCount(); i++) {
      Item row = summary.getChild(i);
      // A hint row is any text row starting with string 320.
      hints += row instanceof TextWidget && ((TextWidget) row).getText().startsWith(Platform.getString(320)) ? 1 : 0;
    }
    assertEquals(1, hints);
    // Select on the hint brings back the saved route.
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.field(ProgramHost.settings(), "current") instanceof DirectionsStepView
            && ProgramHost.settings().getSelectedRoute() != null;
      }
    }, 10000));
    Route kept = ProgramHost.settings().getSelectedRoute();
    assertEquals(shown.getClass(), kept.getClass());
    assertEquals(DirectionsWizard.toDisplayString(shown.destination),
        DirectionsWizard.toDisplayString(kept.destination));
    assertLaidOut((ListContainer) ProgramHost.field(ProgramHost.field(ProgramHost.settings(), "current"),
        "container"));
  }

  /**
   * The list's rows as the user sees them: each one holds all it draws (no part of it overlaps the
   * next) and starts below the one before.
   */
  static void assertLaidOut(ListContainer list) {
    int bottom = 0;
    for (int i = 0; i < list.getChildCount(); i++) {
      Item row = list.getChild(i);
      // A height of 1000 or more counts as a runaway layout.
      assertTrue(row.posY >= bottom && row.height < 1000);
      assertHolds(row);
      bottom = row.getBottom();
    }
  }

  private static void assertHolds(Item item) {
    if (item instanceof Widget) {
      Widget box = (Widget) item;
      for (int i = 0; i < box.getChildCount(); i++) {
        Item part = box.getChild(i);
        // Each part must lie within its row's own height, from 0 to height.
        assertTrue(part.posY >= 0 && part.getBottom() <= item.height);
        assertHolds(part);
      }
    }
  }

  /** Whether the map shows the route's line: its colour halfway along one of its stretches. */
  static boolean lineShown() throws Exception {
    Measurable[] marks = ((BaseMenuScreen) ProgramHost.field(ProgramHost.settings(), "resultList")).listener.items;
    AppState map = (AppState) ProgramHost.field(ProgramHost.settings(), "holder");
    int[] pixels = ProgramHost.paint();
    int width = ProgramHost.canvas().getWidth();
    for (int m = 0; marks != null && m < marks.length; m++) {
      TileGrid grid = (TileGrid) marks[m];
      // The colour is forced opaque to compare with painted pixels. A CellRecord has its own
      // colour, and other grids use colorAt(0).
      int color = 0xff000000 | (grid instanceof CellRecord ? ((CellRecord) grid).color : grid.colorAt(0));
      Bytes[] line = grid.getLinePoints();
      for (int i = 1; i < line.length; i++) {
        Point a = map.toScreen(line[i - 1]);
        Point b = map.toScreen(line[i]);
        // The midpoint of a stretch: (10, 20) to (30, 40) gives (20, 30).
        int x = (a.x + b.x) / 2;
        int y = (a.y + b.y) / 2;
        // pixels.length / width is the canvas height, so points off screen are skipped.
        if (x >= 0 && x < width && y >= 0 && y < pixels.length / width && pixels[y * width + x] == color) {
          return true;
        }
      }
    }
    return false;
  }

  /** The form's focused row, read on the host's event thread (where its answers rebuild it). */
  static Item focused(final ListContainer form) throws Exception {
    // An array, as the anonymous class can only read a final local. Its element is what gets
    // written.
    final Item[] row = new Item[1];
    ProgramHost.onEventThread(new Runnable() {
      public void run() {
        row[0] = form.getSelected();
      }
    });
    return row[0];
  }

  /** Moves to the wizard's start or end row, selects its typing choice, and types the place. */
  static void enter(final DirectionsWizard wizard, String row, String place) throws Exception {
    // The typing choice is matched by the text of string 95.
    choose(wizard, row, 95);
    ProgramHost.type((Controller) ProgramHost.field(wizard, "scroller"), place);
  }

  /** Moves to the wizard's start or end row, selects it and the choice with the string's text. */
  static void choose(final DirectionsWizard wizard, String row, int choice) throws Exception {
    ListContainer form = (ListContainer) ProgramHost.field(wizard, "selected");
    for (int i = 0; i < 8 && form.getSelected() != ProgramHost.field(wizard, row); i++) {
      // Four presses up, then four down, so a row above or below is reached within 8.
      ProgramHost.key(i < 4 ? -1 : -2);
    }
    ProgramHost.key(-5);
    // Dialog state 7 is the start's and 8 the end's.
    final Integer dialog = row.startsWith("start") ? 7 : 8;
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return dialog.equals(ProgramHost.field(wizard, "state"));
      }
    }, 2000));
    // (my location, where it has a source, comes first)
    ListContainer choices = (ListContainer) ProgramHost.field(wizard, "dialogList");
    // At most 3 presses down, as my location may come first.
    for (int i = 0; i < 3 && !Platform.getString(choice).equals(((TextWidget) choices.getSelected()).getText()); i++) {
      ProgramHost.key(-2);
    }
    ProgramHost.key(-5);
  }

  /**
   * Back to the bare map: the screens closed, and a route on the map taken off by the options
   * menu's clear entry (while a route is shown, the directions entry shows its steps).
   */
  private static void toTheMap() throws Exception {
    // Up to 5 backs, enough to close the screens these tests open.
    for (int i = 0; i < 5 && nav.activeScreen != null; i++) {
      ProgramHost.key(Platform.clearKey);
    }
    if (ProgramHost.field(ProgramHost.settings(), "current") instanceof DirectionsStepView) {
      HelpJobsTest.chooseOption(OptionMenu.clearMapOption);
    }
  }

  /**
   * Opens the wizard from the bare map by the options menu's directions entry (its shortcut 2),
   * picks the mode's tab with the left or right key, types the start (the cafe) and the end and
   * submits; returns the route shown once the reply is in (or, on an error or endpoints to choose,
   * the one shown before).
   */
  static Route ask(int mode, String end) throws Exception {
    return ask(mode, "Riverside Cafe", end);
  }

  static Route ask(int mode, String start, String end) throws Exception {
    nav = ProgramHost.settings().navigationController;
    toTheMap();
    // The left soft key opens the options menu, and '2' is the directions shortcut.
    ProgramHost.key(Platform.leftSoftKey);
    ProgramHost.key('2');
    if (nav.activeScreen instanceof DirectionsScreen) {
      // a trip list still answers the entry with its overview: back edits its request
      ProgramHost.key(Platform.clearKey);
    }
    final DirectionsWizard wizard = nav.getDirectionsWizard();
    assertTrue(nav.activeScreen == wizard);
    // At most 2 presses: the left key when the wanted mode is lower than the tab shown, the right
    // key when it is higher.
    for (int i = 0; i < 2 && !Integer.valueOf(mode).equals(ProgramHost.field(wizard, "travelMode")); i++) {
      ProgramHost.key(mode < (Integer) ProgramHost.field(wizard, "travelMode") ? -3 : -4);
    }
    assertEquals(mode, ProgramHost.field(wizard, "travelMode"));
    final ListContainer form = (ListContainer) ProgramHost.field(wizard, "selected");
    assertLaidOut(form);
    enter(wizard, "startButton", start);
    enter(wizard, "endButton", end);
    // the end's answer handled (on the event thread), its row keeps the focus
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return focused(form) == ProgramHost.field(wizard, "endButton");
      }
    }, 2000));
    // down to the submit row; select sends the request
    for (int i = 0; i < 4 && form.getSelected() != ProgramHost.field(wizard, "footerItem"); i++) {
      ProgramHost.key(-2);
    }
    // Kept so that the wait can tell a new route from the one shown before.
    final Route before = ProgramHost.settings().getSelectedRoute();
    ProgramHost.key(-5);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // Any of three ends: a new route, the endpoints screen for candidates, or the wizard
        // showing an error.
        return ProgramHost.settings().getSelectedRoute() != before || nav.activeScreen instanceof CellInfoScreen
            || nav.activeScreen == wizard && (Boolean) ProgramHost.field(wizard, "statusShown");
      }
    }, 10000));
    Thread.sleep(300);
    return ProgramHost.settings().getSelectedRoute();
  }
}

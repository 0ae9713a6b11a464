package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: splash, the terms, what's new once, then the map with tiles from the server replacement. */
public class StartTest {

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.acceptTerms = false;
    ProgramHost.start();
  }

  @Test
  public void startShowsTermsWhatsNewThenTheMapWithTiles() throws Exception {
    final NavigationController nav = ProgramHost.settings().navigationController;
    assertTrue(nav.activeScreen instanceof HelpScreen);
    ProgramHost.chooseTerms(true);
    assertTrue(nav.activeScreen instanceof WhatsNewScreen);
    ProgramHost.key(Platform.clearKey);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen == null && distinctColours(ProgramHost.paint()) > 3;
      }
    }, 10000));
  }

  /** A blank map is one or two colours; drawn tiles have grid, roads and places. */
  static int distinctColours(int[] pixels) {
    java.util.HashSet<Integer> colours = new java.util.HashSet<Integer>();
    for (int i = 0; i < pixels.length; i += 7) {
      colours.add(pixels[i]);
    }
    return colours.size();
  }
}

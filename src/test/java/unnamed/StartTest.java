package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: the terms, what's new, then the map with its tiles; the next start shows neither
 * (the terms accepted and what's new seen are kept).
 */
public class StartTest {

  @BeforeClass
  public static void startProgram() throws Exception {
    // Left false so the start stops on the terms screen, which the test then answers itself with
    // chooseTerms.
    ProgramHost.acceptTerms = false;
    ProgramHost.start();
  }

  @Test
  public void startShowsTermsWhatsNewThenTheMapAndNeitherAgain() throws Exception {
    final NavigationController nav = ProgramHost.settings().navigationController;
    assertTrue(nav.activeScreen instanceof HelpScreen);
    ProgramHost.chooseTerms(true);
    assertTrue(nav.activeScreen instanceof WhatsNewScreen);
    ProgramHost.key(Platform.clearKey);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // No active screen means the map shows. More than 3 sampled colours means tiles were
        // drawn, since a blank map has only one or two.
        return nav.activeScreen == null && distinctColours(ProgramHost.paint()) > 3;
      }
    }, 10000));
    // the next start shows neither: the search box it opens with
    ProgramHost.restart();
    assertTrue(ProgramHost.settings().navigationController.activeScreen instanceof PrefetchTask);
  }

  /** Strings asked again (forced) are the server's, not a block the loader held before. */
  @Test
  public void stringsAskedAgainAreTheServers() throws Exception {
    CellRecord loader = new CellRecord(ProgramHost.midlet(), Platform.getLocale());
    // A three-byte block held beforehand must not survive a forced load. More than 400 strings can
    // only have come from the server.
    loader.remoteBlock = new byte[] {1, 2, 3};
    String[] strings = loader.loadRemoteStrings(true);
    assertTrue(strings.length > 400);
  }

  /** A blank map is one or two colours; drawn tiles have grid, roads and places. */
  static int distinctColours(int[] pixels) {
    java.util.HashSet<Integer> colours = new java.util.HashSet<Integer>();
    // Only every 7th pixel is sampled, so a colour that appears only between samples is not
    // counted.
    for (int i = 0; i < pixels.length; i += 7) {
      colours.add(pixels[i]);
    }
    return colours.size();
  }
}

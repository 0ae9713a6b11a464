package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The help file's tags: a '!' entry drops the section after it on a platform with that tag (the
 * job tests run on one without it).
 */
public class HelpFileTest {

  /** Record stores, and the emulator's device (fonts, display, and the UI a Canvas asks for). */
  @BeforeClass
  public static void setUp() {
    PlatformTest.setUpRecordStores();
    TestHost.setUpDevice();
  }

  @Test
  public void taggedSectionIsDroppedOnATaggedPlatform() throws Exception {
    // Set before the help screen is built.
    CharUtil.setDefault(new CharUtil(0, 0, 1));
    byte[] help = Files.readAllBytes(new File("stubs/server/files/help12.dat").toPath());
    // The help file goes into the store before the screen is built and activated.
    Platform.getInstance().getFileStore().saveBlob(help, "help12.dat_" + Platform.getVersion());
    // The TOUCHSCREEN tag is what should drop the 'Z' section below, while untagged sections stay.
    HelpScreen screen = new HelpScreen(null, "TOUCHSCREEN", new SessionCore(false, null));
    screen.activate();
    Hashtable pages = (Hashtable) ProgramHost.field(screen, "idPageMap");
    assertTrue(pages.containsKey("S: summary page"));
    assertFalse(pages.containsKey("Z: special page, dropped with the TOUCHSCREEN tag"));
    assertTrue(pages.containsKey("L: my location page"));
  }
}

package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.google.googlenav.GoogleNav;

/** Exit from the options menu ends the MIDlet (through the ad service's end) with the store flushed. */
public class ExitTest {

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
  }

  @Test
  public void exitEndsTheMidletAndFlushesTheStore() throws Exception {
    final GoogleNav midlet = ProgramHost.midlet();
    // Taken before exit, so the store can still be checked once the MIDlet is torn down.
    final FileStore store = Platform.getInstance().getFileStore();
    ProgramHost.closeWhatsNew();
    HelpJobsTest.chooseOption(OptionMenu.exitOption);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        // The exit is done once the bridge no longer holds this MIDlet.
        return MIDletBridge.getCurrentMIDlet() != midlet;
      }
    }, 10000));
    assertTrue(((Boolean) ProgramHost.field(midlet, "destroyed")).booleanValue());
    assertNull(ProgramHost.field(midlet, "settings"));
    assertNull(AppState.getInstance());
    // the record store was closed, and the next start reads the stats saved at the end
    assertNull(ProgramHost.field(ProgramHost.field(store, "records"), "rs"));
    // A new store reads the record stores afresh, unlike the closed one.
    assertNotNull(new RecordFileStore().readRecord("Stats"));
  }
}

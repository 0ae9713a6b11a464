/*
 * Starts a fresh install with the terms not accepted and declines them. It waits up to 10000 for
 * the emulator's current MIDlet to stop being the one started, then reads the file store for a
 * LAST_VERSION record.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.google.googlenav.GoogleNav;

/** Declining the terms a fresh install shows ends the program and leaves the install fresh. */
public class TermsDeclinedTest {

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.acceptTerms = false;
    ProgramHost.start();
  }

  @Test
  public void declinedTermsExitAndAreAskedAgain() throws Exception {
    // Captured before declining, so the wait can tell when this MIDlet is no longer current.
    final GoogleNav midlet = ProgramHost.midlet();
    ProgramHost.chooseTerms(false);
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
      }
    }, 10000));
    // A null record means the declined start stored no version.
    assertNull(new RecordFileStore().readRecord("LAST_VERSION"));
  }
}

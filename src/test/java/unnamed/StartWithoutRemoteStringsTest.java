/*
 * Builds a fresh server directory and points ProgramHost at it before starting with the terms not
 * yet accepted. The directory holds every stub server file except those whose names start with
 * "strings_remote", plus the places and cells tables. The single test checks that settings are
 * ready and waits for the help screen with a canvas. It then reads the file store to confirm that
 * no remote-strings version was recorded for the locale.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A start whose remote strings the server can't give (404): the start goes on with the built-in
 * strings, and keeps nothing, so the next start asks again.
 */
public class StartWithoutRemoteStringsTest {

  @BeforeClass
  public static void startProgram() throws Exception {
    // A new temporary directory per run means no copy from an earlier run can sit in it.
    File server = Files.createTempDirectory("server").toFile();
    File files = new File(server, "files");
    files.mkdir();
    for (File file : new File("stubs/server/files").listFiles()) {
      // Leaving out every "strings_remote" file gives the server no remote strings to answer with.
      if (!file.getName().startsWith("strings_remote")) {
        Files.copy(file.toPath(), new File(files, file.getName()).toPath());
      }
    }
    // These two tables go in the server directory itself, beside "files", not inside it.
    for (String name : new String[] {"places.txt", "cells.txt"}) {
      Files.copy(new File("stubs/server", name).toPath(), new File(server, name).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    // Set before start, so the program serves from this directory and not the stub one.
    ProgramHost.files = files;
    ProgramHost.acceptTerms = false;
    ProgramHost.start();
  }

  @Test
  public void startGoesOnWithTheBuiltInStrings() throws Exception {
    // The null check comes first, so isReady is only called on existing settings.
    assertTrue(ProgramHost.settings() != null && ProgramHost.settings().isReady());
    assertTrue(ProgramHost.waitFor(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return ProgramHost.settings().navigationController.activeScreen instanceof HelpScreen
            && ProgramHost.canvas() != null;
      }
    }, 10000));
    // The key carries the locale, so this checks the record for the running locale only.
    assertNull(Platform.getInstance().getFileStore()
        .readRecord("RemoteStringsVersionPref_" + Platform.getLocale()));
  }
}

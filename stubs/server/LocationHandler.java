/*
 * Stands in for the location server at the JAD's LocationProviderAddress (unnamed.PresetSource), a
 * plain HTTP POST outside the envelope: the position of a cell from the cell table cells.txt.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.MessageBuffer;

/**
 * Request: an int length and {1 {1 area code, 2 cell id, 3, 4 network and country codes}, 2 the
 * time}. Reply: an int length and {1 {1 lat, 2 lng}, 2 the accuracy in metres}, or {2 -1} for a
 * cell the table does not hold.
 */
final class LocationHandler implements Handler {

  /** "cellId/lac" to {lat, lng, accuracy}. */
  private final Map<String, int[]> cells = new HashMap<String, int[]>();

  /** Reads the lines "cell|cell id|area code|lat|lng|accuracy" ('#' starts a comment). */
  LocationHandler(File table) {
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(new FileInputStream(table), "UTF-8"))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] f = line.split("\\|");
        if (f[0].equals("cell") && f.length >= 6) {
          cells.put(f[1] + "/" + f[2], new int[] {Integer.parseInt(f[3]), Integer.parseInt(f[4]),
              Integer.parseInt(f[5])});
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public byte[] answer(Request request) throws IOException {
    MessageBuffer cell = request.message().getMessage(1);
    int[] found = cells.get(cell.getInt(2) + "/" + cell.getInt(1));
    MessageBuffer out = new MessageBuffer(null);
    if (found == null) {
      out.setInt(2, -1);
    } else {
      MessageBuffer point = new MessageBuffer(null);
      point.setInt(1, found[0]);
      point.setInt(2, found[1]);
      out.setMessage(1, point);
      out.setInt(2, found[2]);
    }
    return MapServer.framed(out);
  }
}

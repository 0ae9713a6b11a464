/*
 * Stands in for the map server's log collector: reads the events of a log task (unnamed.Logger)
 * and prints them; nothing is read back.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Prints each event as: client, type, status, data.
 */
final class LogHandler implements Handler {
  public byte[] answer(Request request) throws IOException {
    DataInputStream in = request.input();
    while (in.available() > 0) {
      short type = in.readShort();
      String status = in.readUTF();
      String data = in.readUTF();
      System.out.println("log " + Long.toHexString(request.clientId) + " " + type + " " + status
          + " " + data);
    }
    return new byte[0];
  }
}

/*
 * Stands in for the map server's answer to request type 16 (CellRecord.sendNavRequest): the client
 * reports its mode as an int; nothing is read back.
 */
package server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last mode each client reported.
 */
final class ModeHandler implements Handler {
  final Map<Long, Integer> modes = new ConcurrentHashMap<Long, Integer>();

  public byte[] answer(Request request) throws IOException {
    modes.put(request.clientId, request.input().readInt());
    return new byte[0];
  }
}

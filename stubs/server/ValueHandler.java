/*
 * Stands in for the map server's key/value store, request type 45 (unnamed.CanvasPainter(key,
 * ValueEntry)): the client sets a value under a key.
 */
package server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.MessageBuffer;

/**
 * Request: field 1 {2 key, 3 value}. Keeps the value per client and key, and answers with the
 * pair as stored.
 */
final class ValueHandler implements Handler {
  final Map<String, String> values = new ConcurrentHashMap<String, String>();

  public byte[] answer(Request request) throws IOException {
    MessageBuffer in = request.message();
    MessageBuffer out = new MessageBuffer(null);
    for (int i = 0; i < in.getCount(1); i++) {
      MessageBuffer pair = in.getMessageAt(1, i);
      String key = pair.getString(2);
      values.put(request.clientId + "/" + key, pair.getString(3));
      MessageBuffer stored = new MessageBuffer(null);
      stored.setString(2, key);
      stored.setString(3, values.get(request.clientId + "/" + key));
      out.addMessage(1, stored);
    }
    return MapServer.framed(out);
  }
}

/*
 * Stands in for the map server's side of the program's HTTP exchange (see MapServer): one request
 * of an envelope, with what the envelope says of its client.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import unnamed.MessageBuffer;

/**
 * One request as a handler sees it.
 */
public final class Request {
  public final int type;
  /** What the request's writeTo wrote. */
  public final byte[] payload;
  public final long clientId;
  public final String platformId;
  public final String deviceName;
  public final String language;
  /** The parameters of the client's init envelope (e.g. gzip, cn, touchscreen). */
  public final Map<String, String> params;

  Request(int type, byte[] payload, long clientId, String platformId, String deviceName,
      String language, Map<String, String> params) {
    this.type = type;
    this.payload = payload;
    this.clientId = clientId;
    this.platformId = platformId;
    this.deviceName = deviceName;
    this.language = language;
    this.params = params;
  }

  /** The payload as a stream. */
  public DataInputStream input() {
    return new DataInputStream(new ByteArrayInputStream(payload));
  }

  /** The payload as a message, as most requests write it: an int length, then the message. */
  public MessageBuffer message() throws IOException {
    DataInputStream in = input();
    MessageBuffer message = new MessageBuffer(null);
    message.readFrom(in, in.readInt());
    return message;
  }
}

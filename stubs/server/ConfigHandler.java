/*
 * Stands in for the map server's answer to request type 43 (unnamed.Item(false), sent by
 * CellRecord when its options are not loaded): the request is an empty OUTGOING message.
 */
package server;

import java.io.IOException;

import unnamed.MessageBuffer;

/**
 * Answers with an INCOMING message; the server holds no options for clients, so it has no fields.
 */
final class ConfigHandler implements Handler {
  public byte[] answer(Request request) throws IOException {
    return MapServer.framed(new MessageBuffer(null));
  }
}

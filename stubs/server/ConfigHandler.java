/*
 * Stands in for the map server's answer to request type 43 (unnamed.Item(false), sent by
 * CellRecord when its options are not loaded): the request is an empty OUTGOING message; the
 * reply defines the route options.
 */
package server;

import java.io.IOException;

import unnamed.MessageBuffer;

/**
 * Answers with the route options the directions replies name by id (CellRecord.loadOptions):
 * 1 repeated {1 id, 2 label, 3 kind (0 a checkbox, 1 a choice of 4 repeated {6 label}),
 * 7 default}. One option: 1 "Less walking", a checkbox for transit (RouteHandler).
 */
final class ConfigHandler implements Handler {
  public byte[] answer(Request request) throws IOException {
    MessageBuffer options = new MessageBuffer(null);
    MessageBuffer lessWalking = new MessageBuffer(null);
    lessWalking.setInt(1, RouteHandler.LESS_WALKING);
    lessWalking.setString(2, "Less walking");
    lessWalking.setInt(3, 0);
    lessWalking.setInt(7, 0);
    options.addMessage(1, lessWalking);
    return MapServer.framed(options);
  }
}

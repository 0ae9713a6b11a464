/*
 * Stands in for the sign-in service, request type 49 (unnamed.SessionCore, answered to
 * unnamed.LoginPanel): a plain stand-in that always answers "not signed in".
 */
package server;

import java.io.IOException;

import unnamed.MessageBuffer;

/**
 * Reply: field 1 false (not signed in), and no account.
 */
final class SessionHandler implements Handler {

  public byte[] answer(Request request) throws IOException {
    MessageBuffer out = new MessageBuffer(null);
    out.setBoolean(1, false);
    return MapServer.framed(out);
  }
}

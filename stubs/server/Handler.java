/*
 * Stands in for the map server's side of the program's HTTP exchange (see MapServer): one answer
 * per request type.
 */
package server;

import java.io.IOException;

/**
 * Answers the requests of one type; MapServer keeps one per type (MapServer.register).
 */
public interface Handler {

  /**
   * Returns the reply payload for the request: the bytes the request's readFrom reads.
   */
  byte[] answer(Request request) throws IOException;
}

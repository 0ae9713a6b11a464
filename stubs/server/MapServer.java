/*
 * Stands in for the map server at the JAD's ServerAddress (http://127.0.0.1:8642/glm/mmap): a small
 * Java SE program that reads the envelope AppState posts and answers each request in it by type.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppState;
import unnamed.Logger;
import unnamed.MessageBuffer;

/**
 * The server replacement. Envelope (as unnamed.AppState writes it), request body: int version,
 * long clientId, UTF platform id, UTF device name, UTF language, short n and n (UTF name, UTF value)
 * parameters (only in the client's init envelope), short m and m requests, each a short type, an int
 * length and the bytes. Reply body: short m and m replies in order, each a short type, an int
 * length and the bytes.
 * <p>
 * Start: {@code mvn -B -q compile exec:java -Dexec.mainClass=server.MapServer} (optional first
 * argument: the port, 8642 by default). Files served by type 39 are in stubs/server/files.
 */
public final class MapServer {

  public static final int DEFAULT_PORT = 8642;

  private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
  private final Map<Long, Map<String, String>> clients =
      new ConcurrentHashMap<Long, Map<String, String>>();
  private HttpServer http;

  /** The location server at LocationProviderAddress (/glm/loc): plain POSTs, no envelope. */
  private final Handler location;

  /**
   * A server whose type-39 resources come from the folder files.
   */
  public MapServer(File files) {
    register(16, new ModeHandler());
    register(39, new ResourceHandler(files, MapData.of(new File(files.getParentFile(), "places.txt"))));
    register(12, new SearchHandler(new File(files.getParentFile(), "places.txt")));
    register(43, new ConfigHandler());
    register(45, new ValueHandler());
    register(Logger.LOG_TYPE, new LogHandler());
    register(30, new TileHandler(MapData.of(new File(files.getParentFile(), "places.txt")), false));
    register(31, new TileHandler(MapData.of(new File(files.getParentFile(), "places.txt")), true));
    register(26, new TrafficHandler(MapData.of(new File(files.getParentFile(), "places.txt"))));
    register(40, new PanoramaHandler(MapData.of(new File(files.getParentFile(), "places.txt"))));
    register(49, new SessionHandler());
    register(50, new PointInfoHandler(MapData.of(new File(files.getParentFile(), "places.txt"))));
    location = new LocationHandler(new File(files.getParentFile(), "cells.txt"));
    register(28, new RouteHandler(new File(files.getParentFile(), "places.txt")));
  }

  /** Sets the handler of a request type. */
  public void register(int type, Handler handler) {
    handlers.put(type, handler);
  }

  /**
   * Listens on 127.0.0.1:port (0: any free port) and returns the bound port.
   */
  public int start(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::exchange);
    http.createContext("/glm/loc", this::locate);
    http.start();
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private void exchange(HttpExchange ex) throws IOException {
    byte[] reply;
    int status = 200;
    try {
      reply = answer(readAll(ex.getRequestBody()));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      reply = String.valueOf(e).getBytes("UTF-8");
      status = 500;
    }
    ex.sendResponseHeaders(status, reply.length);
    OutputStream os = ex.getResponseBody();
    os.write(reply);
    os.close();
  }

  private void locate(HttpExchange ex) throws IOException {
    byte[] reply = location.answer(new Request(0, readAll(ex.getRequestBody()), 0, "", "", "",
        new HashMap<String, String>()));
    ex.sendResponseHeaders(200, reply.length);
    OutputStream os = ex.getResponseBody();
    os.write(reply);
    os.close();
  }

  /**
   * Answers one envelope.
   */
  byte[] answer(byte[] body) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    int version = in.readInt();
    if (version != AppState.VERSION) {
      throw new IOException("envelope version " + version);
    }
    long clientId = in.readLong();
    String platformId = in.readUTF();
    String deviceName = in.readUTF();
    String language = in.readUTF();
    int paramCount = in.readUnsignedShort();
    if (paramCount > 0) {
      Map<String, String> params = new HashMap<String, String>();
      for (int i = 0; i < paramCount; i++) {
        params.put(in.readUTF(), in.readUTF());
      }
      clients.put(clientId, params);
    }
    Map<String, String> params = clients.get(clientId);
    if (params == null) {
      params = new HashMap<String, String>();
    }
    int count = in.readUnsignedShort();
    List<Request> requests = new ArrayList<Request>();
    for (int i = 0; i < count; i++) {
      int type = in.readUnsignedShort();
      byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      requests.add(new Request(type, payload, clientId, platformId, deviceName, language, params));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(count);
    for (Request request : requests) {
      Handler handler = handlers.get(request.type);
      if (handler == null) {
        throw new IOException("no handler for request type " + request.type);
      }
      byte[] reply = handler.answer(request);
      out.writeShort(request.type);
      out.writeInt(reply.length);
      out.write(reply);
    }
    return bytes.toByteArray();
  }

  /**
   * A message as replies carry it: an int length, then the message.
   */
  public static byte[] framed(MessageBuffer message) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    message.writeTo(bytes);
    ByteArrayOutputStream framed = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(framed);
    out.writeInt(bytes.size());
    bytes.writeTo(out);
    return framed.toByteArray();
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    MapServer server = new MapServer(new File("stubs/server/files"));
    port = server.start(port);
    System.out.println("MapServer listening on http://127.0.0.1:" + port + "/glm/mmap");
  }
}

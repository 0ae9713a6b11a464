/*
 * Stands in for the map server's resource service, request type 39 (unnamed.CellRecord's resource
 * request): serves files of a folder (stubs/server/files) by resource id, and the details page of
 * each place of places.txt.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import unnamed.MessageBuffer;

/**
 * Request: field 4 the resource id, e.g. "en/strings_remote_3564353165.dat", "help12.dat" or a
 * URL. Reply: field 1 one entry of field 2 the id, 3 the HTTP-like status (200 or 404), 6 the
 * bytes and 7 the content type.
 */
final class ResourceHandler implements Handler {
  private final File root;
  private final MapData data;

  ResourceHandler(File root, MapData data) {
    this.root = root;
    this.data = data;
  }

  public byte[] answer(Request request) throws IOException {
    MessageBuffer in = request.message();
    String id = in.getString(4);
    byte[] page = placePage(id);
    File file = page == null ? find(id) : null;
    MessageBuffer entry = new MessageBuffer(null);
    entry.setString(2, id);
    if (page != null) {
      entry.setInt(3, 200);
      entry.setBytes(6, page);
      entry.setString(7, "text/html");
    } else if (file == null) {
      entry.setInt(3, 404);
    } else {
      entry.setInt(3, 200);
      entry.setBytes(6, Files.readAllBytes(file.toPath()));
      entry.setString(7, contentType(file.getName()));
    }
    MessageBuffer out = new MessageBuffer(null);
    out.addMessage(1, entry);
    return MapServer.framed(out);
  }

  /**
   * The details page of place N of places.txt (the link gmm://places/place/N.html a search result
   * carries), or null for any other id.
   */
  byte[] placePage(String id) throws IOException {
    int at = id.indexOf("/place/");
    if (at < 0 || !id.endsWith(".html")) {
      return null;
    }
    int number;
    try {
      number = Integer.parseInt(id.substring(at + 7, id.length() - 5));
    } catch (NumberFormatException e) {
      return null;
    }
    if (number < 0 || number >= data.places.size()) {
      return null;
    }
    MapData.Place p = data.places.get(number);
    String page = "<html><head><title>" + p.name + "</title></head><body>\n"
        + "<b>" + p.name + "</b><br/>\n" + p.category + "<br/>\n" + p.address + "<br/>\n"
        + "<a href=\"tel:" + p.phone.replace(" ", "") + "\">" + p.phone + "</a><br/>\n"
        + p.rating + " / 5, " + p.reviews + " reviews<br/>\n</body></html>\n";
    return page.getBytes("UTF-8");
  }

  /**
   * The file of an id: its path (a URL without scheme, host and query) under the folder, else its
   * last part in the folder itself (for files all locales share); null if neither exists.
   */
  File find(String id) {
    String path = id;
    int scheme = path.indexOf("://");
    if (scheme >= 0) {
      int slash = path.indexOf('/', scheme + 3);
      path = slash < 0 ? "" : path.substring(slash + 1);
    }
    int query = path.indexOf('?');
    if (query >= 0) {
      path = path.substring(0, query);
    }
    if (path.isEmpty() || path.contains("..")) {
      return null;
    }
    File file = new File(root, path);
    if (!file.isFile()) {
      file = new File(root, path.substring(path.lastIndexOf('/') + 1));
    }
    return file.isFile() ? file : null;
  }

  static String contentType(String name) {
    String lower = name.toLowerCase();
    if (lower.endsWith(".html") || lower.endsWith(".htm")) {
      return "text/html";
    } else if (lower.endsWith(".css")) {
      return "text/css";
    } else if (lower.endsWith(".png")) {
      return "image/png";
    } else if (lower.endsWith(".gif")) {
      return "image/gif";
    } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
      return "image/jpeg";
    }
    return "application/octet-stream";
  }
}

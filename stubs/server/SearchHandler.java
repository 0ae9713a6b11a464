/*
 * Stands in for the map server's search service, request type 12 (unnamed.CharUtil as a results
 * page): finds the places of places.txt that match the query near the asked point.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.MessageBuffer;

/**
 * Request (CharUtil's message): 1 query, 2 mode, 3 type, 4 index, 5 label, 6 source, 7 and 8
 * latitude and longitude in microdegrees, 9 offset, 10 page size. A query "what loc: where"
 * searches near the first place whose name or address matches where. Reply: the request's fields,
 * then 11 the page's results (SEARCH_RESULT messages), 12 the number of matches, 17 the name of
 * the point searched near. A place matches when each word of the query is in its name, category
 * or address; matches come nearest first.
 */
final class SearchHandler implements Handler {

  private final List<MapData.Place> places;

  SearchHandler(File data) {
    places = MapData.of(data).places;
  }

  public byte[] answer(Request request) throws IOException {
    MessageBuffer in = request.message();
    MessageBuffer out = new MessageBuffer(null);
    out.parse(in.toByteArray());
    String query = in.hasField(1) ? in.getString(1) : "";
    int lat = in.hasField(7) ? in.getInt(7) : 0;
    int lng = in.hasField(8) ? in.getInt(8) : 0;
    boolean near = in.hasField(7);
    int where = query.toLowerCase(Locale.ROOT).indexOf(" loc: ");
    if (where >= 0) {
      List<MapData.Place> at = matches(query.substring(where + 6), 0, 0, false);
      query = query.substring(0, where);
      if (!at.isEmpty()) {
        lat = at.get(0).point.latitude;
        lng = at.get(0).point.longitude;
        near = true;
        out.setString(17, at.get(0).name);
      }
    }
    List<MapData.Place> found = matches(query, lat, lng, near);
    int offset = in.hasField(9) ? in.getInt(9) : 0;
    int size = in.hasField(10) ? in.getInt(10) : 10;
    for (int i = offset; i < found.size() && i < offset + size; i++) {
      out.addMessage(11, result(found.get(i), places.indexOf(found.get(i))));
    }
    out.setInt(12, found.size());
    return MapServer.framed(out);
  }

  /** The places that match every word of query, nearest to lat,lng first when near. */
  List<MapData.Place> matches(String query, final int lat, final int lng, boolean near) {
    String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
    List<MapData.Place> found = new ArrayList<MapData.Place>();
    for (MapData.Place p : places) {
      String text = (p.name + " " + p.category + " " + p.address).toLowerCase(Locale.ROOT);
      boolean all = false;
      for (String w : words) {
        if (w.isEmpty()) {
          continue;
        }
        all = text.contains(w);
        if (!all) {
          break;
        }
      }
      if (all) {
        found.add(p);
      }
    }
    if (near) {
      Collections.sort(found, new Comparator<MapData.Place>() {
        public int compare(MapData.Place a, MapData.Place b) {
          return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
        }
      });
    }
    return found;
  }

  static double distance(MapData.Place p, int lat, int lng) {
    double dy = p.point.latitude - lat;
    double dx = (p.point.longitude - lng) * Math.cos(Math.toRadians(lat / 1e6));
    return dx * dx + dy * dy;
  }

  /**
   * A place as a SEARCH_RESULT message: 1 type 1 (a business listing) and 22 typed, 2 name, 3 a
   * point geometry, 4 the address and the category as labels, 11 phone, 18 the URL of its details
   * page (in-app, type 39 built by ResourceHandler from places.txt), 90 the category and the name,
   * 118 rating (x1000), review count and the ratings of 1 to 5 stars, 124 the id of its panorama
   * (PanoramaHandler's).
   */
  static MessageBuffer result(MapData.Place p, int number) {
    MessageBuffer r = new MessageBuffer(null);
    r.setInt(1, 1);
    r.setString(2, p.name);
    MessageBuffer point = new MessageBuffer(null);
    point.setInt(1, p.point.latitude);
    point.setInt(2, p.point.longitude);
    MessageBuffer geometry = new MessageBuffer(null);
    geometry.setInt(1, 1);
    geometry.setMessage(2, point);
    r.setMessage(3, geometry);
    r.addString(4, p.address);
    r.addString(4, p.category);
    r.setString(11, p.phone);
    MessageBuffer page = new MessageBuffer(null);
    page.setString(19, "gmm://places/place/" + number + ".html");
    r.addMessage(18, page);
    r.setBoolean(22, true);
    MessageBuffer details = new MessageBuffer(null);
    details.addString(91, p.category);
    MessageBuffer names = new MessageBuffer(null);
    names.setString(2, p.name);
    names.setString(7, p.category);
    details.setMessage(94, names);
    r.setMessage(90, details);
    MessageBuffer stats = new MessageBuffer(null);
    stats.setInt(1, (int) Math.round(p.rating * 1000));
    stats.setInt(4, p.reviews);
    for (int i = 0; i < p.stars.length; i++) {
      stats.addInt(5, p.stars[i]);
    }
    r.setMessage(118, stats);
    r.setString(124, PanoramaHandler.id(number));
    return r;
  }
}

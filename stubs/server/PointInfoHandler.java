/*
 * Stands in for the map server's point information, request type 50 (unnamed.DateTimeForm): what
 * places.txt holds near a point of the map.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Bytes;
import unnamed.MessageBuffer;

/**
 * Request: 1 the point (type 5, 14 {1 lat, 2 lng}), 3 {1 the point, 2 the view's width, 3 its
 * height, 4 its zoom level}, 4 false. Reply: 1 0, then 2 a place each {1 {1 its index}, 2 its
 * name, 2 its address}, nearest first, of the places within half the view's width of the point.
 */
final class PointInfoHandler implements Handler {

  /** At most this many places are told. */
  static final int MAX_PLACES = 5;

  private final List<MapData.Place> places;

  PointInfoHandler(MapData data) {
    this.places = data.places;
  }

  public byte[] answer(Request request) throws IOException {
    MessageBuffer query = request.message().getMessage(3);
    MessageBuffer at = query.getMessage(1);
    Bytes point = new Bytes(at.getInt(1), at.getInt(2));
    int zoom = query.hasField(4) ? query.getInt(4) : 15;
    // pixels of the world at the zoom (256 * 2^(zoom-1)) per 360 degrees; radius: half the view
    double microdegreesPerPixel = 360e6 / (256.0 * (1L << Math.max(0, zoom - 1)));
    double radius = Math.max(query.getInt(2), 1) / 2.0 * microdegreesPerPixel;
    List<Integer> near = new ArrayList<Integer>();
    for (int i = 0; i < places.size(); i++) {
      if (distance(places.get(i).point, point) <= radius) {
        near.add(i);
      }
    }
    near.sort((a, b) -> Double.compare(distance(places.get(a).point, point),
        distance(places.get(b).point, point)));
    MessageBuffer out = new MessageBuffer(null);
    out.setInt(1, 0);
    for (int i = 0; i < near.size() && i < MAX_PLACES; i++) {
      MapData.Place place = places.get(near.get(i));
      MessageBuffer entry = new MessageBuffer(null);
      MessageBuffer id = new MessageBuffer(null);
      id.setInt(1, near.get(i));
      entry.setMessage(1, id);
      entry.addString(2, place.name);
      entry.addString(2, place.address);
      out.addMessage(2, entry);
    }
    return MapServer.framed(out);
  }

  /** Distance in microdegrees, longitude shrunk by the latitude's cosine. */
  private static double distance(Bytes a, Bytes b) {
    double dLat = a.latitude - b.latitude;
    double dLng = (a.longitude - b.longitude) * Math.cos(Math.toRadians(b.latitude / 1e6));
    return Math.sqrt(dLat * dLat + dLng * dLng);
  }
}

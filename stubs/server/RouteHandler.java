/*
 * Stands in for the map server's directions service, request type 28 (unnamed.Route: Directions for
 * driving, ToggleLink for walking, ContentEntry for transit): resolves the two endpoints and
 * computes a route between them.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.Bytes;
import unnamed.MessageBuffer;

/**
 * Request (Route.toRequestProto): 1 travel mode (0 drive, 1 transit, 2 walk), 2 the two endpoints
 * (1 name, 2 point {1 type, 2 or 14 lat/lng, 13 x/y/level}, 3 address), 5 the most trips; transit
 * adds 3 the time {1 s}, 4 the time mode (0 leave after, 1 arrive before), 10 the options chosen
 * {1 id, 2 value}; a request of more trips adds 7 its type 6, 12 the direction (-1 the trips
 * leaving before, 1 after) and 13 the mark of the trip they are asked before or after.
 * <p>
 * An endpoint with a point is taken as it is; one given as text is matched against the places of
 * places.txt (SearchHandler's matching): none found gives endpoint mode 3 and status 3, one (or
 * one named exactly so) gives mode 0 (1 with the other candidates as alternates), several give
 * mode 2 with the candidates and status 3, and no trip.
 * <p>
 * Reply: 1 status, 2 mode, 3 and 4 the time asked (transit), 5 the two endpoints {6 mode,
 * 7 points}, 6 and 7 the marks of the first and the last trip (transit: its bus's departure
 * {1 s}), 8 the trips {9 trip}, 11 a label, 12 the agency (transit), 13 unit type (1 miles),
 * 14 the options the route takes {1 id, 2 value} (transit: LESS_WALKING, defined by ConfigHandler),
 * 16 the notice of the stop the rides board at, where places.txt has one {1 text, 2 heading,
 * 3 link}.
 * A trip: 1 metres, 2 seconds, 3 delay (driving), 4 and 5 its summary lines {6 text} (transit),
 * 7 its polyline {8 start point, 9 int16 lat/lng delta pairs in microdegrees}, 10 its legs: 1 type
 * (1 a start or a ride, 2 a turn or a walk), 2 title, 3 metres, 4 seconds, 5 point index, 6 name,
 * 7 the stop a ride ends at, 8 and 9 a ride's departure and arrival {1 s}, 10 its agency (12),
 * 11 a description, 13 the line's short name, 14 shown, 16 the id of the panorama nearest to its
 * point (PanoramaHandler's), 17 a ride's notices (indexes of 16).
 * <p>
 * Driving and walking go along the two sides of the box between the endpoints (first north or
 * south, then east or west) at 50 and 5 km/h over great-circle distances. Transit walks a quarter
 * of the way (an eighth with less walking), rides a bus at 30 km/h to three quarters of the way
 * (seven eighths) and walks on; buses leave every 15 minutes on the quarter hour, and the trips
 * are the first ones after the time asked, or the last ones before it.
 */
final class RouteHandler implements Handler {

  private static final double[] SPEED = {50 / 3.6, 30 / 3.6, 5 / 3.6};
  private static final int HEADWAY = 900;
  /** The id of the transit option "Less walking" (a checkbox, 1 on). */
  static final int LESS_WALKING = 1;

  private final SearchHandler places;
  private final MapData map;
  private final PanoramaHandler panoramas;

  RouteHandler(File data) {
    places = new SearchHandler(data);
    map = MapData.of(data);
    panoramas = new PanoramaHandler(map);
  }

  /** An endpoint as resolved: its mode and its candidates (the first is the one taken). */
  private static final class End {
    int mode;
    final List<MessageBuffer> points = new ArrayList<MessageBuffer>();
    Bytes point;
    String name;
  }

  public byte[] answer(Request request) throws IOException {
    MessageBuffer in = request.message();
    int mode = in.hasField(1) ? in.getInt(1) : 0;
    MessageBuffer out = new MessageBuffer(null);
    out.addInt(2, mode);
    out.setInt(13, 1);
    End from = resolve(in.getCount(2) > 0 ? in.getMessageAt(2, 0) : new MessageBuffer(null));
    End to = resolve(in.getCount(2) > 1 ? in.getMessageAt(2, 1) : new MessageBuffer(null));
    out.addMessage(5, endpoint(from));
    out.addMessage(5, endpoint(to));
    if (from.point == null || to.point == null) {
      out.setInt(1, 3);
      return MapServer.framed(out);
    }
    out.setInt(1, 0);
    if (mode == 1) {
      long time = in.hasField(3) ? in.getMessage(3).getLong(1) : System.currentTimeMillis() / 1000;
      int timeMode = in.hasField(4) ? in.getInt(4) : 0;
      if (in.hasField(7) && in.getInt(7) == 6) {
        // more trips: those leaving before the first one shown (12: -1) or after the last
        time = in.hasField(13) ? in.getMessage(13).getLong(1) : time;
        timeMode = in.getInt(12) < 0 ? 2 : 3;
      }
      MessageBuffer asked = new MessageBuffer(null);
      asked.setLong(1, time);
      asked.setInt(2, 0);
      out.setMessage(3, asked);
      out.setInt(4, timeMode);
      int trips = in.hasField(5) ? in.getInt(5) : 3;
      int lessWalking = 0;
      for (int i = 0; i < in.getCount(10); i++) {
        if (in.getMessageAt(10, i).getInt(1) == LESS_WALKING) {
          lessWalking = in.getMessageAt(10, i).getInt(2);
        }
      }
      MessageBuffer option = new MessageBuffer(null);
      option.setInt(1, LESS_WALKING);
      option.setInt(2, lessWalking);
      out.addMessage(14, option);
      List<MessageBuffer> found = transit(from, to, time, timeMode, trips, lessWalking != 0);
      String[] notice = map.notices.get(found.get(0).getMessageAt(10, 1).getString(6));
      if (notice != null) {
        MessageBuffer text = new MessageBuffer(null);
        text.setString(1, notice[2]);
        text.setString(2, notice[3]);
        text.setString(3, notice[4]);
        out.addMessage(16, text);
      }
      for (MessageBuffer trip : found) {
        if (notice != null) {
          trip.getMessageAt(10, 1).addInt(17, 0);
        }
        out.addMessage(8, wrap(trip));
      }
      // the marks of the first and the last trip: their bus's departure
      out.setMessage(6, found.get(0).getMessageAt(10, 1).getMessage(8));
      out.setMessage(7, found.get(found.size() - 1).getMessageAt(10, 1).getMessage(8));
      MessageBuffer agency = new MessageBuffer(null);
      agency.setString(1, "Tulsa Transit");
      agency.setString(2, "http://127.0.0.1/transit");
      agency.setString(3, "+1 918 555 0199");
      out.addMessage(12, agency);
    } else {
      out.addMessage(8, wrap(street(from, to, mode)));
      out.setString(11, mode == 2 ? "Walking directions" : "Driving directions");
    }
    return MapServer.framed(out);
  }

  private static MessageBuffer wrap(MessageBuffer trip) {
    MessageBuffer entry = new MessageBuffer(null);
    entry.addMessage(9, trip);
    return entry;
  }

  /** Resolves one endpoint of the request. */
  End resolve(MessageBuffer location) {
    End end = new End();
    String text = location.hasField(1) ? location.getString(1) : "";
    if (location.hasField(2)) {
      end.point = point(location.getMessage(2));
      end.name = text;
      end.points.add(location(text, location.hasField(3) ? location.getString(3) : "", end.point));
      return end;
    }
    List<MapData.Place> found = text.trim().isEmpty()
        ? new ArrayList<MapData.Place>() : places.matches(text, 0, 0, false);
    MapData.Place exact = null;
    for (MapData.Place p : found) {
      if (p.name.equalsIgnoreCase(text.trim())) {
        exact = p;
      }
    }
    if (found.isEmpty()) {
      end.mode = 3;
      end.points.add(location(text, "", null));
      return end;
    }
    MapData.Place taken = null;
    if (found.size() > 1 && exact == null) {
      end.mode = 2;
    } else {
      taken = exact != null ? exact : found.get(0);
      end.mode = found.size() > 1 ? 1 : 0;
      end.point = taken.point;
      end.name = taken.name;
      end.points.add(location(taken.name, taken.address, end.point));
    }
    for (MapData.Place p : found) {
      if (p != taken) {
        end.points.add(location(p.name, p.address, p.point));
      }
    }
    return end;
  }

  private static MessageBuffer endpoint(End end) {
    MessageBuffer m = new MessageBuffer(null);
    m.setInt(6, end.mode);
    for (MessageBuffer p : end.points) {
      m.addMessage(7, p);
    }
    return m;
  }

  /** A LOCATION message: 1 name, 2 point (type 1, 2 lat/lng), 3 address. */
  private static MessageBuffer location(String name, String address, Bytes point) {
    MessageBuffer m = new MessageBuffer(null);
    m.setString(1, name);
    if (point != null) {
      MessageBuffer pos = new MessageBuffer(null);
      pos.setInt(1, 1);
      pos.setMessage(2, pair(point));
      m.setMessage(2, pos);
    }
    if (!address.isEmpty()) {
      m.setString(3, address);
    }
    return m;
  }

  private static MessageBuffer pair(Bytes point) {
    MessageBuffer m = new MessageBuffer(null);
    m.setInt(1, point.latitude);
    m.setInt(2, point.longitude);
    return m;
  }

  /** A point message as the client writes it: type 1 or 5 a lat/lng pair, 4 x/y at a level. */
  static Bytes point(MessageBuffer pos) {
    int type = pos.hasField(1) ? pos.getInt(1) : 1;
    if (type == 4) {
      MessageBuffer t = pos.getMessage(13);
      return Bytes.create(t.getInt(1), t.getInt(2), t.getInt(3));
    }
    MessageBuffer p = pos.getMessage(type == 5 ? 14 : 2);
    return new Bytes(p.getInt(1), p.getInt(2));
  }

  /** Metres between two points on a sphere of the earth's mean radius. */
  static double distance(Bytes a, Bytes b) {
    double la1 = Math.toRadians(a.latitude / 1e6);
    double la2 = Math.toRadians(b.latitude / 1e6);
    double dla = la2 - la1;
    double dlo = Math.toRadians((b.longitude - a.longitude) / 1e6);
    double h = Math.sin(dla / 2) * Math.sin(dla / 2)
        + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
    return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  /** The points of a trip and the index of each leg's first point. */
  private static final class Line {
    final List<Bytes> points = new ArrayList<Bytes>();

    /** Adds the way to p (in steps that fit an int16 delta) and returns the index of p. */
    int to(Bytes p) {
      if (points.isEmpty()) {
        points.add(p);
        return 0;
      }
      Bytes last = points.get(points.size() - 1);
      int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(p.latitude - last.latitude),
          Math.abs(p.longitude - last.longitude)) / 30000.0));
      for (int i = 1; i <= n; i++) {
        points.add(new Bytes(last.latitude + (int) ((long) (p.latitude - last.latitude) * i / n),
            last.longitude + (int) ((long) (p.longitude - last.longitude) * i / n)));
      }
      return points.size() - 1;
    }

    MessageBuffer polyline() throws IOException {
      MessageBuffer chunk = new MessageBuffer(null);
      MessageBuffer start = new MessageBuffer(null);
      start.setInt(1, 1);
      start.setMessage(2, pair(points.get(0)));
      chunk.setMessage(8, start);
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      for (int i = 1; i < points.size(); i++) {
        out.writeShort(points.get(i).latitude - points.get(i - 1).latitude);
        out.writeShort(points.get(i).longitude - points.get(i - 1).longitude);
      }
      chunk.setBytes(9, bytes.toByteArray());
      return chunk;
    }
  }

  private MessageBuffer leg(int type, String title, double metres, double seconds, int point,
      Bytes at, String name) {
    MessageBuffer leg = new MessageBuffer(null);
    leg.setInt(1, type);
    leg.setString(2, title);
    leg.setInt(3, (int) Math.round(metres));
    leg.setInt(4, (int) Math.round(seconds));
    leg.setInt(5, point);
    leg.setString(6, name);
    leg.setBoolean(14, true);
    leg.setString(16, panoramas.idNear(at));
    return leg;
  }

  /** Driving or walking: along one side of the box, then the other. */
  MessageBuffer street(End from, End to, int mode) throws IOException {
    Bytes corner = new Bytes(to.point.latitude, from.point.longitude);
    double first = distance(from.point, corner);
    double second = distance(corner, to.point);
    double speed = SPEED[mode];
    Line line = new Line();
    int start = line.to(from.point);
    int turn = line.to(corner);
    line.to(to.point);
    String heading = to.point.latitude >= from.point.latitude ? "north" : "south";
    boolean east = to.point.longitude >= from.point.longitude;
    boolean right = heading.equals("north") == east;
    MessageBuffer trip = new MessageBuffer(null);
    trip.setInt(1, (int) Math.round(first + second));
    trip.setInt(2, (int) Math.round((first + second) / speed));
    if (mode == 0) {
      trip.setInt(3, 0);
    }
    trip.addMessage(7, line.polyline());
    trip.addMessage(10, leg(1, "Head " + heading, first, first / speed, start, from.point,
        nameOf(from)));
    trip.addMessage(10, leg(2, "Turn " + (right ? "right" : "left") + " to head "
        + (east ? "east" : "west"), second, second / speed, turn, corner, nameOf(to)));
    return trip;
  }

  private static String nameOf(End end) {
    return end.name == null || end.name.isEmpty() ? "" : end.name;
  }

  /** The trips by bus between the endpoints. */
  List<MessageBuffer> transit(End from, End to, long time, int timeMode, int count,
      boolean lessWalking) throws IOException {
    Bytes board = between(from.point, to.point, lessWalking ? 1 : 2);
    Bytes alight = between(from.point, to.point, lessWalking ? 7 : 6);
    double walk1 = distance(from.point, board);
    double ride = distance(board, alight);
    double walk2 = distance(alight, to.point);
    long walk1s = Math.round(walk1 / SPEED[2]);
    long rides = Math.round(ride / SPEED[1]);
    long walk2s = Math.round(walk2 / SPEED[2]);
    String boardName = nearest(board) + " stop";
    String alightName = nearest(alight) + " stop";
    List<MessageBuffer> trips = new ArrayList<MessageBuffer>();
    long first;
    if (timeMode == 1) {
      long latest = time - walk2s - rides;
      first = Math.floorDiv(latest, HEADWAY) * HEADWAY - (count - 1) * HEADWAY;
    } else if (timeMode == 2) {
      first = Math.floorDiv(time - 1, HEADWAY) * HEADWAY - (count - 1) * HEADWAY;
    } else if (timeMode == 3) {
      first = Math.floorDiv(time, HEADWAY) * HEADWAY + HEADWAY;
    } else {
      first = ceilDiv(time + walk1s, HEADWAY) * HEADWAY;
    }
    for (int k = 0; k < count; k++) {
      long departs = first + k * HEADWAY;
      long arrives = departs + rides;
      Line line = new Line();
      int start = line.to(from.point);
      int at = line.to(board);
      int off = line.to(alight);
      line.to(to.point);
      MessageBuffer trip = new MessageBuffer(null);
      trip.setInt(1, (int) Math.round(walk1 + ride + walk2));
      trip.setInt(2, (int) (walk1s + rides + walk2s));
      trip.setMessage(4, text(clock(departs) + "-" + clock(arrives)));
      trip.setMessage(5, text("Bus 1"));
      trip.addMessage(7, line.polyline());
      trip.addMessage(10, leg(2, "Walk to " + boardName, walk1, walk1s, start, from.point,
          boardName));
      MessageBuffer bus = leg(1, "Bus 1 towards " + nameOf(to), ride, rides, at, board, boardName);
      bus.setString(7, alightName);
      bus.setInt(10, 0);
      bus.setString(11, "every 15 min");
      bus.setString(13, "1");
      bus.setMessage(8, stamp(departs));
      bus.setMessage(9, stamp(arrives));
      trip.addMessage(10, bus);
      trip.addMessage(10, leg(2, "Walk to " + nameOf(to), walk2, walk2s, off, alight, alightName));
      trips.add(trip);
    }
    return trips;
  }

  private static long ceilDiv(long a, long b) {
    return -Math.floorDiv(-a, b);
  }

  private static MessageBuffer text(String s) {
    MessageBuffer m = new MessageBuffer(null);
    m.setString(6, s);
    return m;
  }

  private static MessageBuffer stamp(long seconds) {
    MessageBuffer m = new MessageBuffer(null);
    m.setLong(1, seconds);
    m.setInt(2, 0);
    return m;
  }

  private static String clock(long seconds) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ROOT);
    c.setTimeInMillis(seconds * 1000);
    return String.format(Locale.ROOT, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
  }

  /** The point eighths/8 of the way from a to b. */
  private static Bytes between(Bytes a, Bytes b, int eighths) {
    return new Bytes(a.latitude + (b.latitude - a.latitude) * eighths / 8,
        a.longitude + (b.longitude - a.longitude) * eighths / 8);
  }

  /** The name of the place nearest to p, which names a stop there. */
  private String nearest(Bytes p) {
    MapData.Place best = null;
    for (MapData.Place place : map.places) {
      if (best == null || distance(place.point, p) < distance(best.point, p)) {
        best = place;
      }
    }
    return best == null ? "Main Street" : best.name;
  }
}

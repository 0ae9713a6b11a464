/*
 * Stands in for the map server's traffic service, request type 26 (unnamed.EntryCollection): the
 * speeds on the roads of places.txt inside each asked key.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.TileKey;

/**
 * Request: a short count and the keys. Reply: a short count and, for each key, the key, an int
 * length and its traffic page: a short count of roads, and for each road inside the key a short
 * count of samples, each short x and short y (in 1/256 of the tile's side), short direction
 * (degrees) and byte speed (km/h). A road's speed is its free-flow speed, cut at the rush hours
 * (7-9 and 16-18 local time) by a part that varies along the road.
 */
final class TrafficHandler implements Handler {

  /** Pixels between samples along a road. */
  private static final int STEP = 16;

  private final MapData data;

  TrafficHandler(MapData data) {
    this.data = data;
  }

  public byte[] answer(Request request) throws IOException {
    TileKey[] keys = MapData.readKeys(request.input());
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(keys.length);
    for (TileKey key : keys) {
      byte[] page = page(key, hour);
      key.writeTo(out);
      out.writeInt(page.length);
      out.write(page);
    }
    return bytes.toByteArray();
  }

  byte[] page(TileKey key, int hour) throws IOException {
    int size = MapData.TILE_SIZE;
    boolean rush = (hour >= 7 && hour < 9) || (hour >= 16 && hour < 18);
    List<List<int[]>> samples = new ArrayList<List<int[]>>();
    for (MapData.Road road : data.roads) {
      List<int[]> inside = new ArrayList<int[]>();
      for (int i = 0; i + 1 < road.points.length; i++) {
        int x0 = MapData.tileX(road.points[i], key);
        int y0 = MapData.tileY(road.points[i], key);
        int x1 = MapData.tileX(road.points[i + 1], key);
        int y1 = MapData.tileY(road.points[i + 1], key);
        double length = Math.hypot(x1 - x0, y1 - y0);
        int azimuth = (int) Math.round(Math.toDegrees(Math.atan2(x1 - x0, -(y1 - y0))));
        if (azimuth < 0) {
          azimuth += 360;
        }
        for (double d = 0; d < length; d += STEP) {
          double x = x0 + (x1 - x0) * d / length;
          double y = y0 + (y1 - y0) * d / length;
          if (x >= 0 && x < size && y >= 0 && y < size) {
            int speed = road.speed;
            if (rush) {
              // congestion differs along the road: a part from 0 to 3/4 of the free speed
              int part = (int) (Math.abs(Math.sin((x + key.getX() * size) / 40.0
                  + (y + key.getY() * size) / 40.0)) * 75);
              speed = speed * (100 - part) / 100;
            }
            inside.add(new int[] {(int) (x * 256 / size), (int) (y * 256 / size), azimuth,
                Math.min(speed, 127)});
          }
        }
      }
      if (!inside.isEmpty()) {
        samples.add(inside);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(samples.size());
    for (List<int[]> road : samples) {
      out.writeShort(road.size());
      for (int[] s : road) {
        out.writeShort(s[0]);
        out.writeShort(s[1]);
        out.writeShort(s[2]);
        out.writeByte(s[3]);
      }
    }
    return bytes.toByteArray();
  }
}

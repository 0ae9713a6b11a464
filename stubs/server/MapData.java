/*
 * Stands in for the map server's map data: the places and roads of places.txt, which the tile and
 * traffic answers draw from.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Bytes;
import unnamed.Element;
import unnamed.TileKey;

/**
 * The places and roads of the data file (lines "place|name|category|lat|lng|..." and
 * "road|name|class|speed|lat,lng;lat,lng;..."), the notices of its transit stops
 * ("notice|stop|text|heading|link"), and the projection of their points to the pixels of a tile.
 */
final class MapData {

  /** Side of a tile in pixels, as unnamed.AppState asks them. */
  static final int TILE_SIZE = 128;

  static final class Place {
    String name;
    String category;
    Bytes point;
    /** Address, phone, rating (0-5) and number of reviews; empty or 0 when the line has none. */
    String address = "";
    String phone = "";
    double rating;
    int reviews;
    /** The number of ratings of 1 to 5 stars; none when the line has none. */
    int[] stars = new int[0];
  }

  static final class Road {
    String name;
    /** 1 highway, 2 main road, 3 street. */
    int roadClass;
    /** Free-flow speed, km/h. */
    int speed;
    Bytes[] points;
  }

  final List<Place> places = new ArrayList<Place>();
  final List<Road> roads = new ArrayList<Road>();
  /** The fields of each notice line, by the name of its stop. */
  final Map<String, String[]> notices = new HashMap<String, String[]>();

  private static final Map<File, MapData> LOADED = new HashMap<File, MapData>();

  /**
   * The data of a file, read once.
   */
  static synchronized MapData of(File file) {
    MapData data = LOADED.get(file);
    if (data == null) {
      try {
        data = new MapData(file);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      LOADED.put(file, data);
    }
    return data;
  }

  private MapData(File file) throws IOException {
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] f = line.split("\\|");
        if (f[0].equals("place") && f.length >= 5) {
          Place p = new Place();
          p.name = f[1];
          p.category = f[2];
          p.point = new Bytes(Integer.parseInt(f[3]), Integer.parseInt(f[4]));
          if (f.length >= 9) {
            p.address = f[5];
            p.phone = f[6];
            p.rating = Double.parseDouble(f[7]);
            p.reviews = Integer.parseInt(f[8]);
          }
          if (f.length >= 10) {
            String[] counts = f[9].split(",");
            p.stars = new int[counts.length];
            for (int i = 0; i < counts.length; i++) {
              p.stars[i] = Integer.parseInt(counts[i].trim());
            }
          }
          places.add(p);
        } else if (f[0].equals("road") && f.length >= 5) {
          Road r = new Road();
          r.name = f[1];
          r.roadClass = Integer.parseInt(f[2]);
          r.speed = Integer.parseInt(f[3]);
          String[] pts = f[4].split(";");
          r.points = new Bytes[pts.length];
          for (int i = 0; i < pts.length; i++) {
            String[] ll = pts[i].split(",");
            r.points[i] = new Bytes(Integer.parseInt(ll[0].trim()), Integer.parseInt(ll[1].trim()));
          }
          roads.add(r);
        } else if (f[0].equals("notice") && f.length >= 5) {
          notices.put(f[1], f);
        }
      }
    }
  }

  /** The x of a point in the tile's pixels (may lie outside 0..TILE_SIZE). */
  static int tileX(Bytes p, TileKey key) {
    return p.toPixelX(Element.forLevel(key.level)) - key.getX() * TILE_SIZE;
  }

  static int tileY(Bytes p, TileKey key) {
    return p.toPixelY(Element.forLevel(key.level)) - key.getY() * TILE_SIZE;
  }

  /** The keys of a tile request: a short count and the keys. */
  static TileKey[] readKeys(java.io.DataInputStream in) throws IOException {
    TileKey[] keys = new TileKey[in.readUnsignedShort()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = TileKey.readFrom(in);
    }
    return keys;
  }
}

/*
 * Stands in for the map server's panorama service, request type 40 (unnamed.SharedObject): one
 * panorama a place of places.txt, drawn here, and its tiles.
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import unnamed.Bytes;
import unnamed.MessageBuffer;

/**
 * Request: 1 a panorama id or 2 a point (8 bytes: latitude, longitude in microdegrees); 33 {36
 * the stage, 37 the tiles {39 column, 40 row}, all of the stage when none}. Reply: 2 the id of the
 * panorama (the place nearest to the point), 4 and 5 the ids of the next and previous places of
 * the file, 17 {19 the stage, 22 the tiles {23 column, 24 row, 25 PNG}} when 33 was asked. No
 * panorama: an empty reply.
 */
final class PanoramaHandler implements Handler {

  /** Stage 0 of a panorama, as unnamed.MapLayer reads it; each stage doubles both. */
  static final int WIDTH = 256;
  static final int HEIGHT = 64;
  static final int TILE = 64;
  static final int MAX_STAGE = 2;

  private final List<MapData.Place> places;

  PanoramaHandler(MapData data) {
    this.places = data.places;
  }

  public byte[] answer(Request request) throws IOException {
    MessageBuffer in = request.message();
    int index = -1;
    if (in.hasField(1)) {
      String id = in.getString(1);
      for (int i = 0; i < places.size() && index < 0; i++) {
        if (id(i).equals(id)) {
          index = i;
        }
      }
    } else if (in.hasField(2)) {
      byte[] b = in.getBytes(2);
      index = nearest(new Bytes(readInt(b, 0), readInt(b, 4)));
    }
    MessageBuffer out = new MessageBuffer(null);
    if (index < 0) {
      return MapServer.framed(out);
    }
    out.setString(2, id(index));
    if (index + 1 < places.size()) {
      out.setString(4, id(index + 1));
    }
    if (index > 0) {
      out.setString(5, id(index - 1));
    }
    if (in.hasField(33)) {
      MessageBuffer options = in.getMessage(33);
      int stage = Math.max(0, Math.min(MAX_STAGE, options.getInt(36)));
      BufferedImage image = draw(places.get(index), stage);
      MessageBuffer tiles = new MessageBuffer(null);
      tiles.setInt(19, stage);
      if (options.getCount(37) == 0) {
        for (int row = 0; row < image.getHeight() / TILE; row++) {
          for (int column = 0; column < image.getWidth() / TILE; column++) {
            tiles.addMessage(22, tile(image, column, row));
          }
        }
      } else {
        for (int i = 0; i < options.getCount(37); i++) {
          MessageBuffer asked = options.getMessageAt(37, i);
          int column = asked.getInt(39);
          int row = asked.getInt(40);
          if ((column + 1) * TILE <= image.getWidth() && (row + 1) * TILE <= image.getHeight()) {
            tiles.addMessage(22, tile(image, column, row));
          }
        }
      }
      out.setMessage(17, tiles);
    }
    return MapServer.framed(out);
  }

  static String id(int index) {
    return "pano" + index;
  }

  /** The id of the panorama nearest to the point: a route step's (RouteHandler). */
  String idNear(Bytes point) {
    return id(nearest(point));
  }

  private int nearest(Bytes point) {
    int best = -1;
    long bestDistance = Long.MAX_VALUE;
    for (int i = 0; i < places.size(); i++) {
      Bytes p = places.get(i).point;
      long dLat = p.latitude - point.latitude;
      long dLng = p.longitude - point.longitude;
      long distance = dLat * dLat + dLng * dLng;
      if (distance < bestDistance) {
        bestDistance = distance;
        best = i;
      }
    }
    return best;
  }

  private static int readInt(byte[] b, int offset) {
    return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8
        | b[offset + 3] & 0xff;
  }

  /**
   * The panorama of a place at a stage: sky and ground all around, the compass points (north in
   * the middle column) and the place's name facing north.
   */
  static BufferedImage draw(MapData.Place place, int stage) {
    int width = WIDTH << stage;
    int height = HEIGHT << stage;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setPaint(new GradientPaint(0, 0, new Color(0x4a90d9), 0, height / 2, new Color(0xcfe6fa)));
    g.fillRect(0, 0, width, height / 2);
    g.setColor(new Color(0x7a9a5a));
    g.fillRect(0, height / 2, width, height - height / 2);
    g.setColor(new Color(0x8a8a8a));
    for (int i = 0; i < 8; i++) {
      int h = height / 6 + (place.name.hashCode() >>> (i * 3) & 7) * height / 40;
      g.fillRect(i * width / 8 + width / 32, height / 2 - h, width / 16, h);
    }
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10 << stage));
    String[] points = {"S", "W", "N", "E"};
    for (int i = 0; i < 4; i++) {
      g.drawString(points[i], i * width / 4 + 2, height - 4);
    }
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8 << stage));
    g.drawString(place.name, width / 2 - g.getFontMetrics().stringWidth(place.name) / 2, height / 4);
    g.dispose();
    return image;
  }

  private static MessageBuffer tile(BufferedImage image, int column, int row) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image.getSubimage(column * TILE, row * TILE, TILE, TILE), "png", png);
    MessageBuffer tile = new MessageBuffer(null);
    tile.setInt(23, column);
    tile.setInt(24, row);
    tile.setBytes(25, png.toByteArray());
    return tile;
  }
}

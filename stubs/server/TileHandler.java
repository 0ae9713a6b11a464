/*
 * Stands in for the map server's tile service, request types 30 (map) and 31 (satellite), which
 * unnamed.TileRequest writes: draws a PNG for each asked key from places.txt.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import unnamed.TileKey;

/**
 * Request: a short count and the keys. Reply: a short count and, for each key, the key, an int
 * length and a PNG of the tile: a grid every 32 pixels, the roads that cross it (wider for bigger
 * roads) and, from level 14, the places in it with their names. The satellite style draws the same
 * on dark ground with a texture that follows the ground's position.
 */
final class TileHandler implements Handler {

  private final MapData data;
  private final boolean satellite;

  TileHandler(MapData data, boolean satellite) {
    this.data = data;
    this.satellite = satellite;
  }

  public byte[] answer(Request request) throws IOException {
    TileKey[] keys = MapData.readKeys(request.input());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(keys.length);
    for (TileKey key : keys) {
      byte[] png = draw(key);
      key.writeTo(out);
      out.writeInt(png.length);
      out.write(png);
    }
    return bytes.toByteArray();
  }

  byte[] draw(TileKey key) throws IOException {
    int size = MapData.TILE_SIZE;
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (satellite) {
      for (int y = 0; y < size; y++) {
        for (int x = 0; x < size; x++) {
          // ground texture: a hash of the pixel's place in the world, so tiles join up
          long wx = (long) key.getX() * size + x;
          long wy = (long) key.getY() * size + y;
          long h = (wx * 73856093L) ^ (wy * 19349663L) ^ (key.level * 83492791L);
          int shade = (int) ((h >>> 8) & 31);
          image.setRGB(x, y, new Color(40 + shade, 60 + shade, 30 + shade / 2).getRGB());
        }
      }
    } else {
      g.setColor(new Color(0xEEEAE0));
      g.fillRect(0, 0, size, size);
    }
    g.setColor(satellite ? new Color(0x50FFFFFF, true) : new Color(0xDDD8CC));
    for (int i = 0; i < size; i += 32) {
      g.drawLine(i, 0, i, size);
      g.drawLine(0, i, size, i);
    }
    for (int pass = 0; pass < 2; pass++) {
      for (MapData.Road road : data.roads) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < road.points.length; i++) {
          int x = MapData.tileX(road.points[i], key);
          int y = MapData.tileY(road.points[i], key);
          if (i == 0) {
            path.moveTo(x, y);
          } else {
            path.lineTo(x, y);
          }
        }
        float width = Math.max(1f, (5 - road.roadClass) * Math.max(1, key.level - 11) / 2f);
        if (pass == 0) {
          g.setColor(satellite ? new Color(0x404040) : new Color(0xA09880));
          g.setStroke(new BasicStroke(width + 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        } else {
          g.setColor(road.roadClass == 1 ? new Color(0xF0B040)
              : satellite ? new Color(0xC0C0C0) : Color.WHITE);
          g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }
        g.draw(path);
      }
    }
    if (key.level >= 14) {
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
      for (MapData.Place place : data.places) {
        int x = MapData.tileX(place.point, key);
        int y = MapData.tileY(place.point, key);
        if (x >= -150 && x < size + 10 && y >= -10 && y < size + 10) {
          g.setColor(new Color(0xD03030));
          g.fillOval(x - 3, y - 3, 6, 6);
          g.setColor(satellite ? Color.WHITE : Color.DARK_GRAY);
          g.drawString(place.name, x + 5, y + 3);
        }
      }
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }
}

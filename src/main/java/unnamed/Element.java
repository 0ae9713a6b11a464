/*
 * Caches one immutable instance per zoom level 1 to 22, whose pixelSize is 256 doubled once per
 * level above 1, and converts sizes and values between levels.
 */
package unnamed;

public final class Element
{
  private static final Element[] levels = new Element[22];
  public final int zoomLevel;
  public final int pixelSize;
  
  static
  {
    // the world is 256 pixels wide at level 1 and doubles with each level
    int size = 256;
    for (int level = 1; level <= 22; level++)
    {
      levels[(level - 1)] = new Element(level, size);
      size *= 2;
    }
  }
  
  public final String toString()
  {
    return super.toString();
  }
  
  public final int ratioTo(Element other)
  {
    return other.pixelSize / pixelSize;
  }
  
  public final int toPixels(int meters)
  {
    // Long math keeps the product from overflowing; the result is at least 1, so 1000 meters at
    // level 1 gives 1 rather than 0.
    return Math.max((int)((long)meters * pixelSize / 40076000L), 1);
  }
  
  public static Element forLevel(int level)
  {
    if ((level < 1) || (level > 22)) {
      return null;
    }
    return levels[(level - 1)];
  }
  
  private Element(int zoomLevel, int pixelSize)
  {
    this.zoomLevel = zoomLevel;
    this.pixelSize = pixelSize;
  }
  
  public final boolean isFinerThan(Element other)
  {
    return zoomLevel > other.zoomLevel;
  }
  
  public final int scaleValue(int value, int level)
  {
    if (zoomLevel < level) {
      // At level 5, value 10 scaled to level 7 becomes 40; scaled to level 3 it becomes 2.
      return value << level - zoomLevel;
    }
    return value >> zoomLevel - level;
  }
  
  public final Element zoomIn()
  {
    // Steps by two below level 7 and by one from level 7 up; at level 22 this returns null.
    if (zoomLevel < 7) {
      return forLevel(zoomLevel + 2);
    }
    return forLevel(zoomLevel + 1);
  }
  
  public final Element zoomOut()
  {
    if (zoomLevel > 7) {
      return forLevel(zoomLevel - 1);
    }
    return forLevel(zoomLevel - 2);
  }
}

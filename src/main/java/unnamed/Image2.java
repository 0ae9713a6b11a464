package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image of the platform: wraps a MIDP Image and paints into it through a CanvasPainter.
 */
public final class Image2 {

  /** The wrapped MIDP image. */
  public final Image image;

  public Image2(Image image) {
    this.image = image;
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }

  /** Copies ARGB pixels of a region, as Image.getRGB. */
  public void getRgb(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
    image.getRGB(rgb, offset, scanLength, x, y, width, height);
  }

  /** A painter drawing into this image; the image must be mutable. */
  public CanvasPainter getGraphics() {
    return new CanvasPainter(image.getGraphics());
  }
}

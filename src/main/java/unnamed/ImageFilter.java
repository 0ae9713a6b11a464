package unnamed;

/**
 * A group of the vector drawing tree whose children are drawn over a copy of a source image: the
 * pixels start as the image's and take what the children draw (MapNode.filterImage).
 */
public class ImageFilter extends ComponentGroup {

    public final int[] pixels;

    public ImageFilter(Image2 source, int[] pixels) {
        this.pixels = pixels;
        source.getRgb(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
    }
}

package unnamed;

/**
 * A widget which adds a border around its single child.
 */
public abstract class OutlinedContainer extends Widget {

  /**
   * Outline colors.
   */
  public static final int[] palette = { -14006936, -4860423, 12973567, -1 };

  /**
   * Index of the last palette entry.
   */
  public static final int lastIndex = palette.length - 1;

  /**
   * Used to store the colors of the frames.
   */
  public int[] outline;

  /**
   * Store the inset.
   */
  public static final int inset = 1 + lastIndex + 1;

  /**
   * The inset at which the single border starts.
   */
  public static final int border = lastIndex;

  /**
   * @return The child to present in the container.
   */
  public abstract Item getChild();

  /**
   * Change the outline.
   */
  public final void setOutline(int[] outline) {
    // The outline needs exactly one color per palette entry; the array is kept as passed, not
    // copied.
    if (outline.length != palette.length) {
      throw new IllegalArgumentException(
          "Number of outline colors should be equal to " + palette.length);
    }

    this.outline = outline;
  }

  /**
   * @return The height of the inner content.
   */
  public abstract int getHeight();

  /**
   * @return The x margin with which offset all children layouts.
   */
  public final int getOffsetX() {
    // With four palette colors, lastIndex is 3 and the inset is 5 pixels.
    return inset;
  }

  /**
   * @return The width of the inner content.
   */
  public int getInnerWidth() {
    // Example: a width of 100 gives 100 - 3 - 5 = 92.
    return width - border - inset;
  }

  /**
   * Initialize the container widget with the default outline colors.
   */
  public OutlinedContainer(int width, int height, int left, int top) {
    super(width, height, left, top);

    setOutline(palette);
  }

  /**
   * Paint the child into its clip.
   */
  public void onDraw(CanvasPainter canvas, int x, int y) {
    final int clipX = canvas.getClipX();
    final int clipY = canvas.getClipY();
    final int clipWidth = canvas.getClipWidth();
    final int clipHeight = canvas.getClipHeight();

    // The child is clipped to the inner area and the earlier clip is put back afterwards, so later
    // painting is unaffected.
    canvas.clipTo(x + OutlinedContainer.inset, y + getOffsetY(),
        getInnerWidth(), getHeight());
    super.onDraw(canvas, x, y);
    canvas.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}

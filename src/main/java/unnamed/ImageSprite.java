/*
 * Wraps an optional image as a drawable item: its width and height come from the image, or are
 * zero when there is none, and drawing does nothing without an image.
 */
package unnamed;

public class ImageSprite extends Item
{
	private Image2 image;

	public int getHeight()
	{
		if (this.image != null)
			return this.image.getHeight();
		return 0;
	}

	public final void onSizeChanged(int w, int h)
	{
		// The requested w and h are ignored, so the item's size is always reset to the image's own
		// size.
		this.setSize(this.getWidth(), this.getHeight());
	}

	public final boolean hasImage()
	{
		if (this.image == null)
			return false;
		return true;
	}

	public ImageSprite(int x, int y, Image2 image)
	{
		super(x, y, 0, 0);
		this.image = image;

		if (this.image != null)
		{
			this.setBounds(this.posX, this.posY, this.image.getWidth(), this.image.getHeight());
		} else
		{
			this.setBounds(this.posX, this.posY, 0, 0);
		}
	}

	public int getWidth()
	{
		if (this.image != null)
			return this.image.getWidth();
		return 0;
	}

	public final boolean setImage(Image2 image)
	{
		if (image != this.image)
		{
			this.image = image;
			// Returns true only when a different reference is stored; the bounds set in the
			// constructor are not updated here.
			return true;
		}
		return false;
	}

	public void onDraw(CanvasPainter g, int x, int y)
	{
		if (this.image != null)
			g.drawImageAt(this.image, x, y);
	}

	public ImageSprite(Image2 image)
	{
		// Position and bounds are left to the superclass's no-argument constructor.
		this.image = image;
	}
}

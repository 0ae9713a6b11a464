/*
 * Serves as a tree node of drawable map items, as an axis-aligned box, as a renderer host and as
 * an overlay builder. As a box it keeps its x range in minY/maxX and its y range in minX/maxY, and
 * minY at Integer.MIN_VALUE means empty. The style getters treat zero or null as unset and fall
 * back to the parent chain, and propagate copies their values into a Rasterizer. The build methods
 * turn markers, polys, rectangles and polygons into OverlayPanel children. filterImage drives
 * rendering: attach fits the transform, resetClip and clipToParent clear the raster area, and the
 * owner then traces into it.
 */
package unnamed;

public class MapNode
{
	/**
	 * Two defaults, used by createOverlay as the dash pattern of every overlay built with dash
	 * mode 1; the array is shared, not copied.
	 */
	private static final int[] DASH_PATTERN;

	/**
	 * Shared sentinel paint: createOverlay compares against this reference, so overlays given ROOT
	 * as fill skip the maxY = 2 that propagate later hands the renderer as fillMode.
	 */
	public static final MapNode ROOT = new MapNode(0);
	/**
	 * Set only by MapNode(boolean); addMarker needs it, and buildTile appends it after every other
	 * child, so markers come last.
	 */
	private ComponentGroup overlays;

	/**
	 * These five ints have several roles: box corners, raster size in attach, poly settings in
	 * startPoly, and renderer settings that propagate reads through the inheriting getters.
	 */
	public int zoomLevel;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;

	public int[] dashPattern;
	public boolean isRoot;
	public ComponentGroup parent;

	public Rasterizer renderer;
	public MapNode clipBox;
	public MapNode drawBox;

	private Alignment raster;
	public Alignment transform;
	public Alignment polyBuilder;
	public boolean visible;

	public Alignment drawTransform;
	public MapNode owner;

	public MapNode fillPaint;
	public MapNode strokePaint;

	static
	{
		new MapNode(0);
		new MapNode(0);
		DASH_PATTERN = new int[] { 1280, 512 };
	}

	/**
	 * Zero counts as unset, and the value then comes from the nearest ancestor with a non-zero
	 * value, or 0 at the top; the getters below work the same way, with null as unset for paints
	 * and dash.
	 */
	public final int getMinX()
	{
		if (this.minX == 0)
		{
			if (this.parent != null)
				return this.parent.getMinX();
			return 0;
		}
		return this.minX;
	}

	public final int getMaxX()
	{
		if (this.maxX == 0)
		{
			if (this.parent != null)
				return this.parent.getMaxX();
			return 0;
		}
		return this.maxX;
	}

	public final int getMaxY()
	{
		if (this.maxY == 0)
		{
			if (this.parent != null)
				return this.parent.getMaxY();
			return 0;
		}
		return this.maxY;
	}

	public final int getMinY()
	{
		if (this.minY == 0)
		{
			if (this.parent != null)
				return this.parent.getMinY();
			return 0;
		}
		return this.minY;
	}

	public final int getZoomLevel()
	{
		if (this.zoomLevel == 0)
		{
			if (this.parent != null)
				return this.parent.getZoomLevel();
			return 0;
		}
		return this.zoomLevel;
	}

	public final MapNode getStrokePaint()
	{
		if (this.strokePaint == null)
		{
			if (this.parent != null)
				return this.parent.getStrokePaint();
			return null;
		}
		return this.strokePaint;
	}

	public final MapNode getFillPaint()
	{
		if (this.fillPaint == null)
		{
			if (this.parent != null)
				return this.parent.getFillPaint();
			return null;
		}
		return this.fillPaint;
	}

	public final int[] getDashPattern()
	{
		if (this.dashPattern == null) {
			if (this.parent != null)
				return this.parent.getDashPattern();
			return null;
		}
		return this.dashPattern;
	}

	/**
	 * Has no field of its own, so the call climbs to the top of the chain, whose node returns 0.
	 */
	public final int getDashPhase()
	{
		if (this.parent != null)
			return this.parent.getDashPhase();
		return 0;
	}

	/**
	 * Only minY is checked; clear and the four-boolean constructor set all four fields to
	 * Integer.MIN_VALUE together.
	 */
	public boolean isEmpty()
	{
		if (this.minY == Integer.MIN_VALUE)
			return true;
		return false;
	}

	/**
	 * Edges are inclusive, so x ranges 0..10 and 10..20 count as overlapping.
	 */
	public boolean overlaps(MapNode other)
	{
		if (this.minY <= other.maxX &&
			other.minY <= this.maxX &&
			this.minX <= other.maxY &&
			other.minX <= this.maxY)
			return true;
		return false;
	}

	public void clear()
	{
		this.maxY = Integer.MIN_VALUE;
		this.minX = Integer.MIN_VALUE;
		this.maxX = Integer.MIN_VALUE;
		this.minY = Integer.MIN_VALUE;
	}

	public void extendBounds(Alignment point)
	{
		// An empty box becomes a zero-size box at the point; otherwise each axis grows toward it,
		// and the else-if is enough while min <= max holds, e.g. x 0..10 with point x 15 gives
		// 0..15.
		if (this.isEmpty())
		{
			this.minY = this.maxX = point.x;
			this.minX = this.maxY = point.y;
			return;
		} else
		{
			if (point.x < this.minY)
				this.minY = point.x;
			else if (point.x > this.maxX)
				this.maxX = point.x;
			if (point.y < this.minX)
				this.minX = point.y;
			else if (point.y > this.maxY)
				this.maxY = point.y;
			return;
		}
	}

	/**
	 * Needs clipBox, which only MapNode(boolean, boolean) creates; the clip starts at the origin
	 * and reaches maxY on x and maxX on y, the values attach takes from the raster.
	 */
	public void resetClip()
	{
		MapNode clip = this.clipBox;
		clip.minX = 0;
		clip.minY = 0;
		clip.maxX = this.maxY;
		clip.maxY = this.maxX;
	}

	/**
	 * Disjoint boxes give an empty box; boxes that only touch give one of zero width or
	 * height, as overlaps counts touching edges.
	 */
	public MapNode intersect(MapNode other)
	{
		// Keeps the larger minimum and the smaller maximum on each axis, so x ranges 0..10 and
		// 5..20 give 5..10.
		int newMinY = Rasterizer.maxInt(this.minY, other.minY);
		int newMaxX = Rasterizer.minInt(this.maxX, other.maxX);
		int newMinX = Rasterizer.maxInt(this.minX, other.minX);
		int newMaxY = Rasterizer.minInt(this.maxY, other.maxY);
		if (newMinY > newMaxX || newMinX > newMaxY)
			return new MapNode(false, false, false, false);
		return new MapNode(newMinY, newMinX, newMaxX, newMaxY);
	}

	/**
	 * Runs on the owner with the just-cleared node as source: it builds the chain transform merged
	 * with the source's, hands it to the source renderer, maps clipBox through it, grows the box
	 * by the stroke, then loads its inherited style into the renderer before tracing polyBuilder.
	 */
	public void propagate(MapNode source)
	{
		if (Thread.currentThread().isAlive())
		{
			Rasterizer srcRenderer = source.renderer;
			this.drawTransform = this.combinedTransform();
			this.drawTransform.mergeWith(source.transform);
			srcRenderer.transform = this.drawTransform;
			this.drawBox = new MapNode(false, false, false, false);
			Alignment extent = new Alignment();
			Alignment combined = this.combinedTransform();
			this.drawBox = combined.transformBox(this.clipBox);

			Rasterizer.initPoint(extent, this.getZoomLevel(), combined);
			MapNode bounds = this.drawBox;

			// grow the box by the transformed stroke size (16.16 fixed point)
			int dx = extent.x >> 16;
			int dy = extent.y >> 16;
			// Adds the integer part to each side: an extent.x of 196608 (3.0) gives dx 3, so x
			// range 10..20 becomes 7..23.
			this.drawBox = new MapNode(bounds.minY - dx, bounds.minX - dy, bounds.maxX + dx, bounds.maxY + dy);

			boolean antialias;
			if (0 != 0)
				antialias = true;
			else
				antialias = this.visible;
			// This always follows the visible flag.
			srcRenderer.antiAlias = antialias;
			srcRenderer.clipRect = source.drawBox;
			srcRenderer.bounds = this.drawBox;
			// Box fields are read as renderer settings here: maxY as fill mode, zoomLevel as
			// stroke width, maxX as cap style, minX as edge count and minY as miter limit, each
			// through the parent chain when zero.
			srcRenderer.fillMode = this.getMaxY();
			srcRenderer.fillPaint = this.getFillPaint();
			srcRenderer.strokePaint = this.getStrokePaint();
			srcRenderer.dashPattern = this.getDashPattern();
			srcRenderer.dashPhase = this.getDashPhase();
			srcRenderer.strokeWidth = this.getZoomLevel();
			srcRenderer.capStyle = this.getMaxX();
			srcRenderer.edgeCount = this.getMinX();
			srcRenderer.miterLimit = this.getMinY();
			srcRenderer.tracePath(polyBuilder);
		}
	}

	public int computeAngle(int x, int y)
	{
		// With minX as the length of (minY, zoomLevel), dividing the projection by minX twice
		// gives it as a fraction of that vector, and >> 8 maps 1.0 (65536) to 256; back is the
		// same for the negated point.
		int along = Rasterizer.divFixed(Rasterizer.mulFixed(x, this.minY) + Rasterizer.mulFixed(y, this.zoomLevel), this.minX);
		int back = Rasterizer.divFixed(Rasterizer.mulFixed(-x, this.minY) + Rasterizer.mulFixed(-y, this.zoomLevel), this.minX);
		return this.clampAngle(Rasterizer.divFixed(along, this.minX) >> 8, Rasterizer.divFixed(back, this.minX) >> 8);
	}

	public int computeDistance(int x, int y)
	{
		// The point is in the gradient's own space (reset keeps the inverse transform), where the
		// radius is 1.0 in 16.16.
		return this.clampAngle(Rasterizer.divFixed(Rasterizer.hypotFixed(x, y), 65536) >> 8, 0);
	}

	/**
	 * The result is always within 0..256: a second value above 256 forces 0, a first value above
	 * 256 becomes 256 and negatives become 0, so (300, 0) gives 256 and (100, 300) gives 0.
	 */
	private int clampAngle(int i1, int i2)
	{
		if (Rasterizer.absValue(i1) > 512 && 0 != 0) {
			i1 &= 0xFF;
		}
		if (i2 > 256)
		{
			if (0 == 2)
			{
				i1 += 256;
				if (i1 < 0)
					i1 += 256;
			}
			else if (0 == 1)
				i1 = -i1;
			else
				i1 = 0;
		}
		if (i1 > 256)
		{
			if (0 != 2)
			{
				if (0 != 1)
					i1 = 256;
				else
					i1 = 512 - i1;
			}
			else
				i1 -= 256;
		}
		if (i1 < 0)
			i1 = 0;
		if (i1 > 256)
			return 256;
		return i1;
	}

	public void clipToParent()
	{
		// Does nothing unless clipBox holds pending area.
		if (!this.clipBox.isEmpty() && 1 != 0)
		{
			if (1 != 0)
			{
				this.drawBox = new MapNode(this.clipBox);
				this.drawBox.minY -= 2;
				this.drawBox.maxX += 2;
				this.drawBox.minX -= 2;
				this.drawBox.maxY += 2;
				// The box is widened by 2 on each side and clamped to the resetClip limits; with
				// maxY 128, x range 0..126 becomes -2..128, then 0..128.
				this.drawBox.minY = Rasterizer.maxInt(this.drawBox.minY, 0);
				this.drawBox.maxX = Rasterizer.minInt(this.drawBox.maxX, this.maxY);
				this.drawBox.minX = Rasterizer.maxInt(this.drawBox.minX, 0);
				this.drawBox.maxY = Rasterizer.minInt(this.drawBox.maxY, this.maxX);
				// A box with zero width or height is cleared, so nothing is drawn for it.
				if (this.drawBox.minY >= this.drawBox.maxX || this.drawBox.minX >= this.drawBox.maxY)
					this.drawBox.clear();
			} else
			{
				this.drawBox = new MapNode(0, 0, this.maxY, this.maxX);
			}
			// Emptying clipBox means the next call finds nothing pending.
			this.clipBox.clear();
			if (!this.drawBox.isEmpty())
			{
				if (0 != 0)
				{
					this.drawBox.minY = 0;
					this.drawBox.maxX = this.maxY;
				}
				// The area is cleared in the renderer first, then the owner draws its content over
				// it.
				this.renderer.clearBox(this.drawBox);
				if (this.owner != null)
					this.owner.propagate(this);
			}
		}
	}

	public void union(MapNode other)
	{
		// An empty other changes nothing, and an empty this takes other's corners as they are, so
		// x 0..10 joined with 5..20 gives 0..20.
		if (other.isEmpty())
			return;
		if (this.isEmpty())
		{
			this.minY = other.minY;
			this.maxX = other.maxX;
			this.minX = other.minX;
			this.maxY = other.maxY;
		} else
		{
			this.minY = Rasterizer.minInt(this.minY, other.minY);
			this.maxX = Rasterizer.maxInt(this.maxX, other.maxX);
			this.minX = Rasterizer.minInt(this.minX, other.minX);
			this.maxY = Rasterizer.maxInt(this.maxY, other.maxY);
		}
	}

	public void reset(Alignment in)
	{
		this.maxY = 0;
		switch (0)
		{
			case 1:
			case 2:
				{
					this.drawTransform = new Alignment(in);
					this.drawTransform.mergeWith(null);
					this.drawTransform = this.drawTransform.inverse();
					this.minY = 0 - 0;
					this.zoomLevel = 0 - 0;
					this.minX = Rasterizer.hypotFixed(this.minY, this.zoomLevel);
					return;
				}
			case 3:
			case 4:
				{
					this.maxX = -256;
					this.transform = in.inverse();
					break;
				}
			default:
				break;
		}
	}

	public void addMarker(int x, int y, int fillColor, int strokeColor)
	{
		// Only centres from -4 to 132 are kept; the diamond reaches 5 units (1280 >> 8) from its
		// centre, so a marker at -4 still reaches one unit into the 128-unit tile buildTile
		// renders.
		if (x <= -5 || x >= 133 || y <= -5 || y >= 133)
			return;
		// Only nodes built with MapNode(boolean) have this group.
		ComponentGroup overlays = this.overlays;

		MapNode fill = new MapNode(fillColor);
		MapNode stroke = new MapNode(strokeColor);

		OverlayPanel marker = new OverlayPanel();
		marker.visible = true;

		// diamond outline, coordinates in 8-bit fixed point
		Alignment diamond = new Alignment(1, false, false);
		diamond.moveTo(-1280, 0);
		diamond.lineTo(0, -1280);
		diamond.lineTo(1280, 0);
		diamond.lineTo(0, 1280);
		diamond.closePath();
		marker.extendBounds(diamond);
		marker.strokePaint = stroke;
		// 384 is a stroke width of 1.5 in 8-bit fixed point.
		marker.zoomLevel = 384;
		marker.fillPaint = fill;
		Alignment translation = new Alignment(false, false, false, false, false);
		// The centre is scaled like the path, so x 10 becomes 2560.
		translation.setTranslation(x << 8, y << 8);
		marker.path = diamond.snapshot();
		marker.transform = translation;

		// Position -1 appends the marker after existing overlays.
		overlays.addChild(marker, -1);
	}

	private static MapNode createOverlay(Alignment outline, MapNode strokePaint, int strokeWidth, int dashMode, MapNode fillPaint)
	{
		// A path with one point or none gives no overlay.
		if (outline.pointCount <= 1) {
			return null;
		}
		OverlayPanel panel = new OverlayPanel();
		panel.visible = true;
		panel.extendBounds(outline);
		panel.fillPaint = fillPaint;
		if (fillPaint != ROOT)
			panel.maxY = 2;
		panel.strokePaint = strokePaint;
		panel.path = outline.snapshot();
		// The width is converted to 8-bit fixed point, so 3 becomes 768.
		panel.zoomLevel = strokeWidth << 8;
		if (dashMode == 1)
			panel.dashPattern = DASH_PATTERN;
		return panel;
	}

	public void addPolyPoint(int x, int y)
	{
		// Coordinates go in as given, so callers supply 8-bit fixed point themselves, unlike
		// addPolyVertex.
		polyBuilder.lineTo(x, y);
	}

	public void movePolyPoint(int x, int y)
	{
		polyBuilder.moveTo(x, y);
	}

	public void addPolyVertex(int[] point, int[] start, boolean closed)
	{
		// When closed is true a new subpath starts at start before the line; (3, 4) is stored as
		// (768, 1024).
		if (closed)
		{
			polyBuilder.moveTo(start[0] << 8, start[1] << 8);
		}
		polyBuilder.lineTo(point[0] << 8, point[1] << 8);
	}

	public void startPoly(int strokeColor, int strokeWidth, int dashMode)
	{
		// Only one poly may be open at a time; the stroke settings overwrite this node's minX and
		// maxX until endPoly reads them.
		if (this.polyBuilder != null)
			throw new IllegalStateException("Previous poly not ended.");
		this.polyBuilder = new Alignment(1, false, false);
		this.strokePaint = new MapNode(strokeColor);
		this.minX = strokeWidth;
		this.maxX = dashMode;
	}

	public void endPoly()
	{
		if (this.polyBuilder == null)
			throw new IllegalStateException("Poly not started.");
		// A poly with no points adds nothing, and polyBuilder is cleared either way so startPoly
		// can run again.
		if (this.polyBuilder.pointCount > 0)
		{
			// minX and maxX were overwritten by startPoly with the caller's data, and are passed
			// here as stroke width and dash mode.
			MapNode node = createOverlay(this.polyBuilder, this.strokePaint, this.minX, this.maxX, ROOT);
			if (node != null)
				this.parent.addChild(node, -1);
		}
		this.polyBuilder = null;
	}

	public void addRectOverlay(int x, int y, int width, int height, int strokeWidth, int strokeColor, int fillColor)
	{
		int scaledWidth = width << 8;
		int scaledHeight = height << 8;
		// x and y are the centre: x 10 with width 4 gives a left edge of 2560 - 512 = 2048 (8
		// units) and a width of 1024.
		Alignment rect = Alignment.rectangle((x << 8) - scaledWidth / 2, (y << 8) - scaledHeight / 2, scaledWidth, scaledHeight);
		MapNode node = createOverlay(rect, new MapNode(strokeColor), strokeWidth, 0, new MapNode(fillColor));
		this.parent.addChild(node, -1);
	}

	public void addPolygon(long[][] polys, int strokeColor, int strokeWidth, int fillColor)
	{
		Alignment outline = new Alignment(1, false, false);
		// Each ring becomes a closed subpath whose first packed point starts it, so every ring
		// needs at least one element; all rings share one outline and so one overlay.
		for (int i = 0; i < polys.length; i++)
		{
			outline.moveTo(EdgeNode.unpackX(polys[i][0]) << 8, EdgeNode.unpackY(polys[i][0]) << 8);
			for (int j = 1; j < polys[i].length; j++)
			{
				outline.lineTo(EdgeNode.unpackX(polys[i][j]) << 8, EdgeNode.unpackY(polys[i][j]) << 8);
			}
			outline.closePath();
		}
		// An empty polys array leaves the outline without points, so createOverlay gives null and
		// nothing is added.
		MapNode overlay = createOverlay(outline, new MapNode(strokeColor), strokeWidth, 0, new MapNode(fillColor));
		if (overlay != null)
			this.parent.addChild(overlay, -1);
	}

	public MapNode getDrawBox()
	{
		return this.drawBox;
	}

	public synchronized Image2 filterImage(Image2 source, MapNode target)
	{
		// The source must match the size given to MapNode(int, int), kept in minX and minY; a
		// mismatch throws with the offending value.
		if (source.getWidth() != this.minX)
			throw new IllegalArgumentException(String.valueOf(source.getWidth()));
		if (source.getHeight() != this.minY)
			throw new IllegalArgumentException(String.valueOf(source.getHeight()));
		Image2 result = source;
		// Without a Marker or OverlayPanel in target the source is returned unchanged; otherwise
		// target is drawn over the source into the raster's pixels, which every call shares, hence
		// synchronized.
		if (hasRenderable(target))
		{
			int[] pixels = this.raster.pixels;
			ComponentGroup filter = new ImageFilter(source, pixels);
			filter.addChild(target, -1);
			this.attach(filter, raster);
			result = Platform.getInstance().getImageFactory().createImage(pixels, source.getWidth(), source.getHeight(), false);
			// Dropping the container means later clipToParent calls no longer propagate to it.
			this.owner = null;
		}
		return result;
	}

	private void attach(ComponentGroup container, Alignment raster)
	{
		// The raster's size becomes the target box, and the source box is minX by minY, both in
		// 8-bit fixed point.
		this.maxY = raster.y;
		this.maxX = raster.pointCount;
		MapNode sourceBox = new MapNode(0, 0, this.minX << 8, this.minY << 8);
		MapNode targetBox = new MapNode(0, 0, this.maxY << 8, this.maxX << 8);
		// uniform scale that fits the source box into the target box, centred
		Alignment fitted = new Alignment(false, false, false, false, false);
		// The floor of 16 keeps a zero-size box from giving a zero divisor.
		fitted.scaleX = Rasterizer.divFixed(Rasterizer.maxInt(targetBox.maxX - targetBox.minY, 16),
			Rasterizer.maxInt(sourceBox.maxX - sourceBox.minY, 16));
		fitted.scaleY = Rasterizer.divFixed(Rasterizer.maxInt(targetBox.maxY - targetBox.minX, 16),
			Rasterizer.maxInt(sourceBox.maxY - sourceBox.minX, 16));
		// The smaller scale is used on both axes to keep proportions: 128 by 128 into 256 by 256
		// gives 2.0 (131072) each way.
		fitted.scaleX = fitted.scaleY = Rasterizer.minInt(fitted.scaleX, fitted.scaleY);

		int sx = (sourceBox.minY + sourceBox.maxX) / 2;
		int dx = (targetBox.minY + targetBox.maxX) / 2;
		int sy = (sourceBox.minX + sourceBox.maxY) / 2;
		int dy = (targetBox.minX + targetBox.maxY) / 2;

		// The offset maps the source centre to the target centre: 16384 times 2.0 is 32768, the
		// target centre, so the offset is 0.
		fitted.offsetX = dx - Rasterizer.mulFixed(sx, fitted.scaleX);
		fitted.x = dy - Rasterizer.mulFixed(sy, fitted.scaleX);

		// The transform is replaced, and the clip reset, only when a fitted value differs.
		if (fitted.scaleX != this.transform.scaleX ||
			fitted.pointCount != this.transform.pointCount ||
			fitted.y != this.transform.y ||
			fitted.scaleY != this.transform.scaleY ||
			fitted.offsetX != this.transform.offsetX ||
			fitted.x != this.transform.x)
		{
			this.transform = fitted;
			this.resetClip();
		}
		if (0 != 0)
			this.clipToParent();
		this.owner = container;
		this.resetClip();
		// The output goes to raster before clipToParent, so the clear and the container's tracing
		// land there.
		this.renderer.setOutputPath(raster);
		this.clipToParent();
	}

	public static boolean hasRenderable(MapNode node)
	{
		// Null and groups with no renderable descendant give false, and groups are searched
		// depth-first.
		if (node == null)
			return false;
		if ((node instanceof Marker) || (node instanceof OverlayPanel))
			return true;
		if (node instanceof ComponentGroup)
		{
			ComponentGroup comp = (ComponentGroup) node;
			for (int i = 0; i < comp.children.length; i++)
			{
				if (hasRenderable(comp.children[i]))
					return true;
			}
		}
		return false;
	}

	public static MapNode buildTile(EdgeNode node, TileKey position)
	{
		MapNode result = new MapNode(false);
		// Renders into a fresh node's two groups for a 128 by 128 tile at the key's position and
		// level.
		node.render(result, position.getX(), position.getY(), 128, 128, position.level);
		// Overlays alone give null, since only the parent group's count is checked.
		if (result.parent.childCount > 0)
		{
			if (result.overlays.childCount > 0)
				result.parent.addChild(result.overlays, -1);
			return result.parent;
		}
		else
		{
			return null;
		}
	}

	public final Alignment combinedTransform()
	{
		// Walks up from this node, merging each transform found, nearest first; a chain without
		// one gives the new Alignment as it is.
		Alignment combined = new Alignment(false, false, false, false, false);
		MapNode cur = this;
		while (cur != null)
		{
			if (cur.transform != null)
				combined.mergeWith(cur.transform);
			cur = cur.parent;
		}
		return combined;
	}

	public MapNode(int x1, int y1, int x2, int y2)
	{
		// Corners in any order are normalised, so (10, 5, 2, 8) gives x 2..10 and y 5..8.
		if (x1 >= x2)
		{
			this.minY = x2;
			this.maxX = x1;
		} else
		{
			this.minY = x1;
			this.maxX = x2;
		}
		if (y1 >= y2)
		{
			this.minX = y2;
			this.maxY = y1;
			return;
		}
		this.minX = y1;
		this.maxY = y2;
	}

	public MapNode(MapNode other)
	{
		this.minY = other.minY;
		this.minX = other.minX;
		this.maxX = other.maxX;
		this.maxY = other.maxY;
	}

	public MapNode(boolean buildLookup, boolean buildPools, boolean buildScale,
		boolean buildRotate)
	{
		// Makes an empty box, as isEmpty sees minY at Integer.MIN_VALUE.
		this.maxY = Integer.MIN_VALUE;
		this.maxX = Integer.MIN_VALUE;
		this.minX = Integer.MIN_VALUE;
		this.minY = Integer.MIN_VALUE;
	}

	public MapNode(boolean buildLookup)
	{
		// Holds the parent group for drawn items and the overlays group for markers, as buildTile
		// expects.
		this.parent = new ComponentGroup();
		this.overlays = new ComponentGroup();
	}

	private MapNode(boolean buildLookup, boolean buildPools, boolean buildScale,
		boolean buildRotate, boolean buildScan)
	{
		this.polyBuilder = new Alignment(8, false, false);
	}

	public MapNode(boolean buildLookup, boolean buildPools)
	{
		// Sets up what resetClip, clipToParent and attach need: a renderer, empty clip and draw
		// boxes, and a fresh transform.
		this.renderer = new Rasterizer(false);
		this.clipBox = new MapNode(false, false, false, false);
		this.drawBox = new MapNode(false, false, false, false);
		this.transform = new Alignment(false, false, false, false, false);
	}

	public MapNode()
	{
		this.isRoot = true;
		this.transform = new Alignment(false, false, false, false, false);
	}

	public MapNode(boolean buildLookup, boolean buildPools, boolean buildScale)
	{
		this.parent = new ComponentGroup();
	}

	public MapNode(int x, int y)
	{
		// Prepares an x by y rendering node: minX and minY keep the size filterImage checks,
		// raster is the pixel target, and the first attach fits the transform before owner is
		// cleared.
		this(false, false);
		this.minX = x;
		this.minY = y;
		this.raster = new Alignment(x, y, false);
		this.attach(new ComponentGroup(false), new Alignment(x, y, false));
		this.owner = null;
	}

	public void addLayer(MapNode layer, int strokeColor, int strokeWidth)
	{
		OverlayPanel imagePanel = new OverlayPanel();
		imagePanel.visible = true;
		// The layer's polyBuilder must be non-null, and the stroke width is stored unscaled,
		// unlike createOverlay, which shifts it by 8.
		Alignment path = layer.polyBuilder;
		imagePanel.extendBounds(path);
		imagePanel.fillPaint = ROOT;
		imagePanel.strokePaint = new MapNode(strokeColor);
		imagePanel.path = path.snapshot();
		imagePanel.zoomLevel = strokeWidth;

		ComponentGroup container = this.parent;
		int insertPos;
		// Only this exact stroke colour inserts the panel at position 1; every other colour appends it.
		if (strokeColor != 1624363473)
			insertPos = -1;
		else
			insertPos = 1;
		container.addChild(imagePanel, insertPos);
	}

	public MapNode(int maxX)
	{
		// Paints are built with this constructor, so a paint node's colour sits in maxX.
		this.maxX = maxX;
	}

	public MapNode(BaseScreen baseScreen)
	{
		this(false, false, false, false, false);
	}

	public MapNode copyEmpty()
	{
		// The node gets a fresh poly builder and nothing else.
		return new MapNode((BaseScreen) null);
	}
}

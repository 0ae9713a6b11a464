/*
 * Turns a path of move, line, quadratic, cubic and close commands into horizontal spans on an
 * output raster, filling it, stroking it, or both. tracePath drives the work: it clips to the
 * output, maps each point through transform, flattens curves by midpoint subdivision into the
 * helper Rasterizer's tempPath, and collects the subpaths in the helper's resultPath. Fill edges
 * come straight from those polygons, while stroke edges come from per-segment quadrilaterals with
 * caps and joins, after optional dashing. sweep walks the edges row by row, counting winding or
 * parity, and in antiAlias mode works on a grid four times finer and folds each four sub-rows into
 * one row of alpha spans. Callers need the boolean constructor, then setOutputPath, then tracePath
 * with bounds, clipRect, transform and both paints set.
 */
package unnamed;

public final class Rasterizer
{

	/**
	 * Alpha (0..255) of a boundary pixel by the eighth of the pixel its edge lies in: a span
	 * that starts there covers the rest of the pixel, one that ends there the part before.
	 */
	private static final int startCoverage[];
	/**
	 * The static block fills startCoverage[k] with 255*(8-k)/8 and endCoverage[k] with 255*k/8, so
	 * an edge in the third eighth (k = 2) gives a start alpha of 191 and an end alpha of 63.
	 */
	private static final int endCoverage[];

	/**
	 * Reads a length-prefixed run of chars: the char at index is the count, and the following
	 * count chars become the ints, each 0..65535. For chars {3, 'a', 'b', 'c'} at index 0 the
	 * result is {97, 98, 99}; a count larger than the rest of the string makes charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	public static int[] charsToInts(int index, String string)
	{
		int len = string.charAt(index++);
		int r[] = new int[len];
		for(int i = 0; i < len;)
			r[i++] = string.charAt(index++);

		return r;
	}

	private static final int secantTable[];
	private static int tableShift;
	private static short atanTable[];
	/**
	 * With penXs, the five corners of one stroke segment's quadrilateral; entry 4 repeats entry 0
	 * so the outline ends on its first point.
	 */
	private int penYs[];
	/**
	 * Two x values of a join's points; the helper's dashPattern holds the matching y values.
	 */
	private int segXs[];
	/**
	 * antiAlias only: the coverage list of the pixel row being built, EdgeNodes in increasing
	 * start order that tile workBounds' horizontal range in quarter pixels, each counting how many
	 * sub-rows have covered it; sweep sets it to null after each fourth sub-row.
	 */
	private EdgeNode activeEdges;
	/**
	 * Cursor into activeEdges used by accumulateSpan; sweep resets it to the list head for every
	 * sub-row, and since a row's spans arrive left to right it only moves forward.
	 */
	private EdgeNode spanHead;
	/**
	 * Pool behind allocEdge; nodes are never freed one by one, the whole pool is reused once a
	 * pixel row has been emitted.
	 */
	private EdgeNode edgePool[];
	/**
	 * Output of offsetPath: sourcePath in reverse order moved to a point, stamped into the stroke
	 * outline for round caps, round joins and dots.
	 */
	private Alignment shiftedPath;
	private Alignment outputPath;
	private Alignment strokeOutline;
	private Alignment tempPath;
	private Alignment dashSegment;
	/**
	 * Flattened circle whose radius is the stroke's half width, centred on the origin; tracePath
	 * builds it only when caps or joins are round, and offsetPath reads it.
	 */
	private Alignment sourcePath;
	/**
	 * Rows and columns sweep covers, in pixels or, with antiAlias, in quarter pixels: minY..maxX
	 * is the horizontal range and minX..maxY the vertical one, the same pairing emitSpan uses for
	 * clipWindow.
	 */
	private MapNode workBounds;
	private Alignment dashedResult;
	/**
	 * Paint of the running sweep; its maxY field serves as the winding or parity counter that
	 * decides where spans start and end.
	 */
	private MapNode paint;
	/**
	 * On the helper, the subpaths the stroke outline is built from: resultPath, replaced by
	 * dashedResult when dashing runs.
	 */
	private Alignment flatPath;
	private Alignment pointU;
	private Alignment pointV;
	/**
	 * Helper object holding scratch points, collected subpaths and the edge chains; only the
	 * boolean constructor creates it, so tracePath needs an instance made that way.
	 */
	private Rasterizer innerRasterizer;
	private Alignment pointW;
	/**
	 * Heads of per-row edge chains, indexed by an edge's first row minus workBounds.minX;
	 * setOutputPath sizes it to four times the output height plus one, which covers the sub-pixel
	 * rows of antiAlias mode.
	 */
	private Alignment scanlineBuckets[];
	private Alignment pointX;
	private int scanlineCount;
	private Alignment pointY;
	private int currentY;
	private int penXs[];
	/**
	 * On the object tracePath runs on, the dash lengths, each shifted left 8 and passed through
	 * transform.scale before use; on the helper, a two-entry scratch of join y values paired with
	 * segXs.
	 */
	public int dashPattern[];
	public Alignment transform;
	/**
	 * On the object sweep runs on, the active edges of the current row sorted by x; on the helper,
	 * the storage addEdge takes edge objects from, preallocated by the boolean constructor.
	 */
	public Alignment edgeList[];
	public MapNode bounds;
	/**
	 * Capacity of edgePool on the object sweep runs on, and of edgeList on the helper; both start
	 * at 512 and grow in steps of 128.
	 */
	public int edgeCapacity;
	/**
	 * On the helper, how many edgeList entries addEdge has used; on the caller, tracePath passes
	 * it to the helper as the join style.
	 */
	public int edgeCount;
	public MapNode fillPaint;
	public Alignment extent;
	public int strokeWidth;
	public MapNode strokePaint;
	/**
	 * Line ends: 2 stamps the pen outline, 3 extends the ends by the half width along the segment,
	 * other values add nothing; any value other than 1 also gives single-point dashes a second
	 * point.
	 */
	public int capStyle;
	/**
	 * Fill rule for sweep: 2 toggles parity at each edge, any other value sums edge windings. On
	 * the helper it holds the join style instead: 1 miter, 2 round, others a two-point join.
	 */
	public int fillMode;
	/**
	 * Capacity of the active-edge array sweep uses, grown by 256 when full; on the helper it first
	 * receives the caller's miterLimit shifted left 8, then is raised to 0x10000 when not above
	 * it.
	 */
	public int edgeLimit;
	/**
	 * On the caller, the miter limit handed over in edgeLimit; on the helper, the lowest dot
	 * product of two unit segment directions for which a join is still mitered.
	 */
	public int miterLimit;
	public int dashIntervals[];
	/**
	 * Next free index in edgePool; on the helper tracePath stores the dash phase here, scaled like
	 * the dash lengths.
	 */
	public int poolIndex;
	/**
	 * On the helper, the chain of fill edges linked through nextEdge, newest first; edgeEndList is
	 * the matching chain of stroke edges.
	 */
	public Alignment edgeStartList;
	public int dashPhase;
	public Alignment edgeEndList;
	public MapNode clipRect;
	public Alignment resultPath;
	public boolean antiAlias;
	public MapNode background;
	public MapNode clipWindow;
	/**
	 * winding and topX are both 0x40000, four in 16.16; in antiAlias mode tracePath applies it to
	 * transform with scaleBy, matching workBounds being shifted left by 2.
	 */
	public Alignment subpixelScale;
	/**
	 * Built from transform before the antiAlias scaling is applied, and given to each paint's
	 * reset.
	 */
	public Alignment transformedPath;

	/**
	 * Cuts span in two at position at: span keeps [start, at) and a new node with the same count
	 * takes [at, end) right after it, so later increments can touch one part only. For [0, 40)
	 * with count 2 split at 16, the result is [0, 16) and [16, 40), both count 2; the new node is
	 * returned.
	 */
	private EdgeNode splitEdge(EdgeNode span, int at)
	{
		EdgeNode created = allocEdge();
		created.start = at;
		created.end = span.end;
		created.count = span.count;
		created.next = span.next;
		EdgeNode result = created;
		span.end = at;
		span.next = result;
		return result;
	}

	/**
	 * Rounds a 16-bit fraction to the nearest eighth and wraps to 0..7: 20000 gives (24096 >> 13)
	 * & 7 = 2, while 65000 rounds to 8 and wraps to 0.
	 */
	public static int coverageIndex(int fraction)
	{
		return fraction + 4096 >> 13 & 7;
	}

	public Rasterizer()
	{
	}

	/**
	 * A subpath can become a polygon only with at least two points when open or three when closed;
	 * null counts as too few.
	 */
	private static boolean hasEnoughPoints(Alignment path)
	{
		if(path != null && path.count >= 2 && (!path.isClosed() || path.count >= 3))
			return true;
		else
			return false;
	}

	/**
	 * Clamps the span to clipWindow's horizontal range, held in minY and maxX, and passes it with
	 * the current paint and alpha to outputPath.addSpan.
	 */
	private void emitSpan(int alpha, int xStart, int xEnd, int y)
	{
		if(xStart < clipWindow.minY)
			xStart = clipWindow.minY;
		if(xEnd > clipWindow.maxX)
			xEnd = clipWindow.maxX;
		outputPath.addSpan(paint, alpha, xStart, xEnd, y);
	}

	/**
	 * Copies sourcePath into shiftedPath in reverse point order, each point moved by (dx, dy);
	 * shiftedPath needs room for sourcePath.count points, as tracePath sizes it.
	 */
	private Alignment offsetPath(int dx, int dy)
	{
		shiftedPath.count = sourcePath.count;
		for(int i = shiftedPath.count - 1, j = 0; j < shiftedPath.count; j++)
		{
			shiftedPath.xs[j] = sourcePath.xs[i] + dx;
			shiftedPath.ys[j] = sourcePath.ys[i] + dy;
			i--;
		}

		return shiftedPath;
	}

	/**
	 * Non-antialiased span between two edges on row y: each edge's y field is its pixel column,
	 * and its count field plus 32768, shifted right 13, picks an eighth for the coverage tables.
	 * With count 0x4000 the index is 0xC000 >> 13 = 6, so the left pixel gets startCoverage[6] =
	 * 63, the pixels between get 255 and the right pixel the endCoverage of its own index.
	 */
	private void emitBoundary(Alignment start, Alignment end, int y)
	{
		int startIndex = start.count + 32768 >> 13 & 7;
		int endIndex = end.count + 32768 >> 13 & 7;
		int xStart = start.y;
		int xEnd = end.y;
		if(xEnd != xStart)
		{
			emitSpan(startCoverage[startIndex], xStart, xStart + 1, y);
			if(xEnd > xStart + 1)
				emitSpan(255, xStart + 1, xEnd, y);
			emitSpan(endCoverage[endIndex], xEnd, xEnd + 1, y);
		} else
		{
			// Both edges share one pixel, so the two table alphas are merged with a bitwise AND
			// into one value.
			emitSpan(startCoverage[startIndex] & endCoverage[endIndex], xStart, xStart + 1, y);
		}
	}

	/**
	 * Adds one sub-row of coverage to activeEdges over [startCount, endCount): skips nodes ending
	 * before startCount, splits at both ends so whole nodes cover the interval, and increments
	 * each node inside. spanHead is left at the first node at or past endCount, where the next,
	 * further-right interval of the sub-row starts searching. From [0, 400) count 0, accumulating
	 * [40, 100) gives [0, 40) 0, [40, 100) 1, [100, 400) 0 with spanHead on the last.
	 */
	private void accumulateSpan(int startCount, int endCount)
	{
		EdgeNode span = spanHead;
		if(span == null || span.start >= endCount)
			return;
		do
		{
			if(span.end >= startCount)
			{
				if(span.start < startCount)
					span = splitEdge(span, startCount);
				for(; span != null && span.start < endCount; span = span.next)
				{
					if(span.end > endCount)
					{
						spanHead = splitEdge(span, endCount);
						span.count++;
						return;
					}
					span.count++;
				}

				spanHead = span;
				return;
			}
			span = span.next;
		} while(span != null);
		spanHead = null;
	}

	public void clearBox(MapNode box)
	{
		// Skips an empty box or a missing output; otherwise hands background.maxX and the box to
		// outputPath.fillBox.
		if(!box.isEmpty() && outputPath != null)
			outputPath.fillBox(background.maxX, box);
	}

	/**
	 * Sets the raster spans go to; it has to precede tracePath, which reads outputPath.y as the
	 * width and outputPath.count as the height when clamping.
	 */
	public void setOutputPath(Alignment raster)
	{
		outputPath = raster;
		scanlineBuckets = new Alignment[4 * raster.count + 1];
	}

	/**
	 * 16.16 multiply through a 64-bit product, rounded to nearest: 0x18000 (1.5) times 0x20000
	 * (2.0) gives 0x30000 (3.0).
	 */
	public static final int mulFixed(int i, int j)
	{
		return (int)(((long)i * (long)j + 32768L) >> 16);
	}

	/**
	 * Converts a 16-bit angle, where 65536 is a full turn, to millionths of a degree: 16384 gives
	 * 90,000,000. Only the low 16 bits of val count.
	 */
	public static int fixedToDegrees(int val)
	{
		val &= 0xffff;
		return (int)((long)val * 1000000L * 360 / 65536L);
	}

	/**
	 * Inverse of fixedToDegrees: millionths of a degree to a 16-bit angle, 90,000,000 giving
	 * 16384. Negative input is raised by whole turns first, and a full turn wraps to 0 through the
	 * mask.
	 */
	public static int degreesToFixed(int val)
	{
		for (; val < 0; val += 360000000);
		return (int)(((long)val * 65536L / 360000000L) & 0xffff);
	}

	public static final int absValue(int i)
	{
		if(i >= 0)
			return i;
		else
			return -i;
	}

	/**
	 * Rounds a 16.16 value to the nearest integer with halves away from zero: 0x18000 (1.5) gives
	 * 2 and -0x18000 gives -2.
	 */
	public static final int roundFixed(int i)
	{
		if(i >= 0)
			return (i + 32768) / 65536;
		else
			return (i - 32768) / 65536;
	}

	public static final int minInt(int i, int j)
	{
		if(i <= j)
			return i;
		else
			return j;
	}

	public static final int maxInt(int i, int j)
	{
		if(i >= j)
			return i;
		else
			return j;
	}

	/**
	 * Smaller angle between two 16-bit angles, 0..32768: for 1000 and 65000, (1000 - 65000) &
	 * 0xffff is 1536, already the short way round.
	 */
	public static int angleDiff(int j, int k)
	{
		int i;
		i = j - k & 0xffff;
		if (i > 32768)
			i = 65536 - i;
		return i;
	}

	/**
	 * Arctangent of i/j in 16-bit angle units for 0 <= i < j, as atan2Fixed calls it: the ratio
	 * scaled by 64 picks a table entry and the remainder interpolates toward the next. For i = 1,
	 * j = 2 the index is 32 with no remainder, giving atanTable[32], about 4836 (26.6 degrees).
	 */
	private static int atanFixed(int i, int j)
	{
		if(i == 0)
			return 0;
		// Halves both values together, keeping the ratio, until i << tableShift fits in an int.
		for(; i >= 32768 || j >= 32768; j >>= 1)
			i >>= 1;

		i <<= tableShift;
		int k = i / j;
		int rem = i % j;
		short base = atanTable[k];
		int l = atanTable[k + 1] - base;
		int result = base + l * rem / j;
		return result;
	}

	/**
	 * Length of (x, y) in 16.16: with m the larger and s the smaller magnitude, it interpolates
	 * sqrt(1 + (s/m)^2) from secantTable in 64 steps and multiplies by m. For x = 3.0, y = 4.0 the
	 * ratio is 0.75, index 48 with no fraction, table value 1.25 and result 5.0 (0x50000); both
	 * zero gives 0.
	 */
	public static final int hypotFixed(int x, int y)
	{
		x = absValue(x);
		y = absValue(y);
		int xAbs;
		if(x > y)
		{
			xAbs = x;
			x = y;
		} else
		{
			xAbs = y;
		}
		if(xAbs != 0)
		{
			int ratio = divFixed(x, xAbs);
			int i = ratio >> 10;
			int k = (ratio & 0x3ff) << 6;
			int low = mulFixed(65536 - k, secantTable[i]);
			int high = mulFixed(k, secantTable[i + 1]);
			// The table entries have 30 fraction bits and so does their weighted sum; shifting by
			// 14 brings the factor to 16.16.
			int factor = low + high >> 14;
			factor = mulFixed(xAbs, factor);
			return factor;
		} else
		{
			return 0;
		}
	}

	/**
	 * Angle of the vector with y = i and x = j as a 16-bit angle: the absolute values are folded
	 * into the first octant, measured with atanFixed, then mirrored back. For i = -1, j = 0 the
	 * octant step gives 16384 and the sign of i turns it into 49152, three quarters of a turn; i =
	 * j gives an eighth turn and both zero give 0.
	 */
	public static int atan2Fixed(int i, int j)
	{
		boolean flag = false;
		boolean flag1 = false;
		if(j < 0)
		{
			flag = true;
			j = -j;
		}
		if(i < 0)
		{
			i = -i;
			flag1 = true;
		}
		int k;
		if(i < j)
			k = atanFixed(i, j);
		else
		if(i > j)
			k = 16384 - atanFixed(j, i);
		else
		if(j != 0)
			k = 8192;
		else
			k = 0;
		if(flag)
			k = 32768 - k;
		if(flag1)
			k = -k;
		return k & 0xffff;
	}

	/**
	 * 16.16 division through a 64-bit dividend with the sign handled apart: divFixed(1 << 16, 3 <<
	 * 16) gives 21845, about 0.333. A zero denominator gives 0x7fffffff with the combined sign;
	 * quotients beyond int range are cut by the cast.
	 */
	public static final int divFixed(int num, int denom)
	{
		byte sign = 1;
		if(num < 0)
		{
			sign = -1;
			num = -num;
		}
		if(denom < 0)
		{
			denom = -denom;
			sign = (byte)-sign;
		}
		int result;
		if(denom != 0)
			result = (int)(((long)num << 16) / (long)denom);
		else
			result = 0x7fffffff;
		if(sign < 0)
			return -result;
		else
			return result;
	}

	/**
	 * Sets extent.x and extent.y to transform.scale of width << 7, half the width << 8 form dash
	 * lengths use; the stroke code offsets each side of a segment by it. A zero width leaves both
	 * 0.
	 */
	public static void initPoint(Alignment extent, int width, Alignment xform)
	{
		extent.y = 0;
		extent.x = 0;
		int scaled = width << 7;
		if(scaled != 0)
			extent.x = extent.y = xform.scale(scaled);
	}

	/**
	 * Drops the active-edge array back to 512 entries once sweep has grown it beyond 768, printing
	 * the old size to standard output first; the contents are not kept.
	 */
	private void resetEdgeList()
	{
		if(edgeLimit - 512 > 256)
		{
			System.out.println(new StringBuffer().append("").append(edgeLimit).toString());
			edgeLimit = 512;
			edgeList = new Alignment[edgeLimit];
		}
	}

	/**
	 * Resets the helper's edge storage for a new path: edgeCount goes to 0, and an array grown
	 * beyond 640 is cut back to its first 512 entries, keeping those preallocated edge objects.
	 */
	public final void trimEdgeList()
	{
		if(edgeCapacity - 512 > 128)
		{
			edgeCapacity = 512;
			Alignment trimmed[] = new Alignment[edgeCapacity];
			System.arraycopy(edgeList, 0, trimmed, 0, edgeCapacity);
			edgeList = trimmed;
		}
		edgeCount = 0;
	}

	/**
	 * Builds a working rasterizer: the helper gets its scratch points, path buffers and 512 edge
	 * objects, and this object gets a 512-slot active-edge array, 512 pooled EdgeNodes, work
	 * bounds and the fourfold sub-pixel scale.
	 */
	public Rasterizer(boolean flag)
	{
		innerRasterizer = new Rasterizer();
		Rasterizer inner = innerRasterizer;
		inner.tempPath = new Alignment(128, false);
		inner.dashSegment = new Alignment(16, false);
		inner.resultPath = new Alignment(false, false, false);
		inner.strokeOutline = new Alignment(false, false, false);
		inner.dashedResult = new Alignment(false, false, false);
		inner.flatPath = null;
		inner.extent = new Alignment();
		inner.pointU = new Alignment(0, 0);
		inner.pointV = new Alignment(0, 0);
		inner.pointW = new Alignment(0, 0);
		inner.pointX = new Alignment(0, 0);
		inner.pointY = new Alignment(0, 0);
		inner.penXs = new int[5];
		inner.penYs = new int[5];
		inner.segXs = new int[2];
		inner.dashPattern = new int[2];
		inner.edgeCapacity = 512;
		inner.edgeList = new Alignment[inner.edgeCapacity];
		for(int j = 0; j < inner.edgeCapacity; j++)
			inner.edgeList[j] = new Alignment(false, false, false, false, false, false);
		inner.edgeCount = 0;
		edgeLimit = 512;
		edgeList = new Alignment[edgeLimit];
		clipWindow = new MapNode(false, false, false, false);
		workBounds = new MapNode(false, false, false, false);
		subpixelScale = new Alignment(false, false, false, false, false);
		subpixelScale.winding = 0x40000;
		subpixelScale.topX = 0x40000;
		background = new MapNode(-1);
		edgeCapacity = 512;
		edgePool = new EdgeNode[edgeCapacity];
		for(int k = 0; k < edgeCapacity; k++)
			edgePool[k] = new EdgeNode(false);

		poolIndex = 0;
	}

	/**
	 * Hands out the next pooled node with count 0 and no successor, growing the pool by 128 fresh
	 * nodes when it is used up; start and end are left for the caller to set.
	 */
	private EdgeNode allocEdge()
	{
		if(poolIndex == edgeCapacity)
		{
			edgeCapacity += 128;
			EdgeNode grown[] = new EdgeNode[edgeCapacity];
			System.arraycopy(edgePool, 0, grown, 0, poolIndex);
			edgePool = grown;
			for(int i = poolIndex; i < edgeCapacity; i++)
				edgePool[i] = new EdgeNode(false);

		}
		EdgeNode span = edgePool[poolIndex++];
		span.count = 0;
		span.next = null;
		return span;
	}

	/**
	 * Records one polygon side, oriented top to bottom: winding is +1 when the side runs downward
	 * as given and -1 when it had to be flipped. Fill sides (stroke false) go on edgeStartList,
	 * stroke sides on edgeEndList, each pushed at the front.
	 */
	private void addEdge(int x0, int y0, int x1, int y1, boolean stroke)
	{
		// A horizontal side never crosses a row, so it adds nothing to any scanline.
		if(y0 == y1)
			return;
		if(edgeCount == edgeCapacity)
		{
			edgeCapacity += 128;
			Alignment grown[] = new Alignment[edgeCapacity];
			System.arraycopy(edgeList, 0, grown, 0, edgeCount);
			edgeList = grown;
			for(int j = edgeCount; j < edgeCapacity; j++)
				edgeList[j] = new Alignment(false, false, false, false, false, false);

		}
		Alignment edge = edgeList[edgeCount++];
		edge.winding = 1;
		if(y0 > y1)
		{
			edge.topX = x1;
			edge.topY = y1;
			edge.x = x0;
			edge.bottomY = y0;
			edge.winding = -1;
		} else
		{
			edge.topX = x0;
			edge.topY = y0;
			edge.x = x1;
			edge.bottomY = y1;
			edge.winding = 1;
		}
		if(!stroke)
		{
			edge.nextEdge = edgeStartList;
			edgeStartList = edge;
		} else
		{
			edge.nextEdge = edgeEndList;
			edgeEndList = edge;
		}
	}

	/**
	 * Scan-converts one edge chain: edges are bucketed by first row, each row merges its new edges
	 * into the x-sorted active list, walks it left to right counting winding (or parity when
	 * fillMode is 2) in paint.maxY, and emits a span from the edge that makes the count nonzero to
	 * the one that brings it back to zero. In antiAlias mode those spans accumulate per sub-row
	 * and are resolved every fourth row.
	 */
	private void sweep(Alignment edges)
	{
		// Clears the first scanlineCount buckets so chains from an earlier sweep are not picked
		// up.
		for(int k = scanlineCount; --k >= 0;)
			if(scanlineBuckets[k] != null)
				scanlineBuckets[k] = null;

		int activeCount = 0;
		MapNode openPaint = null;
		Alignment spanStart = null;
		for(; edges != null; edges = edges.nextEdge)
		{
			// Keeps edges that overlap the swept rows; one starting above the top is filed under
			// the first row so it still enters the sweep.
			if(edges.topY <= workBounds.maxY && edges.bottomY > workBounds.minX)
			{
				int bucket = edges.topY - workBounds.minX;
				if(bucket < 0)
					bucket = 0;
				edges.nextInBucket = scanlineBuckets[bucket];
				scanlineBuckets[bucket] = edges;
			}
		}

		// Offset of the first output row, width (outputPath.y) times the first pixel row; it grows
		// by one width per finished pixel row.
		outputPath.winding = outputPath.y * clipWindow.minX;
		for(currentY = workBounds.minX; currentY < workBounds.maxY; currentY++)
		{
			// insert edges starting on this row, keeping the list sorted by x
			for(Alignment entering = scanlineBuckets[currentY - workBounds.minX]; entering != null; entering = entering.nextInBucket)
			{
				// Positions the entering edge on the current row before its x is compared for the
				// insertion below.
				entering.advance(currentY);
				if(activeCount == edgeLimit)
				{
					edgeLimit += 256;
					Alignment grown[] = new Alignment[edgeLimit];
					System.arraycopy(edgeList, 0, grown, 0, activeCount);
					edgeList = grown;
				}
				int j;
				for(j = activeCount; j != 0 && edgeList[j - 1].y >= entering.y; j--)
					edgeList[j] = edgeList[j - 1];

				edgeList[j] = entering;
				activeCount++;
			}

			int rowCount = activeCount;
			// Edges that crossed since the previous row are out of order; this bubble sort
			// restores x order and stops at the first pass without swaps, so it is cheap when
			// little has changed.
			for(int last = rowCount; --last >= 0;)
			{
				boolean swapped = false;
				for(int k = 0; k < last; k++)
					if(edgeList[k].y > edgeList[k + 1].y)
					{
						swapped = true;
						Alignment tmp = edgeList[k];
						edgeList[k] = edgeList[k + 1];
						edgeList[k + 1] = tmp;
					}

				if(!swapped)
					break;
			}

			if(antiAlias)
			{
				// First sub-row of a pixel row: the coverage list starts as one node spanning the
				// whole horizontal range with count 0.
				if(activeEdges == null)
				{
					activeEdges = allocEdge();
					activeEdges.start = workBounds.minY;
					activeEdges.end = workBounds.maxX;
				}
				spanHead = activeEdges;
			}
			activeCount = 0;
			for(int k = 0; k < rowCount; k++)
			{
				Alignment edge = edgeList[k];
				// Summing rule: a span opens when the count leaves zero and closes at the edge
				// that returns it to zero, if this paint opened it.
				if(fillMode != 2)
				{
					if(paint.maxY != 0)
					{
						paint.maxY += edge.winding;
						if(paint.maxY == 0 && paint == openPaint)
						{
							if(antiAlias)
								accumulateSpan(spanStart.y, edge.y);
							else
								emitBoundary(spanStart, edge, currentY);
							spanStart = edge;
							openPaint = null;
						}
					} else
					{
						paint.maxY += edge.winding;
						if(openPaint == null)
						{
							spanStart = edge;
							openPaint = paint;
						}
					}
				} else
				if(paint.maxY != 0)
				{
					paint.maxY = 0;
					if(paint == openPaint)
					{
						if(antiAlias)
							accumulateSpan(spanStart.y, edge.y);
						else
							emitBoundary(spanStart, edge, currentY);
						openPaint = null;
						spanStart = edge;
					}
				} else
				{
					paint.maxY = 1;
					if(openPaint == null)
					{
						openPaint = paint;
						spanStart = edge;
					}
				}
				// An edge still reaching below the next row is stepped to it and kept, compacted
				// to the front of edgeList; finished edges drop out.
				if(edge.bottomY > currentY + 1)
				{
					edge.step();
					edgeList[activeCount] = edge;
					activeCount++;
				}
			}

			if(antiAlias)
			{
				// every fourth sub-row, resolve the accumulated coverage into pixel spans
				if((currentY & 3) == 3)
				{
					// Coverage of a partly covered pixel collects in pending for column pendingX
					// and is emitted when a span touches another column; the large starting column
					// means the first partial pixel begins a fresh sum.
					int pendingX = 0x8000000;
					int row = currentY >> 2;
					EdgeNode span = activeEdges;
					int pending = 0;
					do
					{
						if(span.count > 0)
						{
							// A node covered by all four sub-rows absorbs following nodes that are
							// also full, so one run of 255 is emitted instead of several.
							if(span.count == 4)
							{
								for(EdgeNode following = span.next; following != null && following.count >= 4; following = span.next)
								{
									span.end = following.end;
									span.next = following.next;
								}

							}
							int startPx = span.start >> 2;
							int startSub = span.start & 3;
							int endPx = span.end >> 2;
							int endSub = span.end & 3;
							// Each sub-row covering one quarter-pixel column adds 0xff0000; a
							// whole pixel is 4 columns by 4 rows, 16 * 0xff0000 = 0xff00000, which
							// pending >> 20 turns into 255.
							int weight = span.count * 0xff0000;
							if(startPx != endPx)
							{
								if(startSub > 0)
								{
									if(pendingX != startPx)
									{
										if(pending > 0)
										{
											emitSpan(pending >> 20 & 0xff, pendingX, pendingX + 1, row);
											pending = 0;
										}
										pendingX = startPx;
									}
									// Example: a span from sub-pixel 9 to 22 with count 4 adds 3 *
									// 4 * 0xff0000 to pixel 2, later emitted as 191; pixels 3 and
									// 4 get 255, and pixel 5 collects 2 * 4 * 0xff0000, emitted as
									// 127.
									pending += (4 - startSub) * weight;
									startPx++;
								}
								if(startPx < endPx)
								{
									// Whole interior pixels: count * 0xff0000 >> 18 gives 63, 127
									// and 191 for one to three sub-rows; a full count of 4 is
									// written as 255 directly.
									if(span.count != 4)
										emitSpan(weight >> 18 & 0xff, startPx, endPx, row);
									else
										emitSpan(255, startPx, endPx, row);
								}
								if(endSub > 0)
								{
									if(pendingX != endPx)
									{
										if(pending > 0)
										{
											emitSpan(pending >> 20 & 0xff, pendingX, pendingX + 1, row);
											pending = 0;
										}
										pendingX = endPx;
									}
									pending += endSub * weight;
								}
							} else
							{
								if(pendingX != startPx)
								{
									if(pending > 0)
									{
										emitSpan(pending >> 20 & 0xff, pendingX, pendingX + 1, row);
										pending = 0;
									}
									pendingX = startPx;
								}
								pending += (endSub - startSub) * weight;
							}
						}
						if(span.next == null)
							break;
						span = span.next;
					} while(true);
					// The row's list is discarded, so every pooled node is free again and
					// poolIndex can restart at 0; a pool grown beyond 640 is first cut back to
					// 512, printing its size.
					activeEdges = null;
					if(pending > 0)
						emitSpan(pending >> 20 & 0xff, pendingX, pendingX + 1, row);
					if(edgeCapacity - 512 > 128)
					{
						System.out.println(new StringBuffer().append("").append(edgeCapacity).toString());
						edgeCapacity = 512;
						EdgeNode trimmed[] = new EdgeNode[edgeCapacity];
						System.arraycopy(edgePool, 0, trimmed, 0, edgeCapacity);
						edgePool = trimmed;
					}
					poolIndex = 0;
					outputPath.winding += outputPath.y;
				}
			} else
			{
				outputPath.winding += outputPath.y;
			}
		}

	}

	/**
	 * Renders path with the current settings: it clips and sizes the sweep, flattens the path into
	 * the helper's resultPath, then fills it unless fillPaint is MapNode.ROOT and strokes it
	 * unless strokePaint is MapNode.ROOT. Nothing happens when bounds and clipRect do not overlap.
	 */
	public void tracePath(Alignment path)
	{
		if(!bounds.overlaps(clipRect))
			return;
		// Working clip: the overlap of clipRect and bounds grown by two pixels on every side, then
		// held within the output's width and height.
		clipWindow = clipRect.intersect(bounds);
		clipWindow.minY -= 2;
		clipWindow.maxX += 2;
		clipWindow.minX -= 2;
		clipWindow.maxY += 2;
		clipWindow.minY = maxInt(clipWindow.minY, 0);
		clipWindow.maxX = minInt(clipWindow.maxX, outputPath.y);
		clipWindow.minX = maxInt(clipWindow.minX, 0);
		clipWindow.maxY = minInt(clipWindow.maxY, outputPath.count);
		transformedPath = new Alignment(transform);
		if(!antiAlias)
		{
			workBounds.minY = clipWindow.minY;
			workBounds.maxX = clipWindow.maxX;
			workBounds.minX = clipWindow.minX;
			workBounds.maxY = clipWindow.maxY;
		} else
		{
			workBounds.minY = clipWindow.minY << 2;
			workBounds.maxX = clipWindow.maxX << 2;
			workBounds.minX = clipWindow.minX << 2;
			workBounds.maxY = clipWindow.maxY << 2;
			transform.scaleBy(subpixelScale);
		}
		// Number of rows or sub-rows the sweep visits, plus one; sweep clears that many buckets.
		scanlineCount = workBounds.maxY - workBounds.minX + 1;
		innerRasterizer.edgeStartList = null;
		innerRasterizer.edgeEndList = null;
		innerRasterizer.trimEdgeList();
		Rasterizer inner = innerRasterizer;
		Alignment xform = transform;
		inner.pointU.y = 0;
		inner.pointU.x = 0;
		inner.pointV.y = 0;
		inner.pointV.x = 0;
		inner.pointW.y = 0;
		inner.pointW.x = 0;
		inner.pointY.y = 0;
		inner.pointY.x = 0;
		inner.resultPath.clear();
		Alignment subpath = null;
		int i = 0;
		for(int n = path.count; i < n;)
		{
			// Commands line up with xs and ys, one entry per point: 1 starts a subpath, 2 adds a
			// line point, 3 is a quadratic starting at the previous entry and taking two more, 4 a
			// cubic taking three, 5 closes; other codes skip one entry. A finished subpath enters
			// resultPath only if hasEnoughPoints accepts it.
			switch(path.commands[i])
			{
			case 1:
				if(hasEnoughPoints(subpath))
					inner.resultPath.addPoints(subpath.xs, subpath.ys, subpath.count);
				inner.tempPath.reset();
				subpath = inner.tempPath;
				inner.pointU.x = path.xs[i];
				inner.pointU.y = path.ys[i];
				i++;
				xform.transformPoint(inner.pointU, inner.pointV);
				subpath.addPoint(inner.pointV.x, inner.pointV.y);
				break;

			case 2:
				if(subpath == null)
				{
					inner.tempPath.reset();
					subpath = inner.tempPath;
				}
				inner.pointU.x = path.xs[i];
				inner.pointU.y = path.ys[i];
				xform.transformPoint(inner.pointU, inner.pointV);
				subpath.addPoint(inner.pointV.x, inner.pointV.y);
				i++;
				break;

			case 3:
				if(subpath == null)
				{
					inner.tempPath.reset();
					subpath = inner.tempPath;
				}
				inner.pointU.x = path.xs[i - 1];
				inner.pointU.y = path.ys[i - 1];
				xform.transformPoint(inner.pointU, inner.pointV);
				inner.pointU.x = path.xs[i];
				inner.pointU.y = path.ys[i];
				xform.transformPoint(inner.pointU, inner.pointW);
				inner.pointU.x = path.xs[i + 1];
				inner.pointU.y = path.ys[i + 1];
				xform.transformPoint(inner.pointU, inner.pointY);
				// Curve points get 8 fraction bits so subdivision midpoints keep sub-pixel
				// precision; subdivideQuad appends to the helper's tempPath, which is the current
				// subpath.
				int qx0 = inner.pointV.x << 8;
				int qy0 = inner.pointV.y << 8;
				int qx1 = inner.pointW.x << 8;
				int qy1 = inner.pointW.y << 8;
				int qx2 = inner.pointY.x << 8;
				int spreadX = (qx0 + qx2) - qx1 << 2;
				if(spreadX < 0)
					spreadX = -spreadX;
				int qy2 = inner.pointY.y << 8;
				int spreadY = (qy0 + qy2) - qy1 << 2;
				if(spreadY < 0)
					spreadY = -spreadY;
				if(spreadX < spreadY)
					spreadX = spreadY;
				// depth counts base-4 digits of the larger bend measure over 16, and level is
				// depth / 2 + 1: a measure of 1000 gives 62, 15, 3, so depth 4 and level 3, at
				// most four chords; under 16 gives level 1, the plain chord.
				int depth = 1;
				for(int rest = spreadX / 16; rest > 0; rest >>= 2)
					depth++;

				i += 2;
				inner.subdivideQuad(qx0, qy0, qx1, qy1, qx2, qy2, depth / 2 + 1);
				break;

			case 4:
				if(subpath == null)
				{
					inner.tempPath.reset();
					subpath = inner.tempPath;
				}
				inner.pointU.x = path.xs[i - 1];
				inner.pointU.y = path.ys[i - 1];
				xform.transformPoint(inner.pointU, inner.pointV);
				inner.pointU.x = path.xs[i];
				inner.pointU.y = path.ys[i];
				xform.transformPoint(inner.pointU, inner.pointW);
				inner.pointU.x = path.xs[i + 1];
				inner.pointU.y = path.ys[i + 1];
				xform.transformPoint(inner.pointU, inner.pointX);
				inner.pointU.x = path.xs[i + 2];
				inner.pointU.y = path.ys[i + 2];
				xform.transformPoint(inner.pointU, inner.pointY);
				inner.subdivideCubic(inner.pointV.x << 8, inner.pointV.y << 8, inner.pointW.x << 8, inner.pointW.y << 8, inner.pointX.x << 8, inner.pointX.y << 8, inner.pointY.x << 8, inner.pointY.y << 8);
				i += 3;
				break;

			case 5:
				if(subpath != null)
					subpath.close();
				if(hasEnoughPoints(subpath))
					inner.resultPath.addPoints(subpath.xs, subpath.ys, subpath.count);
				subpath = null;
				i++;
				break;

			default:
				i++;
				break;
			}
		}

		if(hasEnoughPoints(subpath))
			inner.resultPath.addPoints(subpath.xs, subpath.ys, subpath.count);
		// Fill: each consecutive point pair of every collected subpath becomes an edge on
		// edgeStartList; resultPath.y is the subpath count, xs[k] a subpath's first point index
		// and ys[k] its length.
		if(fillPaint != MapNode.ROOT)
		{
			paint = fillPaint;
			paint.reset(transformedPath);
			for(int k = 0; k < inner.resultPath.y; k++)
			{
				int first = inner.resultPath.xs[k];
				int end = first + inner.resultPath.ys[k];
				for(int p = first; p < end - 1; p++)
					inner.addEdge(inner.resultPath.pathX[p], inner.resultPath.pathY[p], inner.resultPath.pathX[p + 1], inner.resultPath.pathY[p + 1], false);

				// Filling treats every subpath as a closed polygon, so one not marked closed gets
				// an edge from its last point back to its first.
				if(!inner.resultPath.isClosedAt(k))
					inner.addEdge(inner.resultPath.pathX[end - 1], inner.resultPath.pathY[end - 1], inner.resultPath.pathX[first], inner.resultPath.pathY[first], false);
			}

			sweep(innerRasterizer.edgeStartList);
			resetEdgeList();
			innerRasterizer.trimEdgeList();
			innerRasterizer.edgeStartList = null;
		}
		// Stroke: the helper receives the half width, cap style, join style (this object's
		// edgeCount) and miter limit, then the scaled dash lengths and phase.
		if(strokePaint != MapNode.ROOT)
		{
			initPoint(innerRasterizer.extent, strokeWidth, transform);
			innerRasterizer.capStyle = capStyle;
			innerRasterizer.fillMode = edgeCount;
			innerRasterizer.edgeLimit = miterLimit << 8;
			int intervals[];
			if(dashPattern != null)
			{
				int length = dashPattern.length;
				intervals = new int[length];
				System.arraycopy(dashPattern, 0, intervals, 0, length);
				for(int k = 0; k < length; k++)
				{
					// Dash lengths go through the same << 8 and transform.scale as the width;
					// positive results shorter than 0x10000 become 0x10000.
					int scaled = intervals[k] << 8;
					if(scaled != 0)
						scaled = transform.scale(scaled);
					if(scaled > 0 && scaled < 0x10000)
						scaled = 0x10000;
					intervals[k] = scaled;
				}

			} else
			{
				intervals = null;
			}
			innerRasterizer.dashIntervals = intervals;
			int phase = dashPhase << 8;
			if(phase != 0)
			{
				phase = transform.scale(phase);
				if(phase > 0 && phase < 0x10000)
					phase = 0x10000;
			}
			innerRasterizer.poolIndex = phase;
			fillMode = 1;
			paint = strokePaint;
			paint.reset(transformedPath);
			inner.flatPath = inner.resultPath;
			// Miter threshold from limit L in 16.16: 2/L^2 - 1 is the dot product of the two
			// segment directions at which the miter length reaches L times the width, so L = 2.0
			// gives -0.5 and turns up to 120 degrees are mitered. L of 1.0 or less is set to 1.0
			// with threshold 0, mitering turns up to 90 degrees.
			if(inner.edgeLimit > 0x10000)
				inner.miterLimit = divFixed(0x20000, mulFixed(inner.edgeLimit, inner.edgeLimit)) - 0x10000;
			else
				inner.miterLimit = (inner.edgeLimit = 0x10000) - 0x10000;
			// round caps or joins need a pen outline of the stroke width
			if(inner.capStyle == 2 || inner.fillMode == 2)
			{
				// Pen radius in whole units, the larger half-width axis rounded; the ellipse's
				// commands are flattened like a user path, but into the helper's tempPath without
				// a transform.
				int radius = Math.max(inner.extent.x + 32768 >> 16, inner.extent.y + 32768 >> 16);
				Alignment circle = Alignment.ellipse(0 - radius, 0 - radius, 2 * radius, 2 * radius);
				inner.pointV.y = 0;
				inner.pointV.x = 0;
				Alignment outline = null;
				int k = 0;
				for(int n = circle.count; k < n;)
				{
					switch(circle.commands[k])
					{
					case 1:
						inner.tempPath.reset();
						outline = inner.tempPath;
						inner.pointV.x = circle.xs[k];
						inner.pointV.y = circle.ys[k];
						outline.addPoint(inner.pointV.x, inner.pointV.y);
						k++;
						break;

					case 2:
						inner.pointV.x = circle.xs[k];
						inner.pointV.y = circle.ys[k];
						k++;
						outline.addPoint(inner.pointV.x, inner.pointV.y);
						break;

					case 4:
						inner.subdivideCubic(circle.xs[k - 1] << 8, circle.ys[k - 1] << 8, circle.xs[k] << 8, circle.ys[k] << 8, circle.xs[k + 1] << 8, circle.ys[k + 1] << 8, circle.xs[k + 2] << 8, circle.ys[k + 2] << 8);
						k += 3;
						break;

					case 5:
						outline.close();
						k++;
						break;

					default:
						k++;
						break;
					}
				}

				outline.close();
				inner.sourcePath = new Alignment(inner.tempPath.xs, inner.tempPath.ys, inner.tempPath.count, inner.tempPath.count);
				inner.shiftedPath = new Alignment(inner.tempPath.count, false);
			}
			// Strokes with a half width under 1.0 on both axes are not outlined, and the stroke
			// sweep below then finds no edges.
			if(inner.extent.x >= 0x10000 || inner.extent.y >= 0x10000)
			{
				int total = 0;
				if(inner.dashIntervals != null)
				{
					// Any negative length, or a total that is not positive, turns dashing off and
					// the path is stroked solid.
					for(int k = inner.dashIntervals.length; --k >= 0;)
					{
						if(inner.dashIntervals[k] < 0)
						{
							inner.dashIntervals = null;
							break;
						}
						total += inner.dashIntervals[k];
					}

					if(total <= 0)
						inner.dashIntervals = null;
				}
				if(inner.dashIntervals != null)
				{
					inner.dashedResult.clear();
					Alignment source = inner.flatPath;
					int subpathCount = source.y;
					inner.strokeOutline.clear();
					for(int s = 0; s < subpathCount; s++)
					{
						boolean on = true;
						int offset = 0;
						int intervalIndex = 0;
						int firstSubpath = inner.dashedResult.y;
						Alignment dashedLines = new Alignment(0, false);
						int length = source.ys[s];
						dashedLines.xs = new int[length + 1];
						dashedLines.ys = new int[length + 1];
						System.arraycopy(source.pathX, source.xs[s], dashedLines.xs, 0, length);
						System.arraycopy(source.pathY, source.xs[s], dashedLines.ys, 0, length);
						dashedLines.count = length;
						int n = inner.dashIntervals.length;
						// skip whole intervals covered by the dash phase
						while(offset != inner.poolIndex && offset + inner.dashIntervals[intervalIndex] <= inner.poolIndex)
						{
							offset += inner.dashIntervals[intervalIndex];
							if(++intervalIndex == n)
								intervalIndex = 0;
							on = !on;
						}

						// Length left in the current interval after the phase: for lengths {4.0,
						// 2.0} and phase 5.0, the first interval is skipped (offset 4.0, now off)
						// and 1.0 of the gap remains.
						int remaining = (offset + inner.dashIntervals[intervalIndex]) - inner.poolIndex;
						if(dashedLines.count > 1)
						{
							int point = 1;
							int x = dashedLines.xs[0];
							int y = dashedLines.ys[0];
							while(point < dashedLines.count)
							{
								inner.dashSegment.reset();
								inner.dashSegment.addPoint(x, y);
								while(remaining > 0 && point < dashedLines.count)
								{
									int nextX = dashedLines.xs[point];
									int nextY = dashedLines.ys[point];
									int dy = nextY - y;
									int dx = nextX - x;
									// Segment length in 16.16; a zero-length segment counts as 2,
									// a tiny nonzero length, so the division below never sees
									// zero.
									int dist = hypotFixed(dx << 16, dy << 16);
									if(dist == 0)
										dist = 2;
									if(dist > remaining)
									{
										// Cuts the segment where the interval ends at fraction
										// remaining / dist, so a 4.0-long segment with 1.0
										// remaining ends the dash a quarter of the way along.
										int fraction = divFixed(remaining, dist);
										x += roundFixed(mulFixed(dx << 16, fraction));
										y += roundFixed(mulFixed(dy << 16, fraction));
										inner.dashSegment.addPoint(x, y);
										remaining = 0;
									} else
									{
										inner.dashSegment.addPoint(nextX, nextY);
										x = nextX;
										remaining -= dist;
										y = nextY;
										point++;
									}
								}

								// A dash of one point has no direction for a cap, so unless
								// capStyle is 1 a second point is added toward the next path
								// point, or at the subpath's end toward the last point, or the one
								// before it if the dash sits on the last.
								if(inner.capStyle != 1 && inner.dashSegment.count == 1)
								{
									int towardX;
									int towardY;
									if(point >= dashedLines.count)
									{
										towardX = dashedLines.xs[point - 1];
										towardY = dashedLines.ys[point - 1];
										if(x == towardX && y == towardY && point > 1)
										{
											towardX = dashedLines.xs[point - 2];
											towardY = dashedLines.ys[point - 2];
										}
									} else
									{
										towardX = dashedLines.xs[point];
										towardY = dashedLines.ys[point];
									}
									int dy = towardY - y;
									int dx = towardX - x;
									if(dx != 0 || dy != 0)
									{
										int largest = absValue(dx);
										int absDy = absValue(dy);
										if(largest < absDy)
											largest = absDy;
										int capX = x + roundFixed(divFixed(dx << 13, largest));
										int capY = y + roundFixed(divFixed(dy << 13, largest));
										inner.dashSegment.addPoint(capX, capY);
									}
								}
								// Only on intervals are kept; gaps are measured but dropped.
								if(on)
									inner.dashedResult.addPoints(inner.dashSegment.xs, inner.dashSegment.ys, inner.dashSegment.count);
								if(++intervalIndex == n)
									intervalIndex = 0;
								remaining = inner.dashIntervals[intervalIndex];
								on = !on;
							}

						} else
						if(on)
							inner.dashedResult.addPoints(dashedLines.xs, dashedLines.ys, dashedLines.count);
						// join the last dash with the first one when the subpath is closed
						if(inner.dashedResult.y - firstSubpath > 1 && inner.dashedResult.pathX[inner.dashedResult.xs[firstSubpath]] == inner.dashedResult.pathX[inner.dashedResult.count - 1] && inner.dashedResult.pathY[inner.dashedResult.xs[firstSubpath]] == inner.dashedResult.pathY[inner.dashedResult.count - 1])
						{
							// A subpath with more than one dash whose last dash ends where its
							// first dash starts: the first dash's other points are pushed onto the
							// end and the first dash is removed, making one dash across the start
							// point.
							for(int m = 1 + inner.dashedResult.xs[firstSubpath]; m < inner.dashedResult.xs[firstSubpath] + inner.dashedResult.ys[firstSubpath]; m++)
								inner.dashedResult.pushPoint(inner.dashedResult.pathX[m], inner.dashedResult.pathY[m]);

							inner.dashedResult.removeSubpath(firstSubpath);
						}
					}

					inner.flatPath = inner.dashedResult;
				}
				Alignment flatPath = inner.flatPath;
				int subpaths = flatPath.y;
				inner.strokeOutline.clear();
				for(int s = 0; s < subpaths; s++)
				{
					int length = flatPath.ys[s];
					inner.tempPath.xs = new int[length + 1];
					inner.tempPath.ys = new int[length + 1];
					int px[] = inner.tempPath.xs;
					int py[] = inner.tempPath.ys;
					System.arraycopy(flatPath.pathX, flatPath.xs[s], px, 0, length);
					System.arraycopy(flatPath.pathY, flatPath.xs[s], py, 0, length);
					int last = 0;
					boolean closed = false;
					// drop repeated points
					for(int k = 1; k < length; k++)
					{
						// last advances only for a point that differs from the previous kept one,
						// and the copy is skipped while nothing has been dropped yet.
						if((px[last] != px[k] || py[last] != py[k]) && k != ++last)
						{
							px[last] = px[k];
							py[last] = py[k];
						}
					}

					// A subpath ending on its first point is closed; its spare slot gets a copy of
					// point 1, so the final segment can look ahead and build the join at the start
					// point.
					if(last > 0 && px[last] == px[0] && py[last] == py[0])
					{
						closed = true;
						px[last + 1] = px[1];
						py[last + 1] = py[1];
					}
					final int count = last + 1;
					if(count == 0)
						continue;
					if(count != 1)
					{
						int x0 = px[0];
						int y0 = py[0];
						int x1 = px[1];
						int y1 = py[1];
						int dx = x1 - x0;
						int dy = y1 - y0;
						int len = hypotFixed(dx << 16, dy << 16);
						if(len == 0)
							len = 2;
						// Unit direction of the first segment in 16.16; offX and offY below are
						// the half width turned a quarter turn from it, the sideways offset of the
						// segment's long sides.
						int dirX = divFixed(dx << 16, len);
						int dirY = divFixed(dy << 16, len);
						int offX = roundFixed(mulFixed(inner.extent.x, dirY));
						int offY = roundFixed(mulFixed(inner.extent.y, dirX));
						if(!closed)
							switch(inner.capStyle)
							{
							case 2:
								inner.offsetPath(x0, y0);
								inner.strokeOutline.addPoints(inner.shiftedPath.xs, inner.shiftedPath.ys, inner.shiftedPath.count);
								break;

							case 3:
								// Square cap: the start moves back by the half width along the
								// segment, and the last segment's end moves forward the same way.
								x0 -= roundFixed(mulFixed(inner.extent.x, dirX));
								y0 -= roundFixed(mulFixed(inner.extent.y, dirY));
								break;

							default:
								break;
							}
						for(int k = 1; k < count; k++)
						{
							boolean lastSegment = k == count - 1;
							if(lastSegment && !closed)
								switch(inner.capStyle)
								{
								case 2:
									inner.offsetPath(x1, y1);
									inner.strokeOutline.addPoints(inner.shiftedPath.xs, inner.shiftedPath.ys, inner.shiftedPath.count);
									break;

								case 3:
									x1 += roundFixed(mulFixed(inner.extent.x, dirX));
									y1 += roundFixed(mulFixed(inner.extent.y, dirY));
									break;

								default:
									break;
								}
							int segEndY = y1;
							// The segment's quadrilateral: start and end corners on one side, then
							// end and start on the other, and back to the first corner.
							inner.penXs[4] = inner.penXs[0] = x0 - offX;
							inner.penYs[4] = inner.penYs[0] = y0 + offY;
							inner.penXs[1] = x1 - offX;
							inner.penYs[1] = segEndY + offY;
							inner.penXs[2] = x1 + offX;
							inner.penYs[2] = segEndY - offY;
							inner.penXs[3] = x0 + offX;
							inner.penYs[3] = y0 - offY;
							inner.strokeOutline.addPolygon(inner.penXs, inner.penYs, 5, 7);
							int nextX;
							int nextDirX;
							int nextDirY;
							if(lastSegment && !closed)
							{
								nextX = x1;
								nextDirY = dirY;
								nextDirX = dirX;
								y1 = segEndY;
							} else
							{
								nextX = px[k + 1];
								int ndx = nextX - x1;
								y1 = py[k + 1];
								int ndy = y1 - segEndY;
								int nextLen = hypotFixed(ndx << 16, ndy << 16);
								if(nextLen == 0)
									nextLen = 2;
								nextDirX = divFixed(ndx << 16, nextLen);
								nextDirY = divFixed(ndy << 16, nextLen);
								offX = roundFixed(mulFixed(inner.extent.x, nextDirY));
								offY = roundFixed(mulFixed(inner.extent.y, nextDirX));
								// A straight continuation needs no join; the next segment starts
								// where this one ended.
								if(nextDirX == dirX && nextDirY == dirY)
								{
									y0 = segEndY;
									x0 = x1;
								} else
								{
									// The sign of cross picks the side of the turn the join is
									// built on; offX and offY already belong to the next segment
									// here.
									int cross = mulFixed(nextDirY, dirX) - mulFixed(nextDirX, dirY);
									switch(inner.fillMode)
									{
									case 1:
										// Miter while the directions' dot product is at or above
										// the helper's threshold; sharper turns fall through to
										// the two-point join.
										if(mulFixed(nextDirX, dirX) + mulFixed(nextDirY, dirY) >= inner.miterLimit)
										{
											int sumX = nextDirX + dirX;
											if(sumX == 0)
												sumX = 2;
											int sumY = nextDirY + dirY;
											if(sumY == 0)
												sumY = 2;
											if(cross < 0)
											{
												inner.segXs[0] = x1 - offX;
												inner.dashPattern[0] = segEndY + offY;
												inner.segXs[1] = x1;
												inner.dashPattern[1] = segEndY;
												int reach;
												// The miter point is where the two segments' sides
												// on this side meet: the two corners differ by reach
												// times the sum of the directions, so reach is that
												// difference divided by the sum, using the component
												// with the larger sum to keep the divisor away from
												// zero. Zero sums were replaced by 2.
												if(Math.abs(sumX) >= Math.abs(sumY))
													reach = divFixed(inner.segXs[0] - inner.penXs[1] << 16, sumX);
												else
													reach = divFixed(inner.dashPattern[0] - inner.penYs[1] << 16, sumY);
												inner.strokeOutline.beginJoin(1, inner.penXs[1] + roundFixed(mulFixed(reach, dirX)), inner.penYs[1] + roundFixed(mulFixed(reach, dirY)));
												inner.strokeOutline.addJoin(1, inner.segXs, inner.dashPattern, 2);
												x0 = x1;
												y0 = segEndY;
												break;
											}
											inner.segXs[0] = x1;
											inner.dashPattern[0] = segEndY;
											inner.segXs[1] = x1 + offX;
											inner.dashPattern[1] = segEndY - offY;
											int reach;
											if(Math.abs(sumX) >= Math.abs(sumY))
												reach = divFixed(inner.segXs[1] - inner.penXs[2] << 16, sumX);
											else
												reach = divFixed(inner.dashPattern[1] - inner.penYs[2] << 16, sumY);
											inner.strokeOutline.beginJoin(2, inner.penXs[2] + roundFixed(mulFixed(reach, dirX)), inner.penYs[2] + roundFixed(mulFixed(reach, dirY)));
											inner.strokeOutline.addJoin(1, inner.segXs, inner.dashPattern, 2);
											x0 = x1;
											y0 = segEndY;
											break;
										}
										// too sharp for a miter: fall through to a bevel

									default:
										// Two-point join: the joint and the next segment's corner
										// on the side chosen by the sign of cross.
										if(cross >= 0)
										{
											inner.segXs[0] = x1;
											inner.dashPattern[0] = segEndY;
											inner.segXs[1] = x1 + offX;
											inner.dashPattern[1] = segEndY - offY;
										} else
										{
											inner.segXs[0] = x1 - offX;
											inner.dashPattern[0] = segEndY + offY;
											inner.segXs[1] = x1;
											inner.dashPattern[1] = segEndY;
										}
										inner.strokeOutline.addJoin(1, inner.segXs, inner.dashPattern, 2);
										x0 = x1;
										y0 = segEndY;
										break;

									case 2:
										y0 = segEndY;
										x0 = x1;
										// Round join: the pen outline is stamped at the joint.
										inner.offsetPath(x1, segEndY);
										inner.strokeOutline.addPoints(inner.shiftedPath.xs, inner.shiftedPath.ys, inner.shiftedPath.count);
										break;
									}
								}
							}
							x1 = nextX;
							dirX = nextDirX;
							dirY = nextDirY;
						}

					} else
					if(inner.capStyle == 2)
					{
						// A subpath that collapsed to one point is drawn, as a dot, only with
						// round caps.
						inner.offsetPath(px[0], py[0]);
						inner.strokeOutline.addPoints(inner.shiftedPath.xs, inner.shiftedPath.ys, inner.shiftedPath.count);
					}
				}

				// Every stroke outline becomes edges on edgeEndList between consecutive points
				// only, with no closing edge added; the quadrilaterals end on their first corner.
				for(int k = 0; k < inner.strokeOutline.y; k++)
				{
					int p = inner.strokeOutline.xs[k];
					for(int end = p + inner.strokeOutline.ys[k]; p < end - 1; p++)
						inner.addEdge(inner.strokeOutline.pathX[p], inner.strokeOutline.pathY[p], inner.strokeOutline.pathX[p + 1], inner.strokeOutline.pathY[p + 1], true);

				}

			}
			sweep(innerRasterizer.edgeEndList);
			resetEdgeList();
			innerRasterizer.trimEdgeList();
			innerRasterizer.edgeEndList = null;
		}
	}

	/**
	 * Picks a subdivision level for a cubic with 8 fraction bits from two bend measures: it counts
	 * steps until the first over 16 is used up in base 4 and the second over 16 in base 8, and
	 * hands numSegments / 2 + 1 to flattenCubic.
	 */
	private final void subdivideCubic(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int colinear = (x0 + x3) - x1 << 2;
		if(colinear < 0)
			colinear = -colinear;
		int s1 = (y0 + y3) - y1 << 2;
		if(s1 < 0)
			s1 = -s1;
		if(colinear < s1)
			colinear = s1;
		s1 = (x0 + x3) - 3 * (x1 + x2);
		if(s1 < 0)
			s1 = -s1;
		int s2 = (y0 + y3) - 3 * (y1 + y2);
		if(s2 < 0)
			s2 = -s2;
		if(s1 < s2)
			s1 = s2;
		s2 = colinear / 16;
		int numSegments = 1;
		for(int s3 = s1 / 16; s2 > 0 || s3 > 0;)
		{
			s3 >>= 3;
			numSegments++;
			s2 >>= 2;
		}

		flattenCubic(x0, y0, x1, y1, x2, y2, x3, y3, numSegments / 2 + 1);
	}

	/**
	 * Flattens a quadratic with 8 fraction bits into tempPath by midpoint splits. Output x is
	 * truncated and y rounded to whole units: 0x380 (3.5) becomes row 4 as y but 3 as x. At level
	 * 1 the chord is added as is.
	 */
	private final void subdivideQuad(int x0, int y0, int x1, int y1, int x2, int y2, int level)
	{
		int y1Px = (y0 + 128) / 256;
		int y2Px = (y2 + 128) / 256;
		int rows = y2Px - y1Px;
		if(level == 1)
		{
			tempPath.addPoint(x0 >> 8, y1Px);
			tempPath.addPoint(x2 >> 8, y2Px);
			return;
		}
		boolean flag = false;
		// A piece spanning at most 8 rows and 8 columns becomes its chord, or nothing if it stays
		// on one row; one with few rows but wider than that is split only where it crosses rows.
		if(absValue(rows) <= 8)
		{
			if(absValue(x0 - x2) <= 8 << 8)
			{
				if(rows != 0)
				{
					tempPath.addPoint(x0 >> 8, y1Px);
					tempPath.addPoint(x2 >> 8, y2Px);
				}
				return;
			}
			flag = true;
		}
		int midX_12 = (x1 + x2) / 2;
		int midY_12 = (y1 + y2) / 2;
		int midX_01 = (x0 + x1) / 2;
		int midY_01 = (y0 + y1) / 2;
		int midX_012 = (midX_12 + midX_01) / 2;
		int midY_012 = (midY_12 + midY_01) / 2;
		if(!flag)
		{
			subdivideQuad(x0, y0, midX_01, midY_01, midX_012, midY_012, level - 1);
			subdivideQuad(midX_012, midY_012, midX_12, midY_12, x2, y2, level - 1);
			return;
		}
		// Wide but low piece: the first half is recursed into only if its rounded end row differs
		// from its start row, the second whenever its end y differs from the midpoint y in raw
		// units; if neither, the chord is added.
		int startRow = (y0 + 128) / 256;
		int firstRows = (midY_012 + 128) / 256 - startRow;
		if(firstRows != 0)
			subdivideQuad(x0, y0, midX_01, midY_01, midX_012, midY_012, level - 1);
		int secondRows = y2 - midY_012;
		if(secondRows != 0)
			subdivideQuad(midX_012, midY_012, midX_12, midY_12, x2, y2, level - 1);
		if(firstRows == 0 && secondRows == 0)
		{
			tempPath.addPoint(x0 >> 8, y1Px);
			tempPath.addPoint(x2 >> 8, y2Px);
		}
	}

	/**
	 * Cubic counterpart of subdivideQuad with the same rounding, stop rules and levels, splitting
	 * at the curve's parameter midpoint through three rounds of midpoints.
	 */
	private final void flattenCubic(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int level)
	{
		int y1Px = (y0 + 128) / 256;
		int y2Px = (y3 + 128) / 256;
		int rows = y2Px - y1Px;
		if(level == 1)
		{
			tempPath.addPoint(x0 >> 8, y1Px);
			tempPath.addPoint(x3 >> 8, y2Px);
			return;
		}
		boolean flag = false;
		if(absValue(rows) <= 8)
		{
			if(absValue(x0 - x3) <= 8 << 8)
			{
				if(rows != 0)
				{
					tempPath.addPoint(x0 >> 8, y1Px);
					tempPath.addPoint(x3 >> 8, y2Px);
				}
				return;
			}
			flag = true;
		}
		int midX_12 = (x1 + x2) / 2;
		int midY_12 = (y1 + y2) / 2;
		int midX_23 = (x2 + x3) / 2;
		int midY_23 = (y2 + y3) / 2;
		int midX_01 = (x0 + x1) / 2;
		int midY_01 = (y0 + y1) / 2;
		int midX_012 = (midX_01 + midX_12) / 2;
		int midY_012 = (midY_01 + midY_12) / 2;
		int midX_123 = (midX_12 + midX_23) / 2;
		int midY_123 = (midY_12 + midY_23) / 2;
		int midX_0123 = (midX_012 + midX_123) / 2;
		int midY_0123 = (midY_012 + midY_123) / 2;
		if(!flag)
		{
			flattenCubic(x0, y0, midX_01, midY_01, midX_012, midY_012, midX_0123, midY_0123, level - 1);
			flattenCubic(midX_0123, midY_0123, midX_123, midY_123, midX_23, midY_23, x3, y3, level - 1);
			return;
		}
		int startRow = (y0 + 128) / 256;
		int firstRows = (midY_0123 + 128) / 256 - startRow;
		if(firstRows != 0)
			flattenCubic(x0, y0, midX_01, midY_01, midX_012, midY_012, midX_0123, midY_0123, level - 1);
		int secondRows = y3 - midY_0123;
		if(secondRows != 0)
			flattenCubic(midX_0123, midY_0123, midX_123, midY_123, midX_23, midY_23, x3, y3, level - 1);
		if(firstRows == 0 && secondRows == 0)
		{
			tempPath.addPoint(x0 >> 8, y1Px);
			tempPath.addPoint(x3 >> 8, y2Px);
		}
	}

	static 
	{
		startCoverage = new int[8];
		endCoverage = new int[8];
		for(int k = 0; k < 8; k++)
		{
			startCoverage[k] = 255 * (8 - k) / 8;
			endCoverage[k] = 255 * k / 8;
		}
		// atanTable[n] = atan(n / 2^tableShift) in 16-bit angle units (65536 = 360 degrees),
		// for ratios 0..1, so atanTable[64] = 8192.
		tableShift = 6;
		int len = (1 << tableShift) + 1;
		short table[] = new short[len];
		for(int k = 0; k < len; k++)
			table[k] = (short)Math.floor(atan((double)k / (1 << tableShift)) * 32768.0 / Math.PI + 0.5);

		atanTable = table;
		// secantTable[n] = 1 / cos(atan(n / 64)) = sqrt(1 + (n / 64)^2) with 30 fraction bits, for
		// hypotFixed; one entry past 64 is read with weight 0.
		secantTable = new int[66];
		for(int k = 0; k < secantTable.length; k++)
			secantTable[k] = (int)Math.floor(Math.sqrt(1.0 + (double)(k * k) / 4096.0) * (1 << 30) + 0.5);
	}

	/**
	 * Arctangent in radians (CLDC has no Math.atan): for 0 <= v <= 1, the series of
	 * atan(v) = 2 atan(v / (1 + sqrt(1 + v^2))), which brings v under 0.42.
	 */
	private static double atan(double v)
	{
		double u = v / (1.0 + Math.sqrt(1.0 + v * v));
		double term = u;
		double sum = 0;
		// Thirty odd terms of the series; u is at most about 0.414 for v up to 1, so each term
		// shrinks by at least u^2, about 0.17, and the tail is far below double precision.
		for(int n = 1; n < 60; n += 2)
		{
			sum += term / n;
			term *= -u * u;
		}
		return 2 * sum;
	}
}

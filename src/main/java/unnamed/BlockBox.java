/*
 * Builds, measures, lays out and paints a box in a layout tree for one element, together with
 * static painting helpers for gradients, bevelled borders, check boxes and text shortening. The
 * element-taking constructors call collectChildren, which flattens inline content into contents as
 * WrappedTextNode items, nested boxes, form inputs and tables. measure fills the minWidth/maxWidth
 * cache guarded by cacheValid, and resetLayout clears it up the parent chain. layout turns
 * contents into positioned children through a Cursor and records availableWidth, margins, size and
 * offsets, which paintContent reads back when the box is drawn. Construction comes first, then
 * layout, which may call measure, and then painting.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Children are Item instances inserted during layout; every non-text entry of contents is handled
 * as a BlockBox there.
 */
public class BlockBox extends Widget {



   /**
    * Moves value toward target by a step growing with pace (up to 1000), snapping to target within
    * 512 or on overshoot. Values are treated as 8-bit fixed point, so 512 is two whole units.
    */
   public static int animateValue(int value, int target, int pace) {
      int speed = Math.min(1000, pace);
      // The values are widened to long so that the product of the distance and speedFP cannot
      // overflow, even for a distance near the full int range.
      long from = value;
      long to = target;
      if (from != to) {
         // Turns pace into a multiplier with 9 fractional bits. Pace 100 gives 3276800 / 13312 =
         // 246, which moves about 48% of the distance per call. Pace 1000 gives 2461, which
         // overshoots and is then clamped.
         long speedFP = ((long) speed << 15) / 13312L;
         boolean positive = from < to;
         // The multiply happens before the shift. From 0 toward 10000 at pace 100: 10000 * 246 >>
         // 9 = 4804.
         from += (to - from) * speedFP >> 9;
         if (positive) {
            if (from > to) from = to;
         } else if (from < to) from = to;
         if (Math.abs(to - from) < 512L) from = to;
      }
      // The cast is lossless because the result always lies between value and target.
      return (int) from;
   }
   /**
    * A single suffix shared by every caller of abbreviate. It starts as "..." in the static
    * initializer and is replaced for all later calls by setEllipsis.
    */
   private static String ellipsis;

   public static String getEllipsis() {
      return ellipsis;
   }

   /**
    * Sizes the frame from the item's current width and height, so the item must already have its
    * bounds.
    */
   public static void paintNodeFrame(CanvasPainter g, int x, int y, Item box) {
      paintRaisedBorder(g, x, y, box.getWidth(), box.getHeight());
   }

   /**
    * Both call sites in wrapText pass breakWords as true; maxLines is either -1 or a limit such as
    * 1 or Integer.MAX_VALUE.
    */
   private static String[] wrapLines(TextRenderer font, String text, int maxWidth, int maxLines, boolean breakWords) {	
      return TextLayout.wrapText(font, text, maxWidth, maxLines, null, breakWords);
   }

   /**
    * Reads the shared ellipsis at call time, so a setEllipsis call affects every later
    * abbreviation.
    */
   public static String abbreviate(String text, TextRenderer font, int maxWidth, boolean ignoreSpaces) {	
      return abbreviateWith(text, font, maxWidth, ignoreSpaces, ellipsis);
   }

   /**
    * Mixes each RGB channel linearly, with factor in 0..256: 0 yields c0, 256 yields c1, and the
    * alpha byte is dropped. For black to 0x0000FF at factor 128, blue is 255 * 128 >>> 8 = 127.
    */
   private static int blendColor(int c0, int c1, int factor) {
      int inv = 256 - factor;
      // The red products can reach the sign bit (0xFF0000 * 256 = 0xFF000000). The unsigned shift
      // still brings them down correctly before masking.
      return (c0 & 0xFF0000) * inv + (c1 & 0xFF0000) * factor >>> 8 & 0xFF0000 |
      (c0 & 0xFF00) * inv + (c1 & 0xFF00) * factor >>> 8 & 0xFF00 |
      (c0 & 0xFF) * inv + (c1 & 0xFF) * factor >>> 8;
   }
   /**
    * The element whose style supplies every property read in measure, layout and painting.
    */
   public Element2 node;
   /**
    * Filled once by collectChildren. layout walks it in order and inserts or appends each entry as
    * a real child.
    */
   public Vector contents;
   /**
    * Fixed at construction from the flag passed in. It decides focusing, takesFocus and the
    * selection outline.
    */
   public final boolean replaced;
   /**
    * Set at the start of layout and cleared only by resetLayout.
    */
   public boolean layoutDone;
   /**
    * True once measure has run. getMinWidth and getMaxWidth do not recompute until resetLayout
    * clears it, whatever width they are asked about.
    */
   public boolean cacheValid;
   /**
    * The width given to the last layout call. paintContent resolves margin, border and padding
    * lengths against it, so painting before any layout resolves them against 0.
    */
   public int availableWidth;
   /**
    * Resolved in layout, and possibly overwritten by the automatic margin share. paintContent uses
    * it to find the left border.
    */
   public int marginLeft;
   public int marginRight;
   /**
    * How far the box's bounds were moved left and up so that children at negative positions fit;
    * paintContent adds it back.
    */
   public int offsetX;
   public int offsetY;
   /**
    * The outer width and height including insets; they are set by layout, and height may come from
    * an anchored length.
    */
   public int width;
   public int height;
   /**
    * Both include paddingBorderMargin once measure has stored them.
    */
   public int minWidth;
   public int maxWidth;
   /**
    * Set only for img elements whose document returns an Image2. When present, layout sizes the
    * box to the image and skips child layout.
    */
   public Image2 image;

   /**
    * Sum of the value resolved from style property 52 against availWidth plus the fixed values of
    * properties 27, 25, 41, 39, 46 and 44. measure() adds the same six fixed values as padding,
    * border and margin.
    */
   public final int computeOuterWidth(int availWidth) {
      Style style = node.style;
      return style.resolveLength(52, availWidth)
            + style.getFixed(27) + style.getFixed(25)
            + style.getFixed(41) + style.getFixed(39)
            + style.getFixed(46) + style.getFixed(44);
   }

   /**
    * Converts to 8-bit fixed point, for example 3 becomes 768.
    */
   public static int toFixed(int i) {
      return i << 8;
   }

   /**
    * Uses an arithmetic shift, so negative values round toward negative infinity: -1 becomes -1,
    * and 767 becomes 2.
    */
   public static int fromFixed(int i) {
      return i >> 8;
   }

   /**
    * Only boxes created as replaced report that they take focus.
    */
   public final boolean takesFocus() {
      return this.replaced;
   }   

   /**
    * A static setter, so it changes the suffix for every box and every abbreviate call.
    */
   public static void setEllipsis(String ellipsis) {
      BlockBox.ellipsis = ellipsis;
   }
   /**
    * Start and end colours of the vertical gradient that paintRaisedBorder fills inside the outset
    * border.
    */
   private static int highlightColor = 16251903;
   private static int shadowColor = 13098487;

   /**
    * Takes effect on the next paintRaisedBorder call for all boxes.
    */
   public static void setBorderColors(int highlight, int shadow) {
      BlockBox.highlightColor = highlight;
      BlockBox.shadowColor = shadow;
   }
   /**
    * The colour tables are filled in the static initializer. paintBevelBorder indexes them by row
    * 0..2, and the two-column tables hold gradient start and end colours.
    */
   private static int[][] outerBorderColors;

   private static int[] outerBorderEdgeColors;
   private static int[][] innerBorderColors;
   private static int[][] innerBorderEdgeColors;
   private static int[] innerBorderCornerColors;
   private static int[][] insetBorderColors;
   private static int[] insetBorderEdgeColors;
   private static int[][] insetBorderCornerColors;
   private static int[][] bevelBorderColors;
   private static int[] bevelBorderEdgeColors;

   /**
    * Passes the second table set. insetBorderCornerColors, with two entries per row, supplies the
    * side gradients, and bevelBorderColors with bevelBorderEdgeColors supplies the bottom rows.
    */
   public static void paintBevelBorderOuter(CanvasPainter g, int x, int y, int w, int h) {
      paintBevelBorder(g, x, y, w, h, insetBorderColors, insetBorderEdgeColors, insetBorderCornerColors, bevelBorderColors, bevelBorderEdgeColors);
   }

   /**
    * Passes the default tables by role: outer ones for the top corners and top rows,
    * innerBorderColors for the side gradients, innerBorderEdgeColors for the bottom corners and
    * innerBorderCornerColors for the bottom rows.
    */
   public static void paintOutsetBorder(CanvasPainter g, int x, int y, int w, int h) {
      paintBevelBorder(g, x, y, w, h, outerBorderColors, outerBorderEdgeColors, innerBorderColors, innerBorderEdgeColors, innerBorderCornerColors);
   }

   /**
    * The gradient is inset 3 px on each side to sit just inside the 3-px bevel. A 20 x 20 box gets
    * a 14 x 14 gradient.
    */
   public static void paintRaisedBorder(CanvasPainter g, int x, int y, int w, int h) {
      paintOutsetBorder(g, x, y, w, h);
      paintVerticalGradient(g, highlightColor, shadowColor, x + 3, y + 3, w - 6, h - 6);
   }

   /**
    * Draws two ellipses. The first is grown by 2 px on each side: a 1-px ring of bg around a c1
    * fill. The second is inset by border - 1: a 1-px ring of c0 around a fill in colour -1.
    */
   public static void paintBorderLayer(CanvasPainter g, int x, int y, int w, int h, int border, int c0, int c1, int bg) {
      // The decrement makes the inner inset one less than border. A border of 3 gives an inset of
      // 2 and a shrink of 4 in each dimension.
      -- border;
      int dw = border * 2;
      paintBorderRect(g, x - 2, y - 2, w + 4, h + 4, c1, bg, 1);
      paintBorderRect(g, x + border, y + border, w - dw, h - dw, -1, c0, 1);
   }

   /**
    * Draws a check mark as two segments from a shared lower vertex, one up to the right edge and
    * one to the left. margin moves the whole tick up or down. For size 16 the vertex is at (x+6,
    * y+12), the right end at (x+14, y+4) and the left end at (x+2, y+8).
    */
   private static void paintTick(CanvasPainter g, int x, int y, int size, int margin) {
      int xOff = -size / 8;
      int yOff = -size / 4;
      int x0 = x + size / 2, y0 = y + size;
      // The long stroke, from the vertex to the upper right.
      g.drawLineSegment(x0 + xOff, y0 + yOff - margin, x + size + xOff, y + size / 2 + yOff - margin);
      g.drawLineSegment(x0 + xOff, y0 + yOff - margin, x + size / 4 + xOff, y + size * 3 / 4 + yOff - margin);
   }

   /**
    * Fills a full ellipse in bgColor and then a smaller one in innerColor. It leaves the graphics
    * colour set to innerColor.
    */
   private static void paintBorderRect(CanvasPainter g, int x, int y, int w, int h, int innerColor, int bgColor, int ringWidth) {
      g.setColor(bgColor);
      g.fillRoundedRect(x, y, w, h, w, h);
      g.setColor(innerColor);
      // The inner ellipse is inset by ringWidth on every side, leaving a ring of bgColor that thick.
      int dw = w - ringWidth * 2;
      int dh = h - ringWidth * 2;
      g.fillRoundedRect(x + ringWidth, y + ringWidth, dw, dh, dw, dh);
   }

   /**
    * Three nested outlines extend up to 2 px beyond the given rectangle, so the caller's clip must
    * allow for that margin.
    */
   public static void paintFocusRing(CanvasPainter g, int x, int y, int w, int h) {
      g.setColor(-11103760);
      g.drawRectangle(x, y, w, h);
      g.setColor(-8278800);
      g.drawRectangle(x - 1, y - 1, w + 2, h + 2);
      g.setColor(-8278800);
      g.drawRectangle(x - 2, y - 2, w + 4, h + 4);
   }

   /**
    * Uses the current colour. It draws a rectangle inset by 1 px plus four outer 1-px lines that
    * stop 2 px short of each corner, so the corners look cut. It needs w and h of at least 4.
    */
   public static void paintSunkenBorder(CanvasPainter g, int x, int y, int w, int h) {
      g.drawRectangle(x + 1, y + 1, w - 3, h - 3);
      g.fillRectangle(x, y + 2, 1, h - 4);
      g.fillRectangle(x + w - 1, y + 2, 1, h - 4);
      g.fillRectangle(x + 2, y, w - 4, 1);
      g.fillRectangle(x + 2, y + h - 1, w - 4, 1);
   }

   /**
    * The same outline as paintSunkenBorder, with the interior filled first in the same colour.
    */
   public static void paintRidgeBorder(CanvasPainter g, int x, int y, int w, int h) {
      g.fillRectangle(x + 1, y + 1, w - 2, h - 2);
      g.drawRectangle(x + 1, y + 1, w - 3, h - 3);
      g.fillRectangle(x, y + 2, 1, h - 4);
      g.fillRectangle(x + w - 1, y + 2, 1, h - 4);
      g.fillRectangle(x + 2, y, w - 4, 1);
      g.fillRectangle(x + 2, y + h - 1, w - 4, 1);
   }

   /**
    * A replaced box marks its element focused straight away, as refreshBounds(true) does later.
    */
   public BlockBox(Element2 node, boolean replaced) {
      this.contents = new Vector();
      this.node = node;
      this.replaced = replaced;
      // The focus call happens while the box is still being built, before any children are
      // collected.
      if (replaced) node.focus();
   }

   /**
    * Clears the offsets of the last layout; the children keep their places until laid out again.
    */
   private void resetLayoutState() {
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * Removes at most one space. collectChildren collapses runs of whitespace, so there is never
    * more than one trailing space to remove.
    */
   public static void trimTrailingSpace(StringBuffer buf) {
      if (buf.length() > 0 && buf.charAt(buf.length() - 1) == ' ') buf.setLength(buf.length() - 1);
   }

   /**
    * Invalidates this box and every BlockBox ancestor. An ancestor's cached widths and layout
    * include this box, so clearing only this level would leave stale sizes above it.
    */
   public final void resetLayout() {
      // The recursion reaches the outermost BlockBox first, so ancestors are cleared and updated
      // before this box.
      if (this.parent instanceof BlockBox) ((BlockBox) this.parent).resetLayout();
      this.layoutDone = false;
      this.cacheValid = false;
      this.updateBounds();
   }

   /**
    * True when property 36 passes isLength(36, false). Otherwise property 36 must pass
    * isLength(36, true) and the parent must itself be an anchored BlockBox; the chain ends false
    * at the first parent that is not a BlockBox. layout then takes the height from property 36.
    */
   public final boolean isAnchored() {
      return this.node.style.isLength(36, false) ? true : 
         this.node.style.isLength(36, true) && this.parent instanceof BlockBox && ((BlockBox) this.parent).isAnchored();
   }

   /**
    * Paints in the order background and borders, then children through super.onDraw, then the
    * selection outline, so the outline stays on top.
    */
   public void onDraw(CanvasPainter g, int x, int y) {
      if (this.node.style.getEnum(42) == 1003) {
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         // Clips painting to the box when property 42 is 1003; layout also skips growing the
         // bounds for children in that case.
         g.clipTo(x, y, this.getWidth(), this.getHeight());
         this.paintContent(g, x, y);
         super.onDraw(g, x, y);
         this.paintSelection(g, x, y);
         // Restores the caller's clip so that sibling boxes are not cut by this box's bounds.
         g.setClip(cx, cy, cw, ch);
      } else {
         this.paintContent(g, x, y);
         super.onDraw(g, x, y);
         this.paintSelection(g, x, y);
      }
   }

   /**
    * flagBuffer is shared with the caller's collectChildren. Entry 0 becomes the replaced flag and
    * is consumed here; entry 1 says whether a space may follow the content.
    */
   public BlockBox(Element2 node, boolean[] flagBuffer) {
      this(node, flagBuffer[0]);
      // Clears the flag so that later siblings and text nodes are not also marked.
      flagBuffer[0] = false;
      if (node.tagName.equals("img")) {
         String src = node.getAttribute("src");
         if (src != null) {
            // The result is kept only if it is already an Image2; otherwise image stays null and
            // the box lays out as empty content.
            Object res = node.document.requestValue(src, 2, this);
            if (res instanceof Image2) this.image = (Image2) res;
            // A space may follow an image. The early return skips child collection, which an img
            // does not need.
            flagBuffer[1] = true;
            return;
         }
      } else {
         // An img without a src matches neither branch and ends up with no contents.
         this.collectChildren(node, flagBuffer);
      }
   }

   /**
    * Measures lazily on first use. The cache is not keyed by availWidth, so a later call with
    * another width returns the same value until resetLayout.
    */
   public final int getMaxWidth(int availWidth) {
      if (!this.cacheValid) this.measure(availWidth);
      return this.maxWidth;
   }

   /**
    * Shares the cache with getMaxWidth; one measure call fills both values.
    */
   public final int getMinWidth(int availWidth) {
      if (!this.cacheValid) this.measure(availWidth);
      return this.minWidth;
   }

   /**
    * Re-lays out from the root rather than from this box, since a size change can move any other
    * box.
    */
   public final void refreshBounds(boolean gainedFocus) {
      if (this.replaced && gainedFocus) this.node.focus();
      this.getRoot().updateBounds();
   }

   /**
    * Shifts all children down by half of containerHeight multiplied by a factor chosen from
    * property 51. Value 32 gives the whole of containerHeight, 50 gives none, and any other value
    * gives half. For a containerHeight of 30, the default moves children 15 px.
    */
   public final void alignVertically(int containerHeight) {
      int alignFactor;
      switch (this.node.style.getEnum(51)) {
         case 32:
            alignFactor = 2;
            break;
         case 50:
            alignFactor = 0;
            break;
         default:
            alignFactor = 1;
            break;
      }
      // A zero or negative offset leaves the children where they are.
      int offset = alignFactor * containerHeight / 2;
      if (offset > 0) {
         for (int i = 0; i < this.getChildCount(); ++i) {
            Item child = this.getChild(i);
            child.setY(child.posY + offset);
         }
      }
   }

   /**
    * Finishes one line of children in the range [start, end). Each child is moved right by the
    * shift the cursor computes, and its bottom is aligned within the line height.
    */
   public final void layoutLines(int start, int end, Cursor cursor) {
      int lineHeight = cursor.lineExtent;
      // padFor receives the width still free at this line height, so the shift depends on the room
      // left on the line.
      int shift = cursor.padFor(cursor.fitWidth(lineHeight));
      int i = start;
      while (i < end) {
         Item child = this.getChild(i);
         // A text node spread over several runs spans more than this line and repositions its own
         // runs.
         if (child instanceof WrappedTextNode && ((WrappedTextNode)child).getRunCount() > 1) {
            ((WrappedTextNode)child).adjustOffset(shift, lineHeight, cursor);
         } else {
            child.setX(child.posX + shift);
            // Adds lineHeight minus the child's height, mapped through offsetBy, so a shorter
            // child sits lower within the line.
            child.setY(cursor.offsetBy(lineHeight - child.getHeight()) + child.posY);
         }
         ++i;
      }
   }

   /**
    * Draws one vertical line per visible column, blending from colour x0 at the left to colour x1
    * at the right. Nothing is drawn when the rectangle misses the clip.
    */
   public static void paintHorizontalGradient(CanvasPainter g, int x0, int x1, int x, int y, int w, int h) {
      int right = x + w;
      int clipLeft = g.getClipX();
      int clipRight = clipLeft + g.getClipWidth();
      if (w > 0 && x < clipRight && right > clipLeft) {
         int clipTop = g.getClipY();
         if (y < clipTop + g.getClipHeight() && y + h > clipTop) {
            // The factor is step*2^16/(w*2^8) = step*256/w, the 0..256 range blendColor expects; w
            // of 0 or less draws nothing.
            int range = w << 8;
            int step;
            // When the left edge is clipped, step starts partway into the gradient, so the visible
            // columns get the same colours as an unclipped drawing. With w of 100 and 40 columns
            // clipped, the first factor is (40 << 16) / 25600 = 102.
            if (x < clipLeft) {
               step = clipLeft - x;
            } else {
               step = 0;
               clipLeft = x;
            }
            // The overlap test above guarantees that end is beyond clipLeft, so the do-while's
            // first column is always inside both the rectangle and the clip.
            int end = right > clipRight ? clipRight : right;
            // The last column uses step w - 1, so colour x1 is only approached: for w of 100 the
            // final factor is 253.
            do {
               g.setColor(blendColor(x0, x1, (step++ << 16) / range));
               g.drawLineSegment(clipLeft, y, clipLeft, y + h - 1);
            } while (++clipLeft < end);
         }
      }
   }

   /**
    * The row-by-row counterpart of paintHorizontalGradient, blending from colour x0 at the top to
    * colour x1 at the bottom. For h of 4 the factors are 0, 64, 128 and 192.
    */
   public static void paintVerticalGradient(CanvasPainter g, int x0, int x1, int x, int y, int w, int h) {
      int clipTop = g.getClipY();
      int bottom = y + h;
      int clipBottom = clipTop + g.getClipHeight();
      if (h > 0 && y < clipBottom && bottom > clipTop) {
         int clipLeft = g.getClipX();
         if (x < clipLeft + g.getClipWidth() && x + w > clipLeft) {
            int range = h << 8;
            int step;
            // Starts partway into the gradient when the top is clipped, and moves y to the first
            // visible row.
            if (y >= clipTop) {
               step = 0;
            } else {
               step = clipTop - y;
               y = clipTop;
            }
            int end = bottom <= clipBottom ? bottom : clipBottom;
            do {
               g.setColor(blendColor(x0, x1, (step++ << 16) / range));
               g.drawLineSegment(x, y, x + w - 1, y);
            } while (++y < end);
         }
      }
   }

   /**
    * Draws a box of size + 1 pixels square: a filled square, diagonal shading, an optional tick,
    * and two-tone edge lines on the row and column at x + size and y + size.
    */
   public static void paintCheckBox(CanvasPainter g, int x, int y, int size, boolean ticked, boolean enabled) {
      g.setColor(-1);
      g.fillRectangle(x, y, size, size);

      // Draws 1.5 * size stripes. Stripe i0 is the anti-diagonal whose two offsets sum to i0,
      // clipped to the square, so the shading covers the top-left part and stops before the
      // lower-right corner.
      for (int numStripes = size * 3 / 2, i0 = 0; i0 < numStripes; ++i0) {
         int xy0;
         int xy1;
         // The grey level is the low byte of a value that rises with i0 by up to 32 steps. The
         // same byte goes into all three channels.
         int colorValue = 33 * i0 / numStripes - 16776994 & 0xFF;
         g.setColor((colorValue << 16) | (colorValue << 8) | colorValue);
         if (i0 > size) {
            xy0 = i0 - size;
         } else {
            xy0 = 0;
         }
         if (i0 > size) {
            xy1 = size;
         } else {
            xy1 = i0;
         }
         // The endpoints swap their offsets, so both lie on the same anti-diagonal.
         g.drawLineSegment(x + xy0, y + xy1, x + xy1, y + xy0);
      }

      // The tick colour depends on enabled; nothing is ticked when ticked is false.
      if (ticked) {
         int strokeColor;
         int inset;

         if (!enabled) {
            strokeColor = -7566196;
         } else {
            strokeColor = -12885085;
         }

         g.setColor(strokeColor);

         // Boxes of 20 px or more keep the tick 2 px from the edge rather than 1 px.
         if (size >= 20) {
            inset = 2;
         } else {
            inset = 1;
         }

         // Repeats the tick shifted up and down by up to size / 6 px to thicken the stroke. Size
         // 18 gives offsets -3 to 3, which is seven strokes.
         for (int i0 = 0; i0 <= size / 6; ++i0) {
            paintTick(g, x + inset, y + inset, size - inset * 2 - 1, i0);
            if (i0 > 0) paintTick(g, x + inset, y + inset, size - inset * 2 - 1, -i0);
         }
      }

      // The bottom and right lines use one colour and the top and left lines another, giving a
      // raised or sunken edge.
      g.setColor(-5000269);
      g.drawLineSegment(x, y + size, x + size, y + size);
      g.drawLineSegment(x + size, y, x + size, y + size);

      g.setColor(-8355712);
      g.drawLineSegment(x, y, x + size, y);
      g.drawLineSegment(x, y, x, y + size);
   }

   /**
    * Paints a fixed 3-px bevelled frame. Null tables fall back to the default outset set. The
    * arrays must have at least 3 rows, with 3 columns in the corner tables and 2 in the
    * side-gradient table, and w and h should be at least 6 so that the corner blocks do not
    * overlap.
    */
   public static void paintBevelBorder(CanvasPainter g, int x, int y, int w, int h,
         int[][] outerColors, int[] outerEdges, int[][] innerColors, int[][] innerEdges, int[] innerCorners) {
      int bw = 3;
      int bh = 3;

      // Each null argument is replaced independently, so callers can override only some of the
      // tables.
      int[][] outerTopBottom  = outerColors  != null ? outerColors  : outerBorderColors;
      int[]   outerEdgesArr   = outerEdges   != null ? outerEdges   : outerBorderEdgeColors;
      int[][] innerTopBottom  = innerColors  != null ? innerColors  : innerBorderColors;
      int[][] innerEdgesArr   = innerEdges   != null ? innerEdges   : innerBorderEdgeColors;
      int[]   innerCornersArr = innerCorners != null ? innerCorners : innerBorderCornerColors;

      // Row i paints the corner pixels for that row at both top corners and both bottom corners,
      // then the top and bottom edge lines between the 3-px corner blocks.
      for (int i = 0; i < bh; ++i) {
         for (int j = 0; j < bw; ++j) {
            g.setColor(outerTopBottom[i][j]);
            g.fillRectangle(x + j, y + i, 1, 1);
            // Mirrors column j from the right, so column 0 of the table is both the leftmost and
            // the rightmost pixel.
            g.fillRectangle(x + w - (j + 1), y + i, 1, 1);
            g.setColor(innerEdgesArr[i][j]);
            g.fillRectangle(x + j, y + i + (h - bh), 1, 1);
            g.fillRectangle(x + w - (j + 1), y + i + (h - bh), 1, 1);
         }
         // The edge rows span w - 6 pixels, starting after the left corner block.
         g.setColor(outerEdgesArr[i]);
         g.fillRectangle(x + bw, y + i, w - bw * 2, 1);      
         g.setColor(innerCornersArr[i]);
         g.fillRectangle(x + bw, y + i + (h - bh), w - bw * 2, 1);
      }

      // Column i on the left and its mirror on the right each get a 1-px vertical gradient between
      // the top and bottom corner blocks.
      for (int i = 0; i < bw; ++i) {
         paintVerticalGradient(g, innerTopBottom[i][0], innerTopBottom[i][1], x + i, y + bh, 1, h - bh * 2);
         paintVerticalGradient(g, innerTopBottom[i][0], innerTopBottom[i][1], x + w - (i + 1), y + bh, 1, h - bh * 2);
      }
   }

   /**
    * Paints the box's own layers in layout coordinates: background colour, background image, four
    * border sides, an optional list marker and the image, in that order.
    */
   public void paintContent(CanvasPainter g, int x0, int y0) {   
      // Adds back the offset applied in layout, so the box's own area stays in place after its
      // bounds were moved to fit children at negative positions.
      int x = x0 + this.offsetX;
      int y = y0 + this.offsetY;
      Style style = this.node.style;
      int contentTop = y + style.resolveLength(38, this.availableWidth);
      int marginBottom = style.resolveLength(40, this.availableWidth);
      int borderTop = style.resolveLength(24, this.availableWidth);
      int borderRight = style.resolveLength(25, this.availableWidth);
      int borderBottom = style.resolveLength(26, this.availableWidth);
      int borderLeft = style.resolveLength(27, this.availableWidth);
      // innerX0 and innerY0 are the innermost left and top border pixels, and innerX1 and innerY1
      // the innermost right and bottom ones. With x 0, width 100, margins 5 and borders 2, innerX0
      // is 6, innerX1 is 93, and the background covers columns 7 to 92.
      int innerX0 = x + this.marginLeft + borderLeft - 1;
      int innerX1 = x + this.width - this.marginRight - borderRight;
      int innerY1 = y + this.height - marginBottom - borderBottom;
      int bgColor = style.getColor(0);
      int innerY0 = contentTop + borderTop - 1;

      // Fills only when the alpha byte is non-zero, so a fully transparent colour draws nothing.
      if ((bgColor & 0xFF000000) != 0) {
         g.setColor(bgColor);
         g.fillRectangle(innerX0 + 1, innerY0 + 1, innerX1 - innerX0 - 1, innerY1 - innerY0 - 1);
      }

      // Only the first image slot is used, and only when the style has an images array.
      Image2 bgImage = style.images != null ? style.images[0] : null;
      if (bgImage != null) {
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         
         int bgRepeat = style.getEnum(19); // background-repeat
         int imgX;
         // A position is resolved only on an axis that is not tiled. Codes 1119 and 1118 tile
         // along x, 1120 and 1118 along y, and a tiled axis starts at 0.
         if (bgRepeat != 1119 && bgRepeat != 1118) {
            imgX = style.resolveLength(17, innerX1 - innerX0 - 1, bgImage.getWidth());
         } else {
            imgX = 0;
         }
         int imgY;
         if (bgRepeat != 1120 && bgRepeat != 1118) {
            imgY = style.resolveLength(18, innerY1 - innerY0 - 1, bgImage.getHeight());
         } else {
            imgY = 0;
         }
         
         // Clips to the area inside the borders, so tiles and offset images never paint over them.
         g.clipTo(innerX0 + 1, innerY0 + 1, innerX1 - innerX0 - 1, innerY1 - innerY0 - 1);
         
         // Codes 1119 and 1118 tile horizontally; any other code not tiled vertically draws the
         // image once at its resolved position.
         if (bgRepeat != 1120 && bgRepeat != 1118) {
             if (bgRepeat != 1119) {
                 g.drawImageAt(bgImage, innerX0 + 1 + imgX, innerY0 + 1 + imgY);
             } else {
                 // Repeats tiles one image width apart until the next tile would start past the
                 // inner width.
                 do {
                     g.drawImageAt(bgImage, innerX0 + 1 + imgX, innerY0 + 1 + imgY);
                     imgX += bgImage.getWidth();
                 } while (imgX < innerX1 - innerX0);
             }
         } else {
             // Draws rows one image height apart. With code 1118 each row is tiled across, and x
             // is reset to 0 for the next row.
             do {
                 if (bgRepeat != 1118) {
                     g.drawImageAt(bgImage, innerX0 + 1 + imgX, innerY0 + 1 + imgY);
                 } else {
                     do {
                         g.drawImageAt(bgImage, innerX0 + 1 + imgX, innerY0 + 1 + imgY);
                         imgX += bgImage.getWidth();
                     } while (imgX < innerX1 - innerX0);
                     imgX = 0;
                 }
                 imgY += bgImage.getHeight();
             } while (imgY < innerY1 - innerY0);
         }
         
         // Restores the clip that was saved before the image was drawn.
         g.setClip(cx, cy, cw, ch);
      }

      int i;
      // Each side is drawn as one line per border pixel. Its ends are slanted by the ratio of the
      // neighbouring border widths, so the corners meet diagonally.
      if (borderTop > 0) {
         g.setColor(style.getColor(20));
         int dx0 = (borderLeft << 8) / borderTop;
         int dx1 = (borderRight << 8) / borderTop;
         for (i = 0; i < borderTop; ++i) g.drawLineSegment(innerX0 - (i * dx0 >> 8), innerY0 - i, innerX1 + (i * dx1 >> 8), innerY0 - i);
      }
      if (borderRight > 0) {
         g.setColor(style.getColor(21));
         int dy0 = (borderTop << 8) / borderRight;
         int dy1 = (borderBottom << 8) / borderRight;
         for (i = 0; i < borderRight; ++i) g.drawLineSegment(innerX1 + i, innerY0 - (i * dy0 >> 8), innerX1 + i, innerY1 + (i * dy1 >> 8));
      }
      if (borderBottom > 0) {
         g.setColor(style.getColor(22));
         int dx0 = (borderLeft << 8) / borderBottom;
         int dx1 = (borderRight << 8) / borderBottom;
         for (i = 0; i < borderBottom; ++i) g.drawLineSegment(innerX0 - (i * dx0 >> 8), innerY1 + i, innerX1 + (i * dx1 >> 8), innerY1 + i);
      }
      if (borderLeft > 0) {
         g.setColor(style.getColor(23));
         int dy0 = (borderTop << 8) / borderLeft;
         int dy1 = (borderBottom << 8) / borderLeft;
         for (i = 0; i < borderLeft; ++i) g.drawLineSegment(innerX0 - i, innerY0 - (i * dy0 >> 8), innerX0 - i, innerY1 + (i * dy1 >> 8));
      }

      // list item marker
      if (style.getEnum(5) == 1205) {
         g.setColor(style.getColor(4));
         TextRenderer font = style.getFont();
         // The marker is sized from the font's line height. A height of 12 gives halfHeight 6 and
         // delta 4, so square markers are 4 px wide and placed from x - 10, left of the box.
         int halfHeight = font.getLineHeight() / 2;
         int delta = (font.getLineHeight() + 2) / 3;
         int markerY = innerY0 + 1 + style.resolveLength(43, this.availableWidth);

         // Property 10 picks the marker: 1301 a filled square, 1302 an outlined rounded square,
         // 1303 a filled rounded square, 1304 a number. Other values draw nothing.
         switch (style.getEnum(10)) {
         case 1301:
            g.fillRectangle(x - delta - halfHeight, markerY + delta, delta, delta);
            break;
         case 1302:
            g.drawRoundedRect(x - delta - halfHeight, markerY + delta, delta, delta, delta / 2, delta / 2);
            break;
         case 1303:
            g.fillRoundedRect(x - delta - halfHeight, markerY + delta, delta, delta, delta / 2, delta / 2);
            break;
         case 1304: {
            // The number is the box's position among all of the parent's children plus one, text
            // nodes included. It is right-aligned so that it ends at x.
            String label = new StringBuffer().append(parent.indexOfChild(this) + 1).append(". ").toString();
            font.drawText(g, label, x - font.measureWidth(label), markerY);
            break;
         }
         default:
            break;
         }
      }

      // Drawn after the borders and marker, so it appears above them.
      if (this.image != null) {
         g.drawImageAt(this.image, innerX0, innerY0);
      }
   }

   /**
    * Draws a two-pixel outline just inside the bounds when this box is replaced and current.
    */
   public void paintSelection(CanvasPainter g, int x, int y) {
      if (this.isCurrent() && replaced) {
         g.setColor(-4860423);
         g.drawRectangle(x, y, this.getWidth() - 1, this.getHeight() - 1);
         g.drawRectangle(x + 1, y + 1, this.getWidth() - 3, this.getHeight() - 3);
      }

      // outlines of margin, border and padding edges; never drawn
      if (null == this) {
         g.setColor(8947967);
         g.drawRectangle(x, y, this.getWidth() - 1, this.getHeight() - 1);
         Style style = this.node.style;
         int x0 = x + this.getWidth() - 1;
         int y0 = y + this.getHeight() - 1;

         // Each pass moves the rectangle inward by margin, border or padding, reading edgeBase
         // through edgeBase + 3 as top, right, bottom and left.
         for (int i = 0; i < 3; ++i) {
            int edgeBase;
            if (i == 0) {
               g.setColor(8947967);
               edgeBase = 38;
            } else if (i == 1) {
               edgeBase = 24;
               g.setColor(16711680);
            } else {
               g.setColor(65535);
               edgeBase = 43;
            }
            if (i != 0) {
               x += style.resolveLength(edgeBase + 3, this.availableWidth);
               x0 -= style.resolveLength(edgeBase + 1, this.availableWidth);
            } else {
               x += this.marginLeft;
               x0 -= this.marginRight;
            }
            y0 -= style.resolveLength(edgeBase + 2, this.availableWidth);
            y += style.resolveLength(edgeBase, this.availableWidth);
            g.drawRectangle(x, y, x0 - x, y0 - y);
         }
      }
   }

   /**
    * Shortens text so that it fits maxWidth together with suffix, adding characters one at a time.
    * With 5-px characters, a 6-px suffix and maxWidth 20, "abcdef" gives a budget of 14 and
    * becomes "ab...".
    */
   public static String abbreviateWith(String text, TextRenderer font, int maxWidth, boolean ignoreSpaces, String suffix) {
      // Returns the text unchanged when it is empty, when maxWidth is 0, or when it already fits.
      if (text.length() == 0 || maxWidth == 0 || font.measureWidth(text) <= maxWidth) return text;
      int len = text.length();
      // The suffix is cut to the text's length so that it never adds more characters than it
      // replaces.
      if (suffix.length() > text.length()) suffix = suffix.substring(0, text.length());
      // The budget can go negative. The first character then overflows, is removed, and only the
      // suffix is returned.
      maxWidth -= font.measureWidth(suffix);
      boolean lastWasSpace = false;
      StringBuffer result = new StringBuffer("");
      // Stops before the last character, since the whole text is already known not to fit.
      for (int i = 0; i < len - 1; i++) {
         char chr = text.charAt(i);
         // With ignoreSpaces, each run of spaces is kept as a single space.
         if (ignoreSpaces) {
            if (chr == ' ') {
               if (!lastWasSpace) {
                  lastWasSpace = true;
                  result.append(' ');
               }
            } else {
               lastWasSpace = false;
               result.append(chr);
            }
         } else {
            result.append(chr);
         }
         // Measures the whole prefix after each append. The character that overflows is removed
         // and the loop ends.
         if (font.measureWidth(result.toString()) > maxWidth) {
            result.deleteCharAt(result.length() - 1);
            break;
         }
      }
      result.append(suffix);
      return result.toString();
   }

   /**
    * maxLines is the maximum line count. With firstLineIndent > 0, the first line
    * gives up that much width, and stays empty if the widest word or character would not fit in
    * what is left.
    */
   public static String[] wrapText(int lineWidth, int maxLines, TextRenderer font, String text, int firstLineIndent, boolean trimLines) {
      // An empty text yields one empty line, whatever the other arguments are.
      if (text.length() == 0) return new String[] { text };
      String[] lines;
      // Without an indent, the whole text is wrapped at lineWidth, with -1 passed as the line
      // limit.
      if (firstLineIndent <= 0) {
         lines = wrapLines(font, text, lineWidth, -1, true);
      } else {         
         // The fit test uses the width of the first word (the text up to the first space, or the
         // whole text if there is none) or the widest single character, whichever is larger.
         int spaceIdx = text.indexOf(' ');
         int maxWidth = spaceIdx > 0 ? font.measureWidth(text.substring(0, spaceIdx)) : font.measureWidth(text);
         for (int i = 0; i < text.length(); i++) 
            maxWidth = Math.max(maxWidth, font.charWidth(text.charAt(i)));
         
         String firstLine = "";
         // The first line is filled only if that width fits the indented room. For lineWidth 100,
         // an indent of 30 and a first word of 80, the first line stays "" and all of the text
         // goes to the later lines.
         if (lineWidth - firstLineIndent > maxWidth) {
            String[] wrapped = wrapLines(font, text, lineWidth - firstLineIndent, 1, true);
            if (wrapped.length > 0) firstLine = wrapped[0];
         }
         // The rest starts after as many characters as the first line holds, and wraps at the full
         // lineWidth.
         String[] restLines = wrapLines(font, text.substring(firstLine.length()), lineWidth, Integer.MAX_VALUE, true);
         lines = new String[restLines.length + 1];
         lines[0] = firstLine;
         System.arraycopy(restLines, 0, lines, 1, restLines.length);
      }
      
      // Too many lines: the last kept line is joined with the next and abbreviated, so the cut is
      // marked. maxLines must be at least 1.
      if (lines.length > maxLines) {
         // With maxLines 2 and lines [a, b, c], the result keeps a and abbreviates "b c". Lines
         // after index maxLines are dropped.
         String[] finalLines = new String[maxLines];
         System.arraycopy(lines, 0, finalLines, 0, maxLines - 1);
         String lastLine = lines[maxLines - 1] + " " + lines[maxLines];
         finalLines[maxLines - 1] = abbreviate(lastLine, font, lineWidth, false);
         lines = finalLines;
      }
      
      // The trimLines flag trims leading and trailing spaces from every line; all-space
      // lines become empty.
      if (trimLines) {
         // Null entries are written back unchanged.
         for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null && !line.equals("")) {
               int len = line.length();
               int start = 0;
               while (start < len && line.charAt(start) == ' ') start++;
               if (start != len) {
                  int end = len - 1;
                  while (end >= 0 && line.charAt(end) == ' ') end--;
                  line = line.substring(start, end + 1);
               } else {
                  line = "";
               }
            }
            lines[i] = line;
         }
      }
      
      return lines;
   }

   /**
    * Flattens inline content into contents: text is buffered with whitespace collapsed and
    * flushed as a WrappedTextNode before each element. flags[0] marks whether the next text starts
    * a new block; flags[1] carries whether a space may start the next text.
    */
   public final void collectChildren(Element2 node, boolean[] flags) {
      boolean isBlock;
      StringBuffer lastText;
      Style style = node.style;
      lastText = new StringBuffer();

      // Blocks never begin with a space, and their final text is trimmed at the end.
      isBlock = style.hasOwnBox(true);

      // True means a space may be emitted: the parent allowed one and this element does not start
      // its own block.
      boolean leadingSpace = flags[1] && !isBlock;
      // Under property 16 code 1114, text is appended verbatim, without collapsing whitespace or
      // dropping carriage returns.
      boolean inNoBreak = (style.getEnum(16) == 1114);

      for (int i = 0; i < node.childCount(); i++) {

         switch (node.childType(i)) {
         case 2: {
            String text;

            if (!inNoBreak) {
               char ch;
               
               text = node.textAt(i);
               if (text != null) {
                  // A space is dropped whenever the buffer is at a point where one may not start.
                  boolean skipSpace = (leadingSpace == false);

                  for(int l = 0; l < text.length(); l ++) {

                     ch = text.charAt(l);

                     // Carriage returns are dropped.
                     if (ch != 13) {

                        // Every other character up to ' ', newline and tab included, becomes one
                        // space, and a run collapses. "a \n b" becomes "a b".
                        if (ch <= ' ') {

                           if (skipSpace == false) {

                              lastText.append(' ');
                              skipSpace = true;
                           }
                        } else {
                           skipSpace = false;

                           lastText.append(ch);
                        }
                     }
                  }
               }

               // A following element may start with a space only if this text ended with a visible
               // character. An empty buffer leaves the flag unchanged.
               if (lastText.length() > 0) {

                  if (lastText.charAt(lastText.length() - 1) > 32) {
                     leadingSpace = true;
                  } else {

                     leadingSpace = false;
                  }
               }               
            } else {
               lastText.append(node.textAt(i));
            }

            break;
         }

         case 1: {
            boolean separateLine;

            Element2 child = node.getChild(i);

            // A br ends the line inside the same text buffer as a newline, without flushing.
            // measure treats '\n' as a line end.
            if ("br".equals(child.tagName)) {
               trimTrailingSpace(lastText);
               lastText.append("\n");
               leadingSpace = false;
            } else {

               // A separate line is started for children with their own block box and for li
               // elements.
               separateLine = child.style.hasOwnBox(true) || "li".equals(child.tagName);

               if (!inNoBreak && separateLine) {
                  trimTrailingSpace(lastText);
               }

               // Flushes the buffered text before the child, so contents keeps document order.
               // Only the first text node flushed while flags[0] is set carries it.
               if (lastText.length() > 0) {

                  WrappedTextNode textNode = new WrappedTextNode(node, lastText.toString(), flags[0]);
                  flags[0] = false;
                  this.contents.addElement(textNode);

                  leadingSpace = false;
                  if (lastText.charAt(lastText.length() - 1) > 32) leadingSpace = true;
                  lastText.setLength(0); 
               } 

               // Passes the space permission down to the child's own collection.
               flags[1] = leadingSpace;

               // Saves the outer flag so it can be recomputed after the child. A link raises it,
               // so a BlockBox built for the child is created as replaced.
               boolean root = flags[0];
               boolean isLink = child.isLink();
               flags[0] |= isLink;

               Style childStyle = child.style;
               String tagName = child.tagName;
               int numChildren = this.contents.size();

               int display = childStyle.getEnum(5);
               // Display code 0 creates nothing for the child, but its id and accesskey are still
               // registered below.
               if (display != 0) {
                  // Codes 1206 and 1207 and table elements become a TableLayout. Inputs other than
                  // hidden become a FormInput.
                  if (display != 1206 && display != 1207 && !"table".equals(child.tagName)) {
                     if (!tagName.equals("input")) {
                        // A single-choice select, option and textarea become form inputs; a select
                        // with multiple falls through to the box checks.
                        if (("select".equals(tagName) 
                                    && !child.hasAttribute("multiple")) || 
                                    "option".equals(tagName) || 
                                    "textarea".equals(tagName))  {
                           this.contents.addElement(new FormInput(child));
                        } else if (childStyle.hasOwnBox(false)) {
                           this.contents.addElement(new BlockBox(child, flags));
                        } else {
                           this.collectChildren(child, flags);
                        }
                     } else if (!"hidden".equals(child.getAttribute("type"))) {
                        this.contents.addElement(new FormInput(child));
                     }
                  } else {
                     this.contents.addElement(new TableLayout(child));
                  }
               }

               // The id takes precedence over name.
               String nameId = child.getAttribute("id");
               if (nameId == null) nameId = child.getAttribute("name");
               if (nameId != null) {
                  Hashtable ids = child.document.elementsById;
                  // Maps the id to the first item added for this child. If the child added
                  // nothing, it maps to the item before it, or to this box when contents is empty.
                  // With 3 items before and 2 added, that is item 3. A repeated id keeps the last
                  // mapping.
                  Object childToStore = (this.contents.size() == 0) ? this : 
                     (Object)this.contents.elementAt(Math.min(this.contents.size() - 1, numChildren));

                  ids.put(nameId, childToStore);
               }
               // Only single-character access keys are registered, mapped to the element.
               String accessKey = child.getAttribute("accesskey");
               if (accessKey != null && accessKey.length() == 1)
                  child.document.accessKeys.put(new Character(accessKey.charAt(0)), child);
               // The flag stays raised after a link only if it was raised before it.
               flags[0] = isLink && root;
               // flags[1] now reflects the child's end, so a space may follow an inline child that
               // ended in text but never a separate line.
               leadingSpace = flags[1] && !separateLine;
            } 

            break;
         }
         }
      }

      // Trims the closing space of a block before the final flush.
      if (isBlock) {
         trimTrailingSpace(lastText);
      }

      if (lastText.length() > 0) {
         WrappedTextNode textNode = new WrappedTextNode(node, lastText.toString(), flags[0]);
         this.contents.addElement(textNode);
         flags[0] = false;

         leadingSpace = false;
         // After a block no space carries over; after inline content it does if the text ended
         // visibly.
         if (!isBlock && lastText.charAt(lastText.length() - 1) > 32) leadingSpace = true;
      } 

      flags[1] = leadingSpace;
   }

   /**
    * Computes the narrowest width (the widest unbreakable piece) and the widest width (the longest
    * unbroken line), each plus the fixed padding, border and margin total.
    */
   public void measure(int availWidth) {
      Style style = this.node.style;
      // Uses the fixed values rather than resolved lengths, matching computeOuterWidth.
      int paddingBorderMargin = style.getFixed(27)
            + style.getFixed(25) + style.getFixed(41)
            + style.getFixed(39) + style.getFixed(46) + style.getFixed(44);


      int display = style.getEnum(5);
      int minWidth;
      int lineWidth = 0;
      int width = style.getFixed(52);

      // An explicit width on a box whose display is not 1214 fixes both minimum and maximum at the
      // resolved width.
      if (display != 1214 && style.isLength(52, false)) {
         minWidth = style.resolveLength(52, availWidth);
         width = minWidth;

      } else if (this.image != null) {

         // An image box measures as the image's natural width.
         minWidth = this.image.getWidth();
         width = minWidth;
      } else {
         // For display 1214 the children see the resolved width plus the insets. Otherwise they
         // see availWidth minus the insets.
         int innerAvailWidth;
         if (display == 1214)
            innerAvailWidth = style.resolveLength(52, availWidth) + paddingBorderMargin;
         else
            innerAvailWidth = availWidth - paddingBorderMargin;
         
         // The fixed value of property 52 seeds both the minimum and the widest line.
         minWidth = width;
         
         for (int i = 0; i < this.contents.size(); ++i) {
            Item item = (Item) this.contents.elementAt(i);
            if (item instanceof WrappedTextNode) {
               WrappedTextNode textNode = (WrappedTextNode) item;
               // Character widths come from the owner's table when the code fits in it, and from
               // the font otherwise.
               int[] cache = textNode.owner.style.getCharWidths();
               TextRenderer font = textNode.getFont();
               int currentWordWidth = 0;
               // The first character is checked against a no-break space as its predecessor.
               char prevChar = '\u00a0';
               String text = textNode.text;
               
               for (int j = 0; j < text.length(); ++j) {
                  char ch = text.charAt(j);
                  if (Alignment.isBreak(prevChar, ch)) {
                     minWidth = Math.max(minWidth, currentWordWidth);
                     lineWidth += currentWordWidth;
                     // A newline closes the line, so width keeps the longest line seen.
                     if (prevChar == '\n') { 
                        width = Math.max(width, lineWidth);
                        lineWidth = 0;
                     }
                     currentWordWidth = 0;
                  }
                  prevChar = ch;
                  currentWordWidth += (ch < cache.length) ? cache[ch] : font.charWidth(ch);
               }
               
               // A newline as the last character also closes the line. Text nodes that do not end
               // in one continue the same line into the next item.
               if (prevChar == '\n') { 
                  width = Math.max(width, lineWidth);
                  lineWidth = 0;
               }
               lineWidth += currentWordWidth;
               minWidth = Math.max(minWidth, currentWordWidth);
            } else {
               BlockBox child = (BlockBox) item;
               Style childStyle = child.node.style;
               int childDisplay = childStyle.getEnum(5);
               // Block-like children (display 1202 or 1205 with property 35 at 0) end the current
               // line and stand on their own. Other children add their maximum to the line.
               if (childStyle.getEnum(35) == 0 && (childDisplay == 1202 || childDisplay == 1205)) {
                  width = Math.max(Math.max(width, lineWidth), child.getMaxWidth(innerAvailWidth));
                  lineWidth = 0;
               } else {
                  lineWidth += child.getMaxWidth(innerAvailWidth);
               }
               // Every child's minimum counts, whatever its display.
               minWidth = Math.max(minWidth, child.getMinWidth(innerAvailWidth));
            }
         }
      }
      // A line still open after the last item is counted in the maximum.
      int maxWidth = Math.max(width, lineWidth) + paddingBorderMargin;
      this.minWidth = minWidth + paddingBorderMargin;
      this.maxWidth = maxWidth;
      this.cacheValid = true;
   }

   /**
    * Sizes this box and places each content item. Blocks stack through the cursor with collapsed
    * margins, inline items fill lines, and floats and positioned boxes are placed apart. The box
    * then grows its bounds to enclose all children. cursor is null for a standalone box;
    * isEmbedded selects shrink-to-fit sizing.
    */
   public void layout(int availWidth, Cursor cursor, boolean isEmbedded) {
      this.layoutDone = true;
      this.availableWidth = availWidth;
      // Offsets from the previous layout are cleared before the new bounds are computed.
      this.resetLayoutState();
      
      Style style = this.node.style;
      int display = style.getEnum(5);
      
      // cache margin, border and padding properties
      this.marginLeft = style.resolveLength(41, this.availableWidth);
      // Both horizontal margins are kept in fields because paintContent needs them later.
      this.marginRight = style.resolveLength(39, this.availableWidth);
      int marginTop = style.resolveLength(38, this.availableWidth);
      int marginBottom = style.resolveLength(40, this.availableWidth);
      int borderLeft = style.resolveLength(27, this.availableWidth);
      int borderTop = style.resolveLength(24, this.availableWidth);
      int borderBottom = style.resolveLength(26, this.availableWidth);
      int borderRight = style.resolveLength(25, this.availableWidth);
      int paddingLeft = style.resolveLength(46, this.availableWidth);
      // The vertical insets include property 43 on top and 45 at the bottom, alongside margin and
      // border.
      int insetTop = marginTop + borderTop + style.resolveLength(43, this.availableWidth);
      int insetBottom = marginBottom + borderBottom + style.resolveLength(45, this.availableWidth);
      int paddingRight = style.resolveLength(44, this.availableWidth);
      BlockBox prevBlock = null;

      // These insets may grow below when automatic margins take up the free space.
      int insetLeft = this.marginLeft + borderLeft + paddingLeft;
      int insetRight = this.marginRight + borderRight + paddingRight;
      
      // horizontal auto-margin distribution
      if (!isEmbedded) {
         // Free horizontal space around an explicit width goes to the margins. Enum 1001 on both
         // margin properties splits it: avail 500, width 300 and insets 20 give 90 to each side.
         if (display != 1214 && style.isLength(52, true)) {
            int emptySpace = this.availableWidth - style.resolveLength(52, this.availableWidth) - insetLeft - insetRight;
            // If only the left margin is 1001 it takes all the space; otherwise the right margin
            // does.
            if (style.getEnum(41) == 1001) {
               if (style.getEnum(39) == 1001) {
                  this.marginLeft = this.marginRight = emptySpace / 2;
                  insetLeft += this.marginLeft;
                  insetRight += this.marginRight;
               } else {
                  this.marginLeft = emptySpace;
                  insetLeft += this.marginLeft;
               }
            } else {
               this.marginRight += emptySpace;
               insetRight += emptySpace;
            }
         }
      } else if (!style.isLength(52, true)) {
         // An embedded box without a width shrinks to its maximum content width, but never beyond
         // what it was offered.
         availWidth = Math.min(availWidth, this.getMaxWidth(this.availableWidth));
      } else {
         // An embedded box with a width takes that width plus its insets.
         availWidth = style.resolveLength(52, availWidth) + insetLeft + insetRight;
      }
      // The outer width is settled here; the height comes from the anchor below or from the
      // content at the end.
      this.width = availWidth;

      boolean isAnchored = this.isAnchored();
      if (isAnchored) {
         // An anchored box gets its height now, resolved against the parent's current height, and
         // keeps it after the children are laid out.
         this.height = insetTop + style.resolveLength(36, this.parent.getHeight()) + insetBottom;
      }
      
      if (this.image == null) {
         // Inline content is laid out by a nested cursor limited to the content width and offset
         // by the insets.
         int contentWidth = availWidth - insetLeft - insetRight;
         Cursor lineCursor = new Cursor(contentWidth, style, cursor, insetLeft, insetTop);
         
         // lineStart is the child index where the open line begins, childIndex is the next
         // insertion position, and lastLineEnd is passed from one text node's layout to the next.
         int lineStart = 0;
         int lastLineEnd = -1;
         int childIndex = 0;
         
         for (int i = 0; i < this.contents.size(); ++i) {
            Item item = ((Item) this.contents.elementAt(i));
            Style childStyle;
            int childFloat;
            int childWidth;

            // Every non-text item is laid out as a BlockBox.
            if (!(item instanceof WrappedTextNode)) {
               BlockBox child = (BlockBox) item;
               lastLineEnd = -1;
               childStyle = child.node.style;
               int childDisplay = childStyle.getEnum(5);
               childFloat = childStyle.getEnum(47);
               int childPos = childStyle.getEnum(35);
               // Float codes 1100 and 1105 take the floating branch, position codes 37 and 48 the
               // positioned branch, display 1202 and 1205 the block branch, and anything else is
               // inline.
               if (childFloat != 1100 && childFloat != 1105) {
                  if (childPos != 37 && childPos != 48) {
                     if (childDisplay != 1202 && childDisplay != 1205) {
                        // inline box
                        this.insertChild(child, childIndex);
                        prevBlock = null;
                        // Inline children are sized on their own, with no cursor, and shrink to
                        // fit unless their display is 1206.
                        child.layout(contentWidth, null, childDisplay != 1206);
                        // If the child doesn't fit on the open line, that line is finished, the
                        // cursor moves below it and the child starts a new line.
                        if (lineCursor.fitWidth(child.height) < child.width) {
                           this.layoutLines(lineStart, childIndex, lineCursor);
                           lineCursor.advance(lineCursor.lineExtent);
                           lineCursor.placeBox(child.width, child.height, 0, 0);
                           // Advances past any part of the box that extends below the new line's
                           // top.
                           lineCursor.advance(lineCursor.maxY - lineCursor.posY);
                           lineCursor.lineExtent = child.height;
                           lineStart = childIndex;
                        } else {
                           lineCursor.placeBox(child.width, child.height, 0, 0);
                        }
                        ++childIndex;
                        // Positions come from the cursor plus the insets, minus the child's
                        // offsets so that its content lands there.
                        child.setX(insetLeft + lineCursor.posX - child.offsetX);
                        child.setY(insetTop + lineCursor.posY - child.offsetY);
                     } else {
                        // block box
                        if (lineCursor.lineExtent > 0) {
                           // A pending line is finished before the block starts.
                           if (lineStart != childIndex) this.layoutLines(lineStart, childIndex, lineCursor);
                           lineCursor.advance(lineCursor.lineExtent);
                           prevBlock = null;
                        }
                        // Boxes with float code 1117 are appended after all laid-out children, so
                        // the next line starts at the same index.
                        if (childFloat == 1117) {
                           this.appendChild(child);
                           lineStart = childIndex;
                        } else {
                           lineStart = childIndex + 1;
                           this.insertChild(child, childIndex);
                        }
                        // A break on property 33 stops margin collapsing with the previous block.
                        if (lineCursor.applyBreak(childStyle.getEnum(33))) {
                           prevBlock = null;
                        }
                        if (prevBlock != null) {
                           // collapse adjoining vertical margins
                           int prevMargin = prevBlock.node.style.resolveLength(40, availWidth);
                           int nextMargin = childStyle.resolveLength(38, availWidth);
                           int margin;

                           // Both margins positive: the cursor backs up by the smaller one, so 20
                           // and 10 give -10 and a gap of 20. The other sign combinations use the
                           // values computed below.
                           if (prevMargin >= 0) {
                              if (nextMargin >= 0) margin = -Math.min(prevMargin, nextMargin);
                              else margin = -nextMargin;
                           } else {
                              if (nextMargin >= 0) margin = -prevMargin;
                              else margin = -(prevMargin + nextMargin);
                           }
                           lineCursor.advance(margin);
                        }
                        // Normally moves past the inserted block; for code 1117 the index stays
                        // because the box was appended.
                        childIndex = lineStart;
                        prevBlock = child;
                        // Records the top before the child advances the shared cursor through its
                        // own layout.
                        int lastPosY = insetTop + lineCursor.posY;
                        // The child lays out against this box's cursor and advances it by its
                        // height when finished.
                        child.layout(contentWidth, lineCursor, false);
                        child.setX(insetLeft - child.offsetX);
                        child.setY(lastPosY - child.offsetY);
                     }
                  } else {
                     // positioned box
                     this.appendChild(child);
                     // Positioned boxes are sized alone and appended after the in-flow children.
                     child.layout(contentWidth, null, true);
                     // Unlike inline boxes, they are placed using their position code and property
                     // 33.
                     lineCursor.placeBox(child.width, child.height, childPos, childStyle.getEnum(33));
                     child.setX(insetLeft + lineCursor.posX - child.offsetX);
                     child.setY(insetTop + lineCursor.maxY - child.offsetY);
                  }
               } else {
                  // floating box
                  int top = marginTop + borderTop;
                  // Floats are appended and positioned against this box's border edges rather than
                  // the line cursor.
                  this.appendChild(child);
                  child.layout(contentWidth, null, true);
                  int left = this.marginLeft + borderLeft;
                  int bottom = marginBottom + borderBottom;
                  int right = this.marginRight + borderRight;
                  int innerWidth = this.width - left - right;
                  // When property 48 is 1001, x comes from property 37, or the left edge if that
                  // is also 1001. Otherwise the box is right-aligned, inset by property 48.
                  if (childStyle.getEnum(48) == 1001) {
                     if (childStyle.getEnum(37) != 1001) {
                        child.setX(left + childStyle.resolveLength(37, innerWidth) - child.offsetX);
                     } else {
                        child.setX(left - child.offsetX);
                     }
                  } else {
                     child.setX(this.width - child.offsetX - right - child.width - childStyle.resolveLength(48, innerWidth));
                  }
                  // When property 50 is 1001, y is measured up from the bottom by property 32, or
                  // taken from the cursor if that is also 1001. Otherwise it is offset down from
                  // the top by property 50.
                  if (childStyle.getEnum(50) == 1001) {
                     if (childStyle.getEnum(32) != 1001) {
                        // Uses the height this box holds at this point, which is the anchored
                        // height or the one from its previous layout.
                        child.setY(this.height - child.offsetY - bottom - child.height - childStyle.resolveLength(32, this.getHeight() - top - bottom));
                     } else {
                        child.setY(insetTop + lineCursor.posY - child.offsetY);
                     }
                  } else {
                     child.setY(top - child.offsetY + childStyle.resolveLength(50, this.getHeight() - top - bottom));
                  }
               }
               childWidth = child.width;
            } else {
               WrappedTextNode textNode = (WrappedTextNode) item;
               // A text node spans the full content width and places its own runs on the cursor.
               this.insertChild(textNode, childIndex);
               childStyle = textNode.owner.style;
               childFloat = childStyle.getEnum(47);
               textNode.setX(insetLeft);
               textNode.setY(insetTop + lineCursor.posY);
               textNode.setWidth(contentWidth);
               lastLineEnd = textNode.layout(i, lineCursor, lastLineEnd, lineStart, childIndex);
               // When the text wraps onto several runs, the open line starts at this node.
               if (textNode.getRunCount() > 1)
               {
                  lineStart = childIndex;
               }
               childWidth = textNode.getWidth();
               ++childIndex;
            }

            // Items with code 1117 are then nudged from where they were placed by properties 48 or
            // 37 horizontally and 50 vertically.
            if (childFloat == 1117) {
               if (childStyle.isLength(48)) {
                  item.setX(item.posX + this.width - childWidth - childStyle.resolveLength(48, this.getWidth()));
               } else {
                  item.setX(item.posX + childStyle.resolveLength(37, this.getWidth()));
               }
               item.setY(item.posY + childStyle.resolveLength(50, this.getHeight()));
            }
         }
         
         // Finishes the last open line, unless it holds no items or has no height.
         if (lineStart != childIndex && lineCursor.lineExtent != 0) this.layoutLines(lineStart, childIndex, lineCursor);
         lineCursor.advance(lineCursor.lineExtent);
         // A standalone box applies break 1102 to close its content.
         if (cursor == null) lineCursor.applyBreak(1102);
         // The height is the content's depth plus the vertical insets, unless an anchor already
         // fixed it.
         if (!isAnchored) this.height = insetTop + lineCursor.posY + insetBottom;
         // Inside a parent, the parent's cursor is extended by this content and then advanced by
         // the rest of the height, which is insetBottom for an unanchored box.
         if (cursor != null) {
            cursor.extend(lineCursor.posY);
            cursor.advance(this.height - lineCursor.posY - insetTop);
         }
         int maxRight = this.width;
         int maxBottom = this.height;
            int minX;
         int minY;
         
         minY = minX = 0;
         // Outside pages and clipped boxes, the bounds grow to include every child. A child at x
         // -10 gives an offset of 10, and every child is shifted right by 10.
         if (!(this instanceof HtmlPage) && style.getEnum(42) != 1003) {
            for(int k = 0; k < this.getChildCount(); k++) {

               Item child = this.getChild(k);

               minX = Math.min(minX, child.posX);
               minY = Math.min(minY, child.posY);

               maxRight = Math.max(maxRight, child.posX + child.getWidth());
               maxBottom = Math.max(maxBottom, child.posY + child.getHeight());
            }
            this.offsetX = -minX;
            this.offsetY = -minY;
            if (minX < 0 || minY < 0) {
               for (int i = 0; i < this.getChildCount(); ++i) {
                  Item child = this.getChild(i);
                  child.setX(child.posX - minX);
                  child.setY(child.posY - minY);
               }
            }
         }
         // Moves the bounds left and up by the offsets so that on-screen content stays put;
         // paintContent compensates using the same offsets.
         this.setBounds(this.posX - this.offsetX, 
               this.posY - this.offsetY, maxRight - minX, maxBottom - minY);
         
         return;
      }

      // Image boxes skip child layout entirely.
      boolean customWidth = style.isLength(52, true);

      // An anchored box with a width rescales its image to the resolved width and to property 36,
      // both resolved against availableWidth.
      if (isAnchored && customWidth) {
         int imageWidth = style.resolveLength(52, this.availableWidth);
         int imageHeight = style.resolveLength(36, this.availableWidth);
         // Scales only when the size differs, so an image already at that size is reused.
         if (imageWidth != this.image.getWidth() || imageHeight != this.image.getHeight()) {
            this.image = NavigationView.scaleImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(),
                  imageWidth, imageHeight, 3);
         }
         // The height here is the one the anchor set earlier.
         this.width = imageWidth + insetLeft + insetRight;

      } else {
         // Otherwise the box takes the image's natural size plus its insets.
         this.width = this.image.getWidth() + insetLeft + insetRight;
         this.height = this.image.getHeight() + insetTop + insetBottom;
      }
      this.setWidth(this.width);
      this.setHeight(this.height);
      // Only a box laid out inside a parent moves that parent's cursor.
      if (cursor != null)
         cursor.advance(this.height);
   }

 
   static {
      // Every table has three rows, one per border pixel, matching the indexing in
      // paintBevelBorder. The two-column tables hold start and end colours for the side gradients.
      outerBorderColors = new int[][]{{16777215, 16251903, 15791103}, {16251903, 13098487, 7775706}, {15463421, 7775706, 11719662}};
      outerBorderEdgeColors = new int[]{15200255, 6394567, 15396851};
      innerBorderColors = new int[][]{{14937083, 14936059}, {6394567, 2906514}, {14937079, 11719662}};
      innerBorderEdgeColors = new int[][]{{15200251, 4748716, 8760544}, {15987707, 11717864, 4748716}, {16514047, 15462395, 14147571}};
      innerBorderCornerColors = new int[]{11982067, 2906514, 13883379};
      insetBorderColors = new int[][]{{16777215, 16777215, 16777215}, {16777215, 15658734, 11184810}, {16777215, 11184810, 14803425}};
      insetBorderEdgeColors = new int[]{15658734, 9934743, 15658734};
      insetBorderCornerColors = new int[][]{{16777215, 16777215}, {11184810, 11184810}, {14803425, 14803425}};
      bevelBorderColors = new int[][]{{16777215, 11184810, 14803425}, {16777215, 15658734, 11184810}, {16777215, 16777215, 16777215}};
      bevelBorderEdgeColors = new int[]{15658734, 9934743, 15658734};
   
      ellipsis = "...";
   }
}

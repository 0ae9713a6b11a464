/*
 * Scrollable vertical list that stacks its child items at x = edgeInset, each one itemSpacing
 * below the previous, and tracks them through board. board.extent is the bounding box of all
 * children and board.window is the part shown. Inserting, removing or resizing a child restacks
 * the rows below it. updateViewport then refreshes the extent, and clampScroll reserves room for
 * scrollbars. scrollX and scrollY hold the drawn scroll position in 1/256 pixels, and tick eases
 * them toward the window's position, so getOffsetX/Y trail jumps of the window. handleKey takes
 * over the navigation keys its superclass leaves unhandled.
 */
package unnamed;

public final class ListContainer extends Widget {

    /**
     * Scratch rectangles, each used by a single method (scrollToItem, isItemVisible, handleKey,
     * selectNearestToCentre), so that repeated layout and key handling reuse them instead of
     * allocating.
     */
    private final Bounds tempBounds    ;
    private final Bounds tempItemBounds;
    private final Bounds tempRowBounds ;
    private final Bounds dragBounds    ;
    private final Bounds offsetRect    ;
    private final Bounds trialRect     ;
    private final Bounds otherRect     ;
    private final Bounds moveRect      ;

    public final Board board;

    /**
     * maxWidth and maxHeight are caps applied in onSizeChanged; both start unbounded at
     * Integer.MAX_VALUE.
     */
    private int maxWidth ;
    /**
     * x of every row, and the margin subtracted on both sides in getContentWidth; it stays 0
     * unless the five-argument constructor sets it to 1.
     */
    private int edgeInset;
    /**
     * Vertical gap between one row's bottom and the next row's top.
     */
    private int itemSpacing;
    // scroll offsets in fixed point with 8 fractional bits
    public int scrollY, scrollX;
    private int maxHeight;

    /**
     * Rectangles are shrunk or grown by this amount in handleKey; it is 40 when drag scrolling is
     * allowed, otherwise 0.
     */
    private int scrollMargin;
    public int trackColor;
    public int thumbStartColor  ;
    public int thumbEndColor     ;
    public int thumbFrameColor   ;
    public int scrollbarWidth        ;
    /**
     * Set while rows are being moved, so onChildChanged ignores the resulting changes instead of
     * restacking again.
     */
    private boolean relayoutInProgress;

    public ListContainer(
            int posX, int posY, int width, int height,
            boolean allowDragScroll, boolean inverted
    ) {
        super(posX, posY, width, height);
        this.tempItemBounds = new Bounds();
        this.tempRowBounds  = new Bounds();
        this.dragBounds     = new Bounds();
        this.offsetRect     = new Bounds();
        this.trialRect      = new Bounds();
        this.otherRect      = new Bounds();
        this.moveRect       = new Bounds();
        this.tempBounds     = new Bounds();

        this.maxWidth       = 0x7FFFFFFF;
        this.maxHeight      = 0x7FFFFFFF;
        this.trackColor = 0xFF000000;  // black
        this.thumbStartColor   = 0xFFEDEDED;  // very light gray
        this.thumbEndColor      = 0xFFC8C8C8;  // medium gray
        this.thumbFrameColor    = 0xFFC8C8C8;  // medium gray
        this.scrollbarWidth         = 5;

        this.board = new Board(1, 2, 3, 4);
        // The board's initial visible size matches the list's own size.
        this.board.setSize(width, height);

        this.scrollMargin = allowDragScroll ? 40 : 0;
    }

    public ListContainer(int posX, int posY, int width, int height, boolean allowDragScroll) {
        // Unlike the six-argument constructor, this one leaves a 1-pixel inset and a 1-pixel gap
        // between rows.
        this(posX, posY, width, height, allowDragScroll, false);
        this.edgeInset   = 1;
        this.itemSpacing = 1;
    }

    /**
     * Forwards straight to tick; the direction passed is the remapped key code (1..4) from
     * handleKey.
     */
    private void updateScroll(int direction) {
        tick(direction);
    }

    /**
     * Only scrolls the first child whose takesFocus is true into view; with no such child nothing
     * happens.
     */
    public final void selectFirstEnabled() {
        for (int i = 0; i < this.getChildCount(); i++) {
            Item item = this.getChild(i);
            if (item.takesFocus()) {
                this.scrollIntoView(item);
                return;
            }
        }
    }

    /**
     * Rows after startIndex are placed directly below their predecessor, while the row at
     * startIndex keeps its y and only has its x reset. With a bottom of 50 and spacing 1, the next
     * row goes to y 51 and, if it is 20 high, the one after it to y 72.
     */
    private void shiftItemsFrom(int startIndex) {
        int i = startIndex + 1;
        this.relayoutInProgress = true;

        Item anchor   = this.getChild(startIndex);
        anchor.setX(this.edgeInset);

        int count = this.getChildCount();

        while (i < count) {
            Item child = this.getChild(i++);
            child.setBounds(this.edgeInset, anchor.getBottom() + this.itemSpacing, child.width, child.height);
            anchor = child;
        }

        this.relayoutInProgress = false;
    }

    @Override
    public final boolean detachChildAt(int index) {
        Item child = this.getChild(index);
        if (index >= 0) {
            this.relayoutInProgress = true;
            // Every row from index on, including the one being removed, moves up by the removed
            // row's height plus the gap; removing a 20-pixel row with spacing 1 lifts the rest by
            // 21.
            int stride   = this.itemSpacing + child.height;
            int endCount = this.getChildCount();
            for (int i = index; i < endCount; i++) {
                Item sibling = this.getChild(i);
                sibling.setY(sibling.posY - stride);
            }
            this.relayoutInProgress = false;
            // Focus is read before removal so that afterwards the code can decide what to keep in
            // view.
            Item previousFocused = this.getSelected();
            if (super.detachChildAt(index)) {
                this.updateViewport();
            }

            // If the removed row had focus, the row that took its index, or the new last row, is
            // scrolled into view; otherwise the view returns to the row that still has focus.
            if (previousFocused == child) {
                if (this.hasChildren()) {
                    this.scrollIntoView(this.getChild(Math.min(index, this.getChildCount() - 1)));
                }
            } else if (previousFocused != null && previousFocused != this) {
                this.scrollToItem(previousFocused);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean insertChild(Item item, int index) {
        // The index may equal getChildCount to append; anything outside 0..count throws.
        if (index < 0 || index > this.getChildCount()) {
            throw new IndexOutOfBoundsException();
        }
        // When isChildOf(item) reports true, the list is left untouched and false is returned.
        if (this.isChildOf(item)) {
            return false;
        }
        // The row is laid out to the list's width before it is stacked.
        item.onSizeChanged(this.width - this.edgeInset, 0x7FFFFFFF);
        // The new row goes one gap below its predecessor, or at y 0 when it is first; after a row
        // ending at 40 with spacing 1 it starts at 41.
        if (index > 0) {
            Item prev = this.getChild(index - 1);
            item.setY(prev.getBottom() + this.itemSpacing);
        } else {
            item.setY(0);
        }
        item.setX(this.edgeInset);
        // The item is not inserted yet, so getChild(index) is the row it displaces; that row moves
        // below the new item, and shiftItemsFrom restacks the rest.
        if (index < this.getChildCount()) {
            this.getChild(index).setY(item.getBottom() + this.itemSpacing);
            this.shiftItemsFrom(index);
        }
        // Keeps the focused row in view now that positions above it have changed.
        this.reselect();
        if (super.insertChild(item, index)) {
            this.updateViewport();
        }
        // A visible new row is brought into view only when this list is current and nothing is
        // selected yet.
        if (this.isCurrent() && this.getSelected() == null && this.isItemVisible(item)) {
            this.scrollIntoView(item);
        }
        return true;
    }

    /**
     * The extent is the children's bounding box and always includes the origin, since mins and
     * maxes start at 0; rows spanning y 10..150 with widths up to 100 give extent 0, 0, 100, 150.
     */
    private void updateViewport() {
        int minX = 0, minY = 0;
        int maxX = 0, maxY = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            Item child = this.getChild(i);
            minX = Math.min(minX, child.posX);
            minY = Math.min(minY, child.posY);
            maxX = Math.max(maxX, child.getRight());
            maxY = Math.max(maxY, child.getBottom());
        }

        int totalWidth  = maxX - minX;
        int totalHeight = maxY - minY;
        Bounds bounds = this.board.extent;
        // The board and scrollbars are adjusted only when the extent actually changed.
        if (bounds.getX() != minX || bounds.getY() != minY || bounds.getWidth() != totalWidth || bounds.getHeight() != totalHeight) {
            this.board.setViewport(minX, minY, totalWidth, totalHeight);
            this.clampScroll();
        }
    }

    /**
     * Reserves scrollbarWidth pixels for a scrollbar on each axis where the opposite axis overflows,
     * then resizes the board to what remains.
     */
    private void clampScroll() {
        Bounds viewport = this.board.extent;
        int totalWidth    = viewport.getWidth();
        int totalHeight   = viewport.getHeight();
        boolean needsHScroll  = totalWidth  > this.width;
        boolean needsVScroll  = totalHeight > this.height;
        // A vertical bar takes width; e.g. width 200 and scrollbarWidth 5 leave 195 for content.
        int availableWidth    = needsVScroll && this.scrollbarWidth != 0
                ? Math.max(0, this.width - this.scrollbarWidth) : this.width;
        int availableHeight   = needsHScroll && this.scrollbarWidth != 0
                ? Math.max(0, this.height - this.scrollbarWidth) : this.height;

        // Children are narrowed only when tryResize returns true.
        if (this.board.tryResize(availableWidth, availableHeight)) {
            int targetWidth = this.board.window.getWidth();
            // stretchOnly is never cleared, so only the first branch runs: shrinkToFit children
            // wider than the content width are shrunk to fit.
            boolean stretchOnly = true;
            for (int i = 0; i < this.getChildCount(); i++) {
                Item child = this.getChild(i);
                if (stretchOnly) {
                    if (child.shrinkToFit && child.width > this.getContentWidth()) {
                        child.setWidth(this.getContentWidth());
                    }
                } else {
                    child.setWidth(targetWidth - child.posX);
                }
            }
        }
    }

    public final void scrollToItem(Item item) {
        // Converts the item's rectangle into the board's content coordinates before asking the
        // board to show it.
        Bounds b = this.tempBounds;
        this.toRect(item, b);
        this.board.setView(b);
    }

    @Override
    public final void onDraw(CanvasPainter graphics, int originX, int originY) {
        Bounds contentBounds = this.board.window;
        Bounds viewportBounds = this.board.extent;

        int contentX = contentBounds.getX();
        int contentY = contentBounds.getY();
        int contentW = contentBounds.getWidth();
        int contentH = contentBounds.getHeight();
        int viewportW = viewportBounds.getWidth();
        int viewportH = viewportBounds.getHeight();

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // Children are clipped to the visible window size, and the previous clip is restored
        // afterwards so the scrollbars can paint over the full width and height.
        graphics.clipTo(originX, originY, contentW, contentH);
        super.onDraw(graphics, originX, originY);
        graphics.setClip(clipX, clipY, clipW, clipH);

        if (this.scrollbarWidth != 0) {
            // A bar appears only when the extent is larger than the window on that axis, which
            // also keeps the divisor in interpolate positive.
            if (viewportH > contentH) {
                int barX      = originX + this.width - this.scrollbarWidth;
                this.paintFrame(graphics, barX, originY, this.scrollbarWidth, this.height);
                // Thumb length is proportional to the visible fraction: a window of 100 over an
                // extent of 400 gives 100 * 100 / 400 = 25.
                int thumbH    = contentH * contentH / viewportH;
                int thumbY    = originY + interpolate(contentY, contentH, viewportH, thumbH);
                this.paintScrollbar(graphics, barX, thumbY, this.scrollbarWidth, thumbH, false);
            }
            if (viewportW > contentW) {
                int barY      = originY + this.height - this.scrollbarWidth;
                this.paintFrame(graphics, originX, barY, this.width, this.scrollbarWidth);
                int thumbW    = contentW * contentW / viewportW;
                int thumbX    = originX + interpolate(contentX, contentW, viewportW, thumbW);
                this.paintScrollbar(graphics, thumbX, barY, thumbW, this.scrollbarWidth, true);
            }
        }
    }

    /**
     * Maps the scroll offset range 0..contentSize-viewSize onto the free track
     * 0..viewSize-thumbSize; with view 100, content 400 and thumb 25, offset 300 gives 300 * 75 /
     * 300 = 75, so the thumb ends at the bottom.
     */
    private static int interpolate(int offset, int viewSize, int contentSize, int thumbSize) {
        return offset * (viewSize - thumbSize) / (contentSize - viewSize);
    }

    private void paintFrame(CanvasPainter graphics, int x, int y, int w, int h) {
        graphics.setColor(this.trackColor);
        graphics.fillRectangle(x, y, w, h);
    }

    /**
     * The fill is inset by one pixel on each side, with a minimum span of 1, and then framed with
     * thumbFrameColor.
     */
    private void paintScrollbar(CanvasPainter graphics, int x, int y, int w, int h, boolean horizontal) {
        int innerX = x + 1;
        int innerY = y + 1;
        int spanW  = Math.max(1, w - 2);
        int spanH  = Math.max(1, h - 2);

        // The gradient runs across the thumb's thickness: vertical for the horizontal bar and
        // horizontal for the vertical one.
        if (horizontal) {
            // Thumbs 2 pixels long or less are filled as a single pixel at their start instead of
            // being inset.
            if (w <= 2) {
                innerX = x;
                spanW  = 1;
            } else {
                spanW  = w - 2;
            }
            BlockBox.paintVerticalGradient(graphics, this.thumbStartColor, this.thumbEndColor, innerX, innerY, spanW, spanH);
        } else {
            if (h <= 2) {
                innerY = y;
                spanH  = 1;
            } else {
                spanH  = h - 2;
            }
            BlockBox.paintHorizontalGradient(graphics, this.thumbStartColor, this.thumbEndColor, innerX, innerY, spanW, spanH);
        }

        graphics.setColor(this.thumbFrameColor);
        graphics.drawRectangle(x, y, w - 1, h - 1);
    }

    @Override
    public final int handleKey(TextRange key) {
        Item prevFocused   = this.getSelected();
        // useAction is always true, so key.action is always the code read.
        boolean useAction      = true;
        Board board        = this.board;
        // These record the window's distances from the extent's bottom and top, and its y, before
        // super.handleKey, so the view can be placed relative to them if focus moves.
        int saveViewBottom  = board.extent.getBottom() - board.window.getBottom();
        int saveContentTop  = board.window.getY() - board.extent.getY();
        int saveContentBase = board.window.getY();
        int result          = super.handleKey(key);

        // The list acts only when the superclass returns -1; each branch below sets -2 when it
        // consumed the key.
        if (result == -1) {
            int keyCode;
            if (!useAction) {
                keyCode  = key.fromStart;
            } else {
                keyCode  = key.action;
            }

            // keys 15..18 activate a neighbour directly, the others move within the list
            boolean foundKey = true;
            boolean activate = false;
            switch (keyCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                // Keys 9 and 10 become moves in direction 3 or 4, and fall back to 1 or 2 when the
                // board is already at that edge.
                case 9:
                    keyCode = board.isAtEdge(3) ? 1 : 3;
                    break;
                case 10:
                    keyCode = board.isAtEdge(4) ? 2 : 4;
                    break;
                case 15:
                    keyCode = 1;
                    activate = true;
                    break;
                case 16:
                    keyCode = 2;
                    activate = true;
                    break;
                case 17:
                    keyCode = 3;
                    activate = true;
                    break;
                case 18:
                    keyCode = 4;
                    activate = true;
                    break;
                default:
                    foundKey = false;
                    break;
            }

            int direction = keyCode;
            if (!foundKey) {
                result = -1;
            } else if (activate) {
                if (board.isAtEdge(direction)) {
                    result = -1;
                } else {
                    // Scrolls by a fixed step of 20 for this move, and the finally block restores
                    // the board's step even if scroll throws.
                    int savedLimit = board.scrollStep;
                    board.scrollStep = 20;
                    try {
                        board.scroll(direction);
                    } finally {
                        board.scrollStep = savedLimit;
                    }
                    Bounds rowBounds = this.tempRowBounds;
                    this.copyBoundsTo(rowBounds);
                    this.toLocal(rowBounds);
                    // If the margin-shrunk rectangle from copyBoundsTo is no longer visible after
                    // scrolling, selection jumps to the item nearest the window centre.
                    this.inflateRect(rowBounds, this.offsetRect, -this.scrollMargin);
                    if (!this.isAreaVisible(this.offsetRect)) {
                        this.selectNearestToCentre();
                    }
                    result = -2;
                }
            } else {
                Bounds viewBounds  = this.trialRect;
                Bounds compareBounds = this.otherRect;
                Bounds targetBounds  = this.moveRect;
                this.copyBoundsTo(viewBounds);
                this.toLocal(viewBounds);
                // When the current rectangle does not fit the board, the item nearest the centre
                // is selected and its rectangle is read again before moving on.
                if (!board.fits(viewBounds)) {
                    this.selectNearestToCentre();
                    this.copyBoundsTo(viewBounds);
                    this.toLocal(viewBounds);
                }

                this.shrinkByMargin(viewBounds, targetBounds);
                // Four outcomes, in order: reveal more in that direction while the shrunk
                // rectangle still has room, move focus to a neighbour through tryActivateRect,
                // plain-scroll when not at the edge, or report -1.
                if (board.hasRoomFor(targetBounds, direction)) {
                    this.growByMargin(viewBounds, compareBounds);
                    board.revealEdge(direction, compareBounds);
                    result = -2;
                } else if (this.tryActivateRect(direction, viewBounds, true)) {
                    this.shrinkByMargin(viewBounds, targetBounds);
                    this.growByMargin(viewBounds, compareBounds);
                    // After a focus move the view follows the new rectangle. It reveals the edge
                    // when the rectangle fits; when it only has room, it reveals and animates only
                    // if room is still lacking; otherwise it sets the view to the grown rectangle.
                    // updateScroll passes the direction to tick as its step.
                    if (board.fits(targetBounds)) {
                        board.revealEdge(direction, compareBounds);
                        this.updateScroll(direction);
                    } else if (board.hasRoomFor(targetBounds, direction)) {
                        board.revealEdge(direction, compareBounds);
                        if (!board.hasRoomFor(targetBounds, direction)) {
                            this.updateScroll(direction);
                        }
                    } else {
                        board.setView(compareBounds);
                        this.updateScroll(direction);
                    }
                    result = -2;
                } else if (!board.isAtEdge(direction)) {
                    board.scroll(direction);
                    result = -2;
                } else {
                    result = -1;
                }
            }
        }

        // When focus moved between two items, the window keeps its earlier distance to the
        // extent's bottom when moving up, or to the extent's top when moving down.
        if (prevFocused != this.getSelected()) {
            Item newFocused      = this.getSelected();
            if (prevFocused != null && newFocused != null) {
                // A smaller distanceY means the new item lies above the old one.
                boolean positive = newFocused.distanceY(this)
                        < prevFocused.distanceY(this);
                int contentLeft = board.window.getX();
                int contentW    = board.window.getWidth();
                int contentH    = board.window.getHeight();
                int targetTop   = positive
                        ? board.extent.getBottom() - saveViewBottom - contentH
                        : board.extent.getY() + saveContentTop;
                // Clamped to extent.y..extent.bottom - contentH; with extent 0..400, a window of
                // 100 and a saved top distance of 450, the target of 450 becomes 300.
                int clampedTop  = Math.max(
                        Math.min(targetTop, board.extent.getBottom() - contentH),
                        board.extent.getY()
                );
                board.setBounds(contentLeft, clampedTop, contentW, contentH);
                // The subtraction happens before the shift, so a 10-pixel move adds 2560; shifting
                // scrollY by the same amount leaves the remaining animation distance unchanged.
                this.scrollY += (clampedTop - saveContentBase << 8);
                this.scrollToItem(newFocused);
            }
        }

        return result;
    }

    /**
     * Subtracts the offsets, which are negated scroll pixels; a scrollY of 2560 (offset -10) adds
     * 10 to y, giving content coordinates.
     */
    private void toLocal(Bounds rect) {
        rect.x -= this.getOffsetX();
        rect.y -= this.getOffsetY();
    }

    /**
     * Takes the item's rectangle relative to this list, then converts it into content coordinates.
     */
    private void toRect(Item item, Bounds rect) {
        rect.x      = item.distanceX(this);
        rect.y      = item.distanceY(this);
        rect.width  = item.width;
        rect.height = item.height;
        this.toLocal(rect);
    }

    private void growByMargin(Bounds source, Bounds target) {
        this.inflateRect(source, target, this.scrollMargin);
    }

    private void shrinkByMargin(Bounds source, Bounds target) {
        this.inflateRect(source, target, -this.scrollMargin);
    }

    /**
     * Grows every side by amount, or shrinks it when amount is negative, but never past the
     * centre: x 0, width 60 and amount -40 give left 40 and right 20, which collapse to width 0 at
     * x 30.
     */
    private static void inflateRect(Bounds source, Bounds target, int amount) {
        int midX = source.getX() + source.getWidth() / 2;
        int midY = source.getY() + source.getHeight() / 2;

        int leftEdge   = source.getX() - amount;
        int topEdge    = source.getY() - amount;
        int rightEdge  = source.getRight() + amount;
        int bottomEdge = source.getBottom() + amount;

        int minX = Math.min(leftEdge, midX);
        int maxX = Math.max(rightEdge, midX);
        int minY = Math.min(topEdge, midY);
        int maxY = Math.max(bottomEdge, midY);

        target.set(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public final boolean isRegionVisible(int viewportX, int viewportY, int viewportW, int viewportH) {
        Bounds contentBounds = this.board.window;
        // Adds the window's origin to turn window-relative coordinates into content coordinates;
        // super is consulted only when the board can place the region.
        int absX = viewportX + contentBounds.getX();
        int absY = viewportY + contentBounds.getY();

        if (this.board.canPlace(absX, absY, viewportW, viewportH)) {
            return super.isRegionVisible(viewportX, viewportY, viewportW, viewportH);
        }
        return false;
    }

    public final void selectItem(int direction) {
        // Resets the board origin and moves the scroll position to the window at once, without
        // animation.
        this.deselect();
        this.board.setOrigin(0, 0);
        this.syncScrollFromView();

        Bounds targetBounds = new Bounds();
        // The first call only finds the target rectangle; focus moves, with a null rectangle, only
        // if that target is visible.
        if (this.tryActivateRect(direction, targetBounds, false)) {
            if (this.isAreaVisible(targetBounds)) {
                this.tryActivateRect(direction, null, true);
            }
        }
    }

    public final void syncScrollFromView() {
        Bounds contentBounds = this.board.window;
        // 256 is one pixel in the 8-bit fixed point, so a window x of 12 gives a scrollX of 3072.
        this.scrollX = 256 * contentBounds.getX();
        this.scrollY = 256 * contentBounds.getY();
    }

    public final void onSizeChanged(int width, int height) {
        boolean enforceHeight = false;
        if (enforceHeight) {
            int constrainedHeight = this.computeMaxEnd(width);
            if (constrainedHeight > height && this.scrollbarWidth != 0) {
                int adjustedWidth = width - this.scrollbarWidth;
                this.computeMaxEnd(adjustedWidth);
            }
        }
        // Size is capped at maxWidth and maxHeight; clampScroll runs even when the extent is
        // unchanged, because the window size may have changed.
        int clampedWidth  = Math.min(width, this.maxWidth);
        int clampedHeight = Math.min(height, this.maxHeight);
        this.setSize(clampedWidth, clampedHeight);
        this.updateViewport();
        this.clampScroll();
    }

    /**
     * Lays out each child to the width right of its x, with unbounded height, and returns the
     * lowest bottom edge.
     */
    private int computeMaxEnd(int zoneWidth) {
        int boundary = 0;
        int count    = this.getChildCount();
        for (int i = 0; i < count; i++) {
            Item child = this.getChild(i);
            int left   = child.posX;
            int avail  = Math.max(0, zoneWidth - left);
            child.onSizeChanged(avail, 0x7FFFFFFF);
            int end    = child.getBottom();
            boundary   = Math.max(boundary, end);
        }
        return boundary;
    }

    @Override
    public final void onPositionChanged(int oldX, int oldWidth) {
        this.clampScroll();
    }

    public final void tick(int deltaX) {
        Bounds contentBounds = this.board.window;
        // The targets are the window origin in 1/256 pixels.
        int targetScrollX = 256 * contentBounds.getX();
        int targetScrollY = 256 * contentBounds.getY();
        // Only while the scroll differs from the target are both axes eased with
        // BlockBox.animateValue and layout invalidated; deltaX is the step for both axes.
        if (this.scrollX != targetScrollX || this.scrollY != targetScrollY) {
            this.scrollX = BlockBox.animateValue(this.scrollX, targetScrollX, deltaX);
            this.scrollY = BlockBox.animateValue(this.scrollY, targetScrollY, deltaX);
            this.invalidateLayout();
        }
        super.tick(deltaX);
    }

    @Override
    public final void onChildChanged(Item child) {
        // Changes caused by the list's own restacking are ignored.
        if (!this.relayoutInProgress) {
            int index = this.indexOfChild(child);
            // If a child that is not last no longer ends one gap above the next row, all rows
            // after it are restacked; a child that grows by 10 leaves a delta of 10.
            if (index < this.getChildCount() - 1) {
                Item next   = this.getChild(index + 1);
                int expectedTop = child.getBottom() + this.itemSpacing;
                int delta        = expectedTop - next.posY;
                if (delta != 0) {
                    this.shiftItemsFrom(index);
                }
            }
            // Even without a restack, the focused row is shown again and the extent is refreshed.
            this.reselect();
            this.updateViewport();
        }
    }

    public final void shrinkToContent() {
        // Only ever shrinks the list, to the last row's bottom plus one gap; a bottom of 80,
        // spacing 1 and height 200 give 81.
        if (this.getLastChild().getBottom() + this.itemSpacing < this.height) {
            this.setHeight(this.getLastChild().getBottom() + this.itemSpacing);
        }
    }

    public final void selectNearestToCentre() {
        Bounds focusedBounds = this.dragBounds;
        // The inverse of toLocal: adding the offsets turns the window back into list coordinates
        // before its centre is found.
        focusedBounds.copyFrom(this.board.window);
        focusedBounds.x += this.getOffsetX();
        focusedBounds.y += this.getOffsetY();
        int centerX = focusedBounds.x + focusedBounds.width / 2;
        int centerY = focusedBounds.y + focusedBounds.height / 2;
        // With no item near the centre, the selection is cleared.
        if (!this.selectNearest(centerX, centerY, false)) {
            this.deselect();
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public final boolean isItemVisible(Item item) {
        Bounds b = this.tempItemBounds;
        this.toRect(item, b);
        return this.isAreaVisible(b);
    }

    public final boolean isAreaVisible(Bounds region) {
        return this.board.fits(region);
    }

    @Override
    public final int getPriority() {
        return 750;
    }

    public final int getMaxWidth() {
        return this.maxWidth;
    }

    public final int getMaxHeight() {
        return this.maxHeight;
    }

    /**
     * scrollbarWidth is subtracted even when no bar is shown; window 200, bar 5 and inset 1 give
     * 200 - 5 - 2 = 193, and the result can go negative.
     */
    public final int getContentWidth() {
        int totalWidth   = this.board.window.getWidth();
        int available        = Math.max(0, totalWidth - this.scrollbarWidth);
        return available - this.edgeInset * 2;
    }

    @Override
    public final int getOffsetX() {
        // The arithmetic shift drops the fractional bits, and the sign flips because content moves
        // opposite to the scroll; a scrollX of 2600 gives -10.
        return -(this.scrollX >> 8);
    }

    @Override
    public final int getOffsetY() {
        return -(this.scrollY >> 8);
    }

    public final void moveToEnd(Item item, boolean preservePosition) {
        int savedLeft = item.posX;
        super.appendChild(item);
        // With preservePosition the item keeps the x it had before being appended.
        if (preservePosition) {
            item.setX(savedLeft);
        }
    }

    private void reselect() {
        // Only a focused child is scrolled to again; focus on the list itself, or on nothing, does
        // nothing.
        Item focused = this.getSelected();
        if (focused != null && focused != this) {
            this.scrollToItem(focused);
        }
    }

    /** Focuses the item and scrolls it into view; null leaves nothing focused. */
    public final void scrollTo(Item item) {
        this.select(item);
        if (item != null) {
            this.scrollToItem(item);
        }
    }

    /**
     * Scrolls first; if the item can't take focus, it then selects the item nearest the window
     * centre and returns false.
     */
    public final boolean scrollIntoView(Item item) {
        this.scrollToItem(item);
        if (!item.takesFocus()) {
            this.selectNearestToCentre();
            return false;
        }
        return true;
    }

}

/*
 * A bordered container whose setChild keeps it to a single child. It draws a filled background
 * with nested outline rings and can draw a triangular pointer from its bottom edge down to a set
 * point. A pane built bounded resizes its height in onDraw to fit the first child plus border,
 * capped at the constructed height. Children are shifted below the top border through getOffsetY
 * before Widget.onDraw paints them, after the pane's own drawing.
 */
package unnamed;

public final class Pane extends OutlinedContainer {

    /**
     * Height cap for auto-sizing. A value of 0 switches off the resize in onDraw.
     */
    private final int maxSize;
    private int pointerX;
    private int pointerY;

    /**
     * Subtracts the border on both sides: with lastIndex 2, an outer size of 100 gives 96.
     */
    public static int innerSize(int outerSize) {
        return outerSize - OutlinedContainer.lastIndex * 2;
    }

    public final int getInnerWidth() {
        return innerSize(width);
    }

    @Override
    public final void onDraw(CanvasPainter painter, int offsetX, int offsetY) {
        if (maxSize != 0) {
            if (getChildCount() != 0) {
                Item child = getChild(0);
                int childHeight = child.height;
                // getHeight returns the inner height, so inner sizes are compared. The new outer
                // height adds the border back and is clamped to maxSize.
                if (childHeight != getHeight()) {
                    setHeight(Math.min(childHeight + OutlinedContainer.lastIndex * 2, maxSize));
                }
            }
        }

        // outline holds one colour per border ring, from the outermost inward, and the fill colour
        // at index lastIndex.
        painter.setColor(outline[OutlinedContainer.lastIndex]);
        painter.fillRectangle(offsetX, offsetY, width, height);

        // Each ring is inset one pixel from the previous one.
        for (int i = 0; i < OutlinedContainer.lastIndex; i++) {
            painter.setColor(outline[i]);
            painter.drawRectangle(offsetX + i, offsetY + i,
                    width - i * 2, height - i * 2);
        }

        // The pointer is drawn only when both pointer coordinates are set and the tip lies below
        // the pane's bottom.
        if (pointerX != -1 && pointerY != -1) {
            if (pointerY > getBottom()) {
                // The pointer base is an eighth of the inner width and ends near the right edge:
                // an inner width of 160 gives a base 20 wide, from 120 to 140 past offsetX.
                int arrowWidth = getInnerWidth() / 8;
                int arrowX = getInnerWidth() - arrowWidth + offsetX;

                painter.setColor(-1);
                // Paints over the bottom border strip between the base corners, inset by the
                // border width, so the pointer opens into the pane.
                painter.fillRectangle(
                        arrowX - arrowWidth + OutlinedContainer.lastIndex,
                        getBottom() - OutlinedContainer.lastIndex,
                        arrowWidth - OutlinedContainer.lastIndex * 2,
                        OutlinedContainer.lastIndex);

                painter.setColor(-1);
                painter.fillTriangleShape(
                        pointerX, pointerY,
                        arrowX, getBottom(),
                        arrowX - arrowWidth, getBottom());

                // Draws both slanted edges once per border ring, shifted by i, so the pointer
                // outline continues the nested rings.
                for (int i = OutlinedContainer.lastIndex - 1; i >= 0; i--) {
                    painter.setColor(outline[i]);
                    painter.drawLineSegment(
                            pointerX + i, pointerY - i,
                            arrowX - i, getBottom() - i);
                    painter.drawLineSegment(
                            pointerX + i, pointerY - i,
                            arrowX - arrowWidth + i, getBottom() - i);
                }
            }
        }

        // Children are painted last, so they sit above the background and the pointer.
        super.onDraw(painter, offsetX, offsetY);
    }

    public Pane(int x, int y, int width, int height, boolean unbounded) {
        super(x, y, width, height);
        this.pointerX = -1;
        this.pointerY = -1;
        // An unbounded pane gets maxSize 0, which switches off auto-sizing; the height passed to
        // the superclass is unchanged.
        if (unbounded) {
            height = 0;
        }
        this.maxSize = height;
    }

    public final Item getChild() {
        return getChildCount() > 0
                ? getChild(0)
                : null;
    }

    /**
     * Moves children below the top border; both Widget.onDraw and copyBoundsTo add this offset.
     */
    @Override
    public final int getOffsetY() {
        return OutlinedContainer.lastIndex;
    }

    /**
     * Returns the inner height, not the stored outer one.
     */
    public final int getHeight() {
        return innerSize(height);
    }

    /**
     * Passing -1 for either coordinate hides the pointer.
     */
    public final void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    public final void setChild(Item child) {
        removeAllChildren();
        appendChild(child);
    }
}

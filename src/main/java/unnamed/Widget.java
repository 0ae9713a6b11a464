package unnamed;

import java.util.Vector;

public abstract class Widget extends Item {

    private final Vector children;
    private int selectedIndex;

    public Widget(int x, int y, int width, int height) {
        super(x, y, width, height);
        // Children start with room for 32 and grow by 32 at a time.
        this.children = new Vector(32, 32);
        // selectedIndex is -1 when no child is selected; otherwise it indexes children.
        this.selectedIndex = -1;
    }

    public Widget() {
        this.children = new Vector(32, 32);
        this.selectedIndex = -1;
    }

    public boolean isPassThrough() {
        return false;
    }

    // Hook for subclasses; does nothing by default.
    public void onChildChanged(Item child) {
    }

    @Override
    public int getPriority() {
        if (isPassThrough()) {
            return super.getPriority();
        }
        return 500;
    }

    @Override
    public void onStateChanged(int value) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChild(i).onStateChanged(value);
        }
    }

    public final Item getSelected() {
        return (selectedIndex != -1) ? getChild(selectedIndex) : null;
    }

    @Override
    public final void deselect() {
        select(null);
    }

    /**
     * Selecting a child that is not in this widget, or null, leaves nothing selected.
     */
    public final void select(Item child) {
        super.deselect();
        int index = indexOfChild(child);
        // The old selection is reset only when the index really changes, so reselecting the same
        // child does nothing.
        if (index != selectedIndex) {
            if (index != -1) {
                child.refreshBounds(true);
            }
            if (selectedIndex != -1) {
                getChild(selectedIndex).resetSelection();
                selectedIndex = -1;
            }
            selectedIndex = index;
        }
    }

    @Override
    public final Item asShowing() {
        if (!isCurrent()) {
            return null;
        }
        Item child = getSelected();
        return (child != null)
                ? child.asShowing()
                : this;
    }

    public final boolean isChildOf(Item child) {
        return child != null && child.parent == this;
    }

    @Override
    public final void resetSelection() {
        super.resetSelection();
        if (selectedIndex != -1) {
            getChild(selectedIndex).resetSelection();
            selectedIndex = -1;
        }
    }

    public final int indexOfChild(Item child) {
        return children.indexOf(child);
    }

    public final int getChildCount() {
        return children.size();
    }

    public final Item getChild(int index) {
        return (Item) children.elementAt(index);
    }

    public final Item getLastChild() {
        return (Item) children.lastElement();
    }

    public final boolean hasChildren() {
        return getChildCount() != 0;
    }

    public final boolean removeAllChildren() {
        if (!hasChildren()) {
            return false;
        }
        // Children are removed from the end so that earlier indices stay valid while detaching.
        while (hasChildren()) {
            detachChildAt(getChildCount() - 1);
        }
        return true;
    }

    public final boolean clearChildren() {
        return removeAllChildren();
    }

    public final boolean removeChild(Item child) {
        // Only direct children are removed; an item owned by another widget returns false.
        if (child == null || child.parent != this) {
            return false;
        }
        int index = indexOfChild(child);
        return index != -1 && detachChildAt(index);
    }

    public final boolean removeChildAt(int index) {
        return detachChildAt(index);
    }

    public final boolean appendChild(Item child) {
        return insertChild(child, getChildCount());
    }

    public final boolean addChild(Item child) {
        return appendChild(child);
    }

    public boolean insertChild(Item item, int index) {
        // Null or an item already here is rejected, so no child is listed twice.
        if (item == null || item.parent == this) {
            return false;
        }
        // An item moving from another parent is detached first and that parent is repainted.
        if (item.parent != null) {
            Widget oldParent = item.parent;
            item.parent.removeChild(item);
            oldParent.updateBounds();
        }
        // The inserted item takes the selection when its focused part ranks higher.
        boolean keepFocus = getRoot().asShowing().getPriority()
                < item.asShowing().getPriority();
        if (!keepFocus) {
            item.resetSelection();
        } else {
            deselect();
        }

        item.parent = this;
        children.insertElementAt(item, index);
        item.updateBounds();

        if (!keepFocus) {
            // Inserting at or before the selected child shifts it right, so the index follows it.
            if (selectedIndex != -1 && index <= selectedIndex) {
                selectedIndex++;
            }
        } else {
            selectedIndex = index;
        }
        return true;
    }

    public boolean detachChildAt(int index) {
        Item child = getChild(index);
        if (child == null || child.parent != this) {
            return false;
        }
        // Every child except the selected one is refreshed before it leaves.
        if (index != selectedIndex) {
            child.refreshBounds(true);
        }
        child.updateBounds();
        child.parent = null;
        child.updateBounds();
        children.removeElementAt(index);
        // Removing a child before the selection shifts the selected index left by one; removing
        // the selected child clears it.
        if (index != selectedIndex) {
            if (selectedIndex != -1 && index < selectedIndex) {
                selectedIndex--;
            }
            return true;
        }
        selectedIndex = -1;
        return true;
    }

    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    @Override
    public void copyBoundsTo(Bounds bounds) {
        if (!isPassThrough()) {
            Item child = getSelected();
            if (child != null) {
                child.copyBoundsTo(bounds);
                // Offsets accumulate from the deepest selected child upward, adding each child's
                // position and this widget's scroll offset.
                bounds.x += child.posX + getOffsetX();
                bounds.y += child.posY + getOffsetY();
                return;
            }
        }
        super.copyBoundsTo(bounds);
    }

    @Override
    public void onDraw(CanvasPainter painter, int offsetX, int offsetY) {
        int dx = getOffsetX();
        int dy = getOffsetY();
        if (dx != 0 || dy != 0) {
            painter.translate(dx, dy);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChild(i).paintClipped(painter, offsetX, offsetY);
        }
        if (dx != 0 || dy != 0) {
            painter.translate(-dx, -dy);
        }
    }

    @Override
    public int getHitIndex(TextRange range) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Item child = getChild(i);
            if (child.isVisible()) {
                int result = child.getHitIndex(range);
                if (result != -1) {
                    return result;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean tryActivateRect(int direction, Bounds bounds, boolean wrap) {
        if (isPassThrough()) {
            return super.tryActivateRect(direction, bounds, wrap);
        }
        int index = selectedIndex;
        // With nothing selected, directions 1 and 3 start from the last child and all others from
        // the first.
        if (index == -1) {
            int count = getChildCount();
            if (count > 0) {
                index = (direction == 1 || direction == 3)
                        ? count - 1
                        : 0;
            } else {
                index = -1;
            }
        }
        while (index != -1) {
            Item child = getChild(index);
            if (child.tryActivateRect(direction, bounds, wrap)) {
                if (bounds != null) {
                    bounds.x += child.posX;
                    bounds.y += child.posY;
                }
                return true;
            }
            index = nextIndex(direction, index);
        }
        return false;
    }

    /**
     * Only direction 1 steps back and 2 steps forward; any other direction or stepping past either
     * end returns -1, which ends navigation.
     */
    public int nextIndex(int direction, int index) {
        int next = -1;
        switch (direction) {
            case 1:
                next = index - 1;
                break;
            case 2:
                next = index + 1;
                break;
        }
        int count = getChildCount();
        return (next >= 0 && next < count) ? next : -1;
    }

    @Override
    public boolean measureOutside(int x, int y, int[] result, boolean out,
                               boolean reverse) {
        if (isPassThrough()) {
            return super.measureOutside(x, y, result, out, reverse);
        }

        // Tracks the child whose nearest point is closest by squared distance; an exact hit stops
        // the search early.
        int bestDistSq = Integer.MAX_VALUE;
        int bestIndex = -1;
        int bestDx = Integer.MAX_VALUE;
        int bestDy = Integer.MAX_VALUE;

        x -= getOffsetX();
        y -= getOffsetY();
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            Item child = getChild(i);
            if (!child.measureOutside(x - child.posX, y - child.posY,
                    result, false, reverse)) {
                continue;
            }

            int distSq = result[0] * result[0] + result[1] * result[1];
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestDx = result[0];
                bestDy = result[1];
                bestIndex = i;
            }
            if (distSq == 0) {
                break;
            }
        }

        // The child query overwrote result, so the best offsets are put back before the deep
        // search.
        if (bestIndex != -1) {
            result[0] = bestDx;
            result[1] = bestDy;
            if (out) {
                Item child = getChild(bestIndex);
                child.measureOutside(x - child.posX, y - child.posY,
                        result, out, reverse);
            }
            return true;
        }
        return false;
    }
}

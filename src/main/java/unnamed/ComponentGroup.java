/*
 * Node that owns an ordered, growable array of child MapNodes and makes itself their parent.
 * propagate forwards a surface to each non-null child, but only when this group is a root and has
 * children. getDrawBox rebuilds this.drawBox on every call as the union of the children's draw
 * boxes. The boolean constructor fills in fixed paint, zoom and extent settings and selects the
 * Helvetica font family.
 */
package unnamed;

public class ComponentGroup extends MapNode {

    /**
     * Starts with room for 4 children; addChild doubles the array when it is full.
     */
    public MapNode[] children = new MapNode[4];

    /**
     * Number of used slots at the front of children; entries at or beyond it are unused.
     */
    public int childCount;

    public ComponentGroup() {
    }

    public ComponentGroup(boolean allocate) {
        this();
        this.maxY = 2;
        this.fillPaint = new MapNode(-16777216);
        this.strokePaint = MapNode.ROOT;
        this.zoomLevel = 256;
        this.maxX = 1;
        this.minX = 1;
        this.minY = 1024;
        Fonts.useFamily("Helvetica");
        this.transform = new Alignment(false, false, false, false, false);
    }

    @Override
    public void propagate(MapNode surface) {
        // Non-root groups and empty groups forward nothing.
        if (this.childCount == 0 || !this.isRoot) {
            return;
        }

        for (int i = 0; i < this.childCount; ++i) {
            MapNode child = this.children[i];
            if (child != null) {
                child.propagate(surface);
            }
        }

        boolean hasSelection = false;
        if (hasSelection) {
            this.drawTransform = new Alignment(false, false, false, false, false);
            this.drawBox = this.getDrawBox();
            if (this.drawBox != null && !this.drawBox.isEmpty()) {
                Alignment clipBounds = Alignment.of(
                        this.drawBox.minY << 8,
                        this.drawBox.minX << 8,
                        this.drawBox.maxX << 8,
                        this.drawBox.maxY << 8
                );
                Rasterizer rasterizer = surface.renderer;
                rasterizer.antiAlias = hasSelection || this.visible;
                rasterizer.clipRect = surface.drawBox;
                MapNode stroke = new MapNode(-1543503617);
                rasterizer.transform = this.drawTransform;
                rasterizer.bounds = this.drawBox;
                rasterizer.fillMode = 2;
                rasterizer.fillPaint = MapNode.ROOT;
                rasterizer.strokePaint = stroke;
                rasterizer.strokeWidth = 512;
                rasterizer.tracePath(clipBounds);
            }
        }
    }

    public final void addChild(MapNode child, int index) {
        // -1 means append; any other negative index, or an index above childCount, is ignored
        // without adding the child or setting its parent.
        if (index > this.childCount || index < 0 && index != -1) {
            return;
        }

        if (this.childCount == this.children.length) {
            // A full array of 4 becomes 8, and existing children keep their slots.
            int newCapacity = this.childCount * 2;
            MapNode[] newChildren = new MapNode[newCapacity];
            System.arraycopy(this.children, 0, newChildren, 0, this.childCount);
            this.children = newChildren;
        }

        if (index == -1 || index == this.childCount) {
            this.children[this.childCount++] = child;
        } else {
            // Shifts the tail right by one to open the slot; inserting at 1 into [a, b, c] gives
            // [a, child, b, c].
            System.arraycopy(this.children, index, this.children, index + 1, this.childCount - index);
            this.children[index] = child;
            ++this.childCount;
        }

        child.parent = this;
    }

    public final MapNode getDrawBox() {
        // Starts from a fresh empty box, so nothing from an earlier call carries over.
        this.drawBox = new MapNode(false, false, false, false);
        for (int i = 0; i < this.childCount; ++i) {
            MapNode child = this.children[i];
            if (child != null) {
                MapNode childDrawBox = child.getDrawBox();
                // Children with no draw box are left out of the union.
                if (childDrawBox != null) {
                    this.drawBox.union(childDrawBox);
                }
            }
        }
        return this.drawBox;
    }
}

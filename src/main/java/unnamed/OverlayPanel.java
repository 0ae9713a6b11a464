package unnamed;

/**
 * A shape of the vector drawing tree: a path (in 24.8 fixed point) filled
 * and/or stroked with the paints and styles of the node and its parents. Its clip box is the
 * bounding box of the path.
 */
public class OverlayPanel extends MapNode {

    public Alignment path;

    public OverlayPanel() {
        this.clipBox = new MapNode(false, false, false, false);
    }

    /**
     * Grows the clip box over the points of a path.
     */
    public void extendBounds(Alignment outline) {
        Alignment point = new Alignment();
        for (int i = 0; i < outline.count; i++) {
            // Points whose command is 5 are skipped. With no commands array, every point counts.
            if (outline.commands == null || outline.commands[i] != 5) {
                point.x = outline.xs[i];
                point.y = outline.ys[i];
                this.clipBox.extendBounds(point);
            }
        }
    }

    /**
     * Draws the shape's path on the surface.
     */
    public void propagate(MapNode surface) {
        // The path is handed to polyBuilder before the parent draws, because the parent draws
        // polyBuilder.
        this.polyBuilder = this.path;
        super.propagate(surface);
    }
}

/*
 * Wraps one child with a 4-pixel inset on every side, draws a frame when the box is current, and
 * answers -3 for action 7 when the child leaves the key unhandled.
 */
package unnamed;

public final class FocusableBox extends Widget {

    public FocusableBox(int originX, int originY, int width, Item child) {
        super(originX, originY, width, child.height + 8);
        child.setX(4);
        child.setY(4);
        appendChild(child);
    }

    /** Lays the child out within the margins and takes its height. */
    public final void onSizeChanged(int width, int height) {
        // The child is offered the width minus the 8-pixel total margin. The box height follows
        // the child, so a child 20 high gives a box 28 high.
        getChild(0).onSizeChanged(width - 8, height);
        setSize(width, getChild(0).height + 8);
    }

    public final void onDraw(CanvasPainter painter, int originX, int originY) {
        if (isCurrent()) {
            BlockBox.paintNodeFrame(painter, originX, originY, this);
        }
        super.onDraw(painter, originX, originY);
    }

    public final int handleKey(TextRange event) {
        int result = super.handleKey(event);
        if (result == -1) {
            if (isCurrent()) {
                switch (event.action) {
                case 7: // '\007'
                    return -3;
                }
            }
            return -1;
        }
        return result;
    }

    public final boolean takesFocus() {
        return true;
    }
}

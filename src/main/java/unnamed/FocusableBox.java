package unnamed;

/**
 * Wraps one child with a 4-pixel margin on every side, hence the extra 8 in height.
 */
public final class FocusableBox extends Widget {

    public FocusableBox(int originX, int originY, int width, Content child) {
        super(originX, originY, width, child.height + 8);
        child.setX(4);
        child.setY(4);
        appendChild(child);
    }

    public final void paint(CanvasPainter painter, int originX, int originY) {
        if (hasFocus()) {
            Theme.paintNodeFrame(painter, originX, originY, this);
        }
        super.paint(painter, originX, originY);
    }

    /**
     * Only when the child ignores the key (-1) does a focused box treat key 7 as activation,
     * returning -3.
     */
    public final int handleKey(KeyEvent event) {
        int result = super.handleKey(event);
        if (result == -1) {
            if (hasFocus()) {
                switch (event.keyCode) {
                case 7: // '\007'
                    return -3;
                }
            }
            return -1;
        }
        return result;
    }

    public final boolean isFocusable() {
        return true;
    }
}

/*
 * MIDP canvas that forwards painting, error reports and progress steps to a NavigationView built
 * around this canvas, which can call back for repaints and dimensions.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that delegates painting, error reporting and progress to its
 * controller.
 *
 */
public final class MainCanvas extends Canvas {
    public final void paint(final Graphics graphics) {
        controller.drawSplash(new CanvasPainter(graphics));
    }

    public final void showError(final Exception t) {
        controller.reportError(t);
    }

    public final void start() {
        controller.advanceProgress();
    }
    
    public final void refresh() {
        repaint();
    }
    
    public final int getCanvasWidth() {
        return getWidth();
    }
    
    public final int getCanvasHeight() {
        return getHeight();
    }

    /**
     * Created during field initialization, so the controller exists before any paint or start
     * call.
     */
    private final NavigationView controller = new NavigationView(this);
}

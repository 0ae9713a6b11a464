/*
 * Per-character glyph contract: acceptance test, advance and bearing metrics, drawing, and a name.
 */
package unnamed;

public interface KeyHandler {
    public boolean accepts(char c);
    public int getAdvanceWidth(char c);
    public int getLeftBearing(char c);
    public boolean drawGlyph(char c, CanvasPainter painter, int x, int y);
    public String getName();
}

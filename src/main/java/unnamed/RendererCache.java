/*
 * Only charWidth reads the width cache; string and substring widths, drawing and colours pass
 * straight to the wrapped renderer. Cached widths stay as first measured, since setTextColor does
 * not clear them.
 */
package unnamed;

/**
 * A text renderer that keeps the widths of the characters below 256 once measured, so line
 * layout does not ask the font again for every character.
 */
public final class RendererCache implements TextRenderer {

    private final TextRenderer inner;
    /** Width of each character, -1 until measured. */
    private final int[] widths = new int[256];

    private RendererCache(TextRenderer inner) {
        this.inner = inner;
        // A negative value marks a width not yet measured, because a measured width of 0 must
        // still count as cached.
        for (int i = 0; i < widths.length; i++) {
            widths[i] = -1;
        }
    }

    /**
     * The constructor is private, so this is the only way in; a renderer that is already a cache
     * comes back as it is, so wrapping twice does not stack two caches.
     */
    public static TextRenderer wrap(TextRenderer renderer) {
        return renderer instanceof RendererCache ? renderer : new RendererCache(renderer);
    }

    public int charWidth(char c) {
        // Characters 256 and above have no slot and ask the wrapped renderer on every call.
        if (c >= widths.length) {
            return inner.charWidth(c);
        }
        // The first call for 'A' (65) asks the wrapped renderer and stores the width in
        // widths[65]; later calls only read it.
        if (widths[c] < 0) {
            widths[c] = inner.charWidth(c);
        }
        return widths[c];
    }

    public int measureWidth(String s) {
        return inner.measureWidth(s);
    }

    public int getLineHeight() {
        return inner.getLineHeight();
    }

    public int getTextColor() {
        return inner.getTextColor();
    }

    public int getBaseline() {
        return inner.getBaseline();
    }

    public void setTextColor(int argb) {
        inner.setTextColor(argb);
    }

    public int substringWidth(String s, int offset, int len) {
        return inner.substringWidth(s, offset, len);
    }

    public void drawSubstring(CanvasPainter g, String s, int offset, int len, int x, int y) {
        inner.drawSubstring(g, s, offset, len, x, y);
    }

    public void drawText(CanvasPainter g, String s, int x, int y) {
        inner.drawText(g, s, x, y);
    }
}

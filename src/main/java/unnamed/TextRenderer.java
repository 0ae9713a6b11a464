/*
 * Font-like contract for measuring and drawing text; draws take the CanvasPainter whose graphics
 * receive the glyphs, so one renderer serves many painters.
 */
package unnamed;

public interface TextRenderer {

    int  measureWidth(String s);
    int  getLineHeight();
    int  getTextColor();
    int  getBaseline();
    void setTextColor(int argb);
    int  substringWidth(String s, int offset, int len);
    int  charWidth(char c);
    void drawSubstring(CanvasPainter g, String s, int offset, int len, int x, int y);
    void drawText(CanvasPainter g, String s, int x, int y);
}

/*
 * Builds TextRenderers from the platform font factory, fixing the color as opaque ARGB black
 * (0xff000000) or gray (0xff4b4b4b) along with the size kind. Helpers taking defaultSize use kind
 * 2 on high-resolution platforms and 1 otherwise when it is true, and kind 1 when it is false.
 * createDefaultStyle and createBoldStyle always ask for kind 2.
 */
package unnamed;

public final class StyleFactory {
    private static final int defaultSizeKind;
     
    static {
        // Read once at class load, so a later change of resolution is not picked up.
        defaultSizeKind = ( Platform.isHighResolution() ? 2 : 1 );
    }
    
    public static TextRenderer createDefaultStyle() {
        return createSizedStyle(2, false, 0xff000000);
    }
    
    public static TextRenderer createBoldStyle() {
        return createSizedStyle(2, true, 0xff000000);
    }
    
    public static TextRenderer createItalicStyle() {
        // The only creator that sets the third factory flag; it uses size kind 1.
        return Platform.getInstance().getFontFactory().createTextRenderer(1, false, true, 0xff000000, true);
    }
    
    public static TextRenderer createGrayStyle(final boolean defaultSize) {
        return createStyle(defaultSize, false, 0xff4b4b4b);
    }
    
    public static TextRenderer createGrayBoldStyle(final boolean defaultSize) {
        return createStyle(defaultSize, true, 0xff4b4b4b);
    }
    
    public static TextRenderer createBoldBlackStyle(final boolean defaultSize) {
        return createStyle(defaultSize, true, 0xff000000);
    }

    public static TextRenderer createPlainStyle(final boolean defaultSize) {
        return createStyle(defaultSize, false, 0xff000000);
    }
    
    public static TextRenderer createSizedStyle(final int kind, final boolean bold, final int color) {
        return Platform.getInstance().getFontFactory().createTextRenderer(kind, bold, false, color, true);
    }

    private static TextRenderer createStyle(final boolean defaultSize, final boolean bold, final int color) {
        return createSizedStyle(defaultSize ? defaultSizeKind : 1, bold, color);
    }
}

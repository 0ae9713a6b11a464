package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Marker painter of the map overlays: the pins of listed items (a coloured box above and left of
 * the point, lettered by index), the small path markers, the accuracy indicator and the pulsing
 * icons of the own location. The instance also holds the screen metrics the overlays lay out by
 * and makes their bubbles and panes.
 */
public class LayoutMetrics implements Stream {

    /** Pin colours, by marker type. */
    private static final int[] MARKER_COLORS = {
        0xE04040, 0x3070E0, 0x30A030, 0xE0A020, 0x9050C0, 0x20A0A0
    };

    /** The frames of the own-location icon, drawn in turn. */
    public static Image2[] icons;

    private static LayoutMetrics instance;

    private final TextRenderer markerFont;

    private LayoutMetrics() {
        markerFont = Platform.getInstance().getFontFactory().createTextRenderer(1, true, false, 0xFFFFFFFF, true);
    }

    public static LayoutMetrics getInstance() {
        if (instance == null) {
            instance = new LayoutMetrics();
            CharUtil theme = CharUtil.getDefault();
            instance.screenWidth = theme.getScreenWidth();
            instance.screenHeight = theme.getScreenHeight(true);
            instance.topMargin = instance.screenHeight - theme.getScreenHeight(false);
            icons = createLocationIcons();
        }
        return instance;
    }

    public static boolean hasIcons() {
        return icons != null;
    }

    /**
     * Three frames of a blue dot with a ring that grows from frame to frame.
     */
    private static Image2[] createLocationIcons() {
        Image2[] frames = new Image2[3];
        int size = 15;
        int c = size / 2;
        for (int f = 0; f < frames.length; f++) {
            int[] rgb = new int[size * size];
            int ring = 4 + f * 2;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int d2 = (x - c) * (x - c) + (y - c) * (y - c);
                    if (d2 <= 9) {
                        rgb[y * size + x] = 0xFF3070E0;
                    } else if (d2 <= 16) {
                        rgb[y * size + x] = 0xFFFFFFFF;
                    } else if (d2 >= ring * ring - ring && d2 <= ring * ring + ring) {
                        rgb[y * size + x] = 0x803070E0;
                    }
                }
            }
            frames[f] = Platform.getInstance().createImage(rgb, size, size, true);
        }
        return frames;
    }

    public int markerWidth(int type) {
        return markerFont.getLineHeight() + 6;
    }

    public int markerHeight(int type) {
        return markerFont.getLineHeight() + 10;
    }

    /**
     * Draws the pin of an item whose point is (x, y): a box above and left of it with a tail down
     * to the point, the letter of index inside.
     */
    public void paintMarker(CanvasPainter painter, int type, int x, int y, int index) {
        int w = markerWidth(type);
        int h = markerHeight(type);
        int boxH = h - 4;
        Graphics g = painter.graphics;
        g.setColor(MARKER_COLORS[type % MARKER_COLORS.length]);
        g.fillRect(x - w, y - h, w, boxH);
        painter.fillTriangleShape(x - 6, y - 4, x, y - 4, x, y);
        g.setColor(0x202020);
        g.drawRect(x - w, y - h, w - 1, boxH - 1);
        String letter = String.valueOf((char) ('A' + index % 26));
        markerFont.drawText(painter, letter, x - w + (w - markerFont.measureWidth(letter)) / 2,
                y - h + (boxH - markerFont.getLineHeight()) / 2);
    }

    /**
     * Draws the small round marker of an item on a path, centred on (x, y).
     */
    public void paintPathMarker(CanvasPainter painter, int type, int x, int y) {
        Graphics g = painter.graphics;
        g.setColor(MARKER_COLORS[type % MARKER_COLORS.length]);
        g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
    }

    /**
     * Draws the accuracy area at point: an ellipse of width by height filled with fill and
     * outlined with outline. The fill is see-through (its alpha): the map shows under it, so it
     * is drawn as an image of the part inside the clip.
     */
    public static void drawIndicator(CanvasPainter painter, Point point, int width, int height, int outline, int fill) {
        Graphics g = painter.graphics;
        int left = Math.max(point.x, g.getClipX());
        int top = Math.max(point.y, g.getClipY());
        int w = Math.min(point.x + width, g.getClipX() + g.getClipWidth()) - left;
        int h = Math.min(point.y + height, g.getClipY() + g.getClipHeight()) - top;
        if (w > 0 && h > 0) {
            int[] pixels = new int[w * h];
            double a = width / 2.0;
            double b = height / 2.0;
            for (int y = 0; y < h; y++) {
                double dy = (top + y + 0.5 - point.y - b) / b;
                double half = a * Math.sqrt(Math.max(0, 1 - dy * dy));
                for (int x = 0; x < w; x++) {
                    if (Math.abs(left + x + 0.5 - point.x - a) <= half) {
                        pixels[y * w + x] = fill;
                    }
                }
            }
            g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(outline & 0xFFFFFF);
        g.drawArc(point.x, point.y, width, height, 0, 360);
    }

    // *** metrics: the screen, the soft-key bar and the overlay buttons; bubbles and panes ***

    /** The screen's size, from the theme's full-screen canvas. */
    public int screenWidth;
    public int screenHeight;
    /**
     * The height of the soft-key bar the app draws along the bottom (0 when the phone shows the
     * commands itself); the overlay buttons stand on it.
     */
    public int topMargin;

    /** An overlay button holds a glyph of the sheet (one line high) with 4 pixels around it. */
    public int getButtonHeight() {
        return CharUtil.getIconWidth() + 8;
    }

    public int getButtonWidth() {
        return getButtonHeight();
    }

    /** The height a bubble over the map may take: the map's half above its centre, less the margin. */
    public int getVisibleHeight() {
        return (screenHeight - topMargin) / 2 - CharUtil.margin;
    }

    /** The content width of a bubble as wide as the screen less the margins. */
    public int getContentWidth() {
        return Pane.innerSize(screenWidth - 2 * CharUtil.margin);
    }

    /** A bubble (at 0, 0) around content, no higher than getVisibleHeight. */
    public Pane wrapInBubble(Item content) {
        int border = 2 * OutlinedContainer.lastIndex;
        Pane pane = new Pane(0, 0, content.width + border, Math.min(content.height + border, getVisibleHeight()), false);
        pane.setChild(content);
        return pane;
    }

    /** A bubble listing lines in their fonts, each wrapping as it needs, pointing at (x, y). */
    public Pane buildPopup(String[] lines, TextRenderer[] fonts, int x, int y) {
        Pane pane = createBubble(lines, fonts, -1);
        pane.setPointer(x, y);
        return pane;
    }

    /**
     * A bubble listing lines, each in its font: as wide as its widest line within the screen's
     * width less the margins, and as high as its lines within getVisibleHeight (it scrolls beyond).
     * The line at index wrapped (the item's name) wraps over as many lines as it needs and the
     * others are cut to one line; a negative wrapped wraps them all.
     */
    public Pane createBubble(String[] lines, TextRenderer[] fonts, int wrapped) {
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, fonts[i].measureWidth(lines[i]));
        }
        // the list sets its items one pixel in from its edge, and one pixel apart
        width = Math.min(width, getContentWidth() - 2);
        WrappedTextItem[] items = new WrappedTextItem[lines.length];
        int height = 0;
        for (int i = 0; i < lines.length; i++) {
            items[i] = wrapped < 0 || i == wrapped ? new WrappedTextItem(0, 0, width, fonts[i], lines[i])
                    : new WrappedTextItem(0, 0, width, fonts[i], lines[i], true);
            height += items[i].height + 1;
        }
        ListContainer list = new ListContainer(0, 0, width + 2, Math.min(height, Pane.innerSize(getVisibleHeight())),
                Platform.isTouchMode());
        for (int i = 0; i < items.length; i++) {
            list.appendChild(items[i]);
        }
        return wrapInBubble(list);
    }

    // *** list model: the results a selection menu offers, with its title, label and cursor ***

    private SearchResult[] results;
    private int selectedResult = -1;
    private byte cursorState;
    public String title;
    public String label;
    public int variant;

    /** A list of results; state is the cursor state it starts in (3 the list). */
    public LayoutMetrics(SearchResult[] results, String title, String label, int state) {
        this();
        this.results = results;
        this.title = title;
        this.label = label;
        this.cursorState = (byte) state;
    }

    public boolean isEmpty() {
        return results.length == 0;
    }

    /** Whether the list holds a single result. */
    public boolean isSingleColumn() {
        return results.length == 1;
    }

    public int getIndexAt(int index) {
        return index;
    }

    public Describable getElementAt(int index) {
        return results[index];
    }

    public int size() {
        return results.length;
    }

    public Describable current() {
        return selectedResult >= 0 && selectedResult < results.length ? results[selectedResult] : null;
    }

    public void setPosition(int pos) {
        selectedResult = pos;
    }

    public int position() {
        return selectedResult;
    }

    public byte readByte() {
        return cursorState;
    }

    public void writeByte(byte b) {
        cursorState = b;
    }

    // *** map render state: a panorama image pyramid as NavigationView draws it ***

    /** The layer that holds the panorama's 64-pixel tiles. */
    public MapLayer mapLayer;
    /** Names what is drawn; the last frame is kept while it stays the same. */
    public String stateKey;
    /** Nothing to draw: the frame stays blank. */
    public boolean disabled;
    private int baseWidth;
    private int baseHeight;

    /**
     * The render state of a panorama whose stage 0 is width by height pixels, each stage up to
     * maxStage (kept in topMargin) twice the one before; yaw (16-bit angle, kept in screenHeight)
     * is the heading of the image's middle column.
     */
    public LayoutMetrics(MapLayer layer, String key, int width, int height, int maxStage, int yaw) {
        this();
        this.mapLayer = layer;
        this.stateKey = key;
        this.disabled = layer == null;
        this.baseWidth = width;
        this.baseHeight = height;
        this.topMargin = maxStage;
        this.screenHeight = yaw;
    }

    /** Width of the whole panorama at a stage, in pixels. */
    public int getStageWidth(int stage) {
        return baseWidth << stage;
    }

    public int getStageHeight(int stage) {
        return baseHeight << stage;
    }

    /** Rows of 64-pixel tiles at a stage. */
    public int getRowCount(int stage) {
        return (getStageHeight(stage) + 63) / 64;
    }

    /**
     * The focal length, in pixels, that shows the stage unstretched: its width over 2 pi (65536 /
     * 2 pi = 10430).
     */
    public int getFocalLength(int stage) {
        return (int) ((long) getStageWidth(stage) * 10430 >> 16);
    }
}

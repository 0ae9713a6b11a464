package unnamed;

import java.util.Hashtable;

/**
 * The computed CSS style of an HTML element. Properties and keywords are numbers: a keyword that
 * is also a property name (left, right, top, bottom) takes that property's number, "none" is 0.
 * Lengths are kept in pixels or as percentages and resolved against a base when asked.
 */
public final class Style {

    /** Value kinds of a property. */
    private static final byte KEYWORD = 0, PIXELS = 1, PERCENT = 2, EMS = 3, COLOR = 4;

    private static final int COUNT = 53;

    /** Property names by number; null for numbers not used. */
    private static final String[] NAMES = {
        "background-color", "background-image", null, null, "color", "display", null,
        "font-size", "font-style", "font-weight", "list-style-type", null, "text-align", null,
        null, null, "white-space", "background-position-x", "background-position-y",
        "background-repeat", "border-top-color", "border-right-color", "border-bottom-color",
        "border-left-color", "border-top-width", "border-right-width", "border-bottom-width",
        "border-left-width", null, null, null, null, "bottom", "clear", null, "float", "height",
        "left", "margin-top", "margin-right", "margin-bottom", "margin-left", "overflow",
        "padding-top", "padding-right", "padding-bottom", "padding-left", "position", "right",
        null, "top", "vertical-align", "width"
    };

    /** Keywords by name; left, right, top and bottom are looked up as property names. */
    private static final Hashtable KEYWORDS = new Hashtable();

    private static final String[] KEYWORD_NAMES = {
        "inherit", "auto", "visible", "hidden", "scroll", null, null, null, null, null, null,
        "absolute", "baseline", "both", "center", "bold", "fixed", "italic", "justify", "middle",
        "no-repeat", "normal", "nowrap", "oblique", "static", "pre", "underline", "bolder",
        "relative", "repeat", "repeat-x", "repeat-y", "small", "medium", "large", "x-small",
        "x-large", "xx-small", "xx-large", "smaller", "larger", null,
        "inline", "block", "inline-block", "run-in", "list-item", "table", "inline-table",
        "table-row", "table-row-group", "table-header-group", "table-footer-group",
        "table-column-group", "table-column", "table-cell", "table-caption", null,
        "square", "circle", "disc", "decimal"
    };

    static {
        // inherit..scroll are 1000..1004, absolute..larger 1100..1129, the display values
        // 1201..1215 and the list markers 1301..1304.
        int[] bases = { 1000, 1100 - 11, 1201 - 42, 1301 - 58 };
        int group = 0;
        for (int i = 0; i < KEYWORD_NAMES.length; i++) {
            if (i == 11 || i == 42 || i == 58) {
                group++;
            }
            if (KEYWORD_NAMES[i] != null) {
                // Index plus the group base: "center" at 14 is 1089 + 14 = 1103, "disc" at 60 is
                // 1243 + 60 = 1303, "inline" at 42 is 1159 + 42 = 1201.
                KEYWORDS.put(KEYWORD_NAMES[i], new Integer(bases[group] + i));
            }
        }
        // none is 0, and left, right, top, bottom reuse their property numbers (37, 48, 50, 32),
        // so one value means the same as a keyword and as a side.
        KEYWORDS.put("none", new Integer(0));
        KEYWORDS.put("left", new Integer(37));
        KEYWORDS.put("right", new Integer(48));
        KEYWORDS.put("top", new Integer(50));
        KEYWORDS.put("bottom", new Integer(32));
    }

    /** Properties passed on to children. */
    private static final int[] INHERITED = { 4, 7, 8, 9, 10, 12, 16 };

    /**
     * values and kinds are indexed by property number (background-color 0 ... width 52); kinds
     * tells how values is read.
     */
    private final int[] values = new int[COUNT];
    private final byte[] kinds = new byte[COUNT];
    /** Which border colours were set; the others take the text colour. */
    private boolean[] borderColorSet = new boolean[4];

    /** Font size kind: 1 small, 2 medium, 3 large. */
    private int fontSize = 2;
    private TextRenderer font;
    private int[] charWidths;
    /** Set for elements that always get a box of their own (images, form controls). */
    public boolean replaced;
    /** Whether a background image was declared. */
    private boolean hasImage;

    /** images[0] is the background image once loaded. */
    public Image2[] images;

    /**
     * The initial style, or the style inheriting from parent.
     */
    public Style(Style parent) {
        for (int i = 0; i < COUNT; i++) {
            // Every property starts as auto (1001); the steps below override the ones whose
            // initial value differs.
            setKeyword(i, 1001);
        }
        // Background position starts at 0% on both axes.
        for (int i = 17; i <= 18; i++) {
            kinds[i] = PERCENT;
            values[i] = 0;
        }
        for (int i = 24; i < 28; i++) {
            setPixels(i, 0);
        }
        // Margins 38-41 and paddings 43-46 start at 0 px; 42 is overflow, which gets a keyword
        // below.
        for (int i = 38; i < 47; i++) {
            if (i != 42) {
                setPixels(i, 0);
            }
        }
        setColor(0, 0);
        // Initial keywords: display inline (1201), list marker disc (1303), text-align left (37),
        // white-space normal (1110), background repeat (1118), clear and float none (0), overflow
        // visible (1002), position static (1113), vertical-align baseline (1101), font style and
        // weight normal (1110).
        setKeyword(5, 1201);
        setKeyword(10, 1303);
        setKeyword(12, 37);
        setKeyword(16, 1110);
        setKeyword(19, 1118);
        setKeyword(33, 0);
        setKeyword(35, 0);
        setKeyword(42, 1002);
        setKeyword(47, 1113);
        setKeyword(51, 1101);
        setKeyword(8, 1110);
        setKeyword(9, 1110);
        // Opaque black text; border colours follow it until set.
        setColor(4, 0xff000000);
        if (parent != null) {
            // Only color, font-size, font-style, font-weight, list-style-type, text-align and
            // white-space pass on. fontSize is copied on its own because setFontSize keeps the
            // size there, not in values.
            for (int i = 0; i < INHERITED.length; i++) {
                values[INHERITED[i]] = parent.values[INHERITED[i]];
                kinds[INHERITED[i]] = parent.kinds[INHERITED[i]];
            }
            fontSize = parent.fontSize;
        }
    }

    private void setKeyword(int p, int keyword) {
        kinds[p] = KEYWORD;
        values[p] = keyword;
    }

    private void setPixels(int p, int px) {
        kinds[p] = PIXELS;
        values[p] = px;
    }

    private void setColor(int p, int argb) {
        kinds[p] = COLOR;
        values[p] = argb;
    }

    /**
     * The keyword of property p, or -1 when it holds a length or colour.
     */
    public int getEnum(int p) {
        // Numeric font weights are stored as keywords too, so this can return a raw weight such as
        // 600.
        return kinds[p] == KEYWORD ? values[p] : -1;
    }

    /**
     * Whether property p holds a length: in pixels, or with percent also as a percentage.
     */
    public boolean isLength(int p, boolean percent) {
        return kinds[p] == PIXELS || kinds[p] == EMS || (percent && kinds[p] == PERCENT);
    }

    /**
     * Whether property p holds a length, a percentage included.
     */
    public boolean isLength(int p) {
        return isLength(p, true);
    }

    /**
     * The length of p in pixels when it does not depend on a base; 0 otherwise.
     */
    public int getFixed(int p) {
        switch (kinds[p]) {
        case PIXELS:
            return values[p];
        case EMS:
            // Ems are kept in 1/256 and scaled by the line height: 1.5em is 384, and with a 16 px
            // line that gives 384 * 16 >> 8 = 24.
            return values[p] * getFont().getLineHeight() >> 8;
        default:
            return 0;
        }
    }

    /**
     * The length of p in pixels, a percentage taken of base; auto and other keywords give 0.
     */
    public int resolveLength(int p, int base) {
        // 50% of a base of 200 gives 100. With a base of 0 every percentage resolves to 0.
        return kinds[p] == PERCENT ? base * values[p] / 100 : getFixed(p);
    }

    /**
     * The offset of a thing size long placed by p within base (background position): a
     * percentage or keyword aligns the same point of both, a length is the offset itself.
     */
    public int resolveLength(int p, int base, int size) {
        if (kinds[p] == PERCENT) {
            // A percentage places the same point of both: base 200, size 50, 50% gives 75.
            return (base - size) * values[p] / 100;
        }
        if (kinds[p] == KEYWORD) {
            switch (values[p]) {
            // center (1103) centres; right (48) and bottom (32) align the far edges; left, top and
            // other keywords give 0.
            case 1103:
                return (base - size) / 2;
            case 48:
            case 32:
                return base - size;
            default:
                return 0;
            }
        }
        return getFixed(p);
    }

    /**
     * The ARGB colour of p (0 is transparent); border colours default to the text colour.
     */
    public int getColor(int p) {
        // Border colours 20-23 read the current text colour until a declaration sets them.
        if (p >= 20 && p <= 23 && !borderColorSet[p - 20]) {
            return values[4];
        }
        return kinds[p] == COLOR ? values[p] : 0;
    }

    /**
     * Whether the element is laid out as a block (blockOnly=true), or gets a box of its own
     * (blockOnly=false): blocks, floats, positioned boxes, replaced elements, and inline elements
     * with a background, border, padding or margin.
     */
    public boolean hasOwnBox(boolean blockOnly) {
        int display = values[5];
        // none (0), inline (1201), inline-block (1203) and inline-table (1207) are not blocks;
        // every other display value is.
        boolean isBlock = display != 0 && display != 1201 && display != 1203 && display != 1207;
        if (blockOnly || isBlock) {
            return isBlock;
        }
        if (display == 1203 || display == 1207) {
            return true;
        }
        // Float other than none, position other than static, a non-transparent background, a
        // background image, or a width or height given as a length, percentages included.
        if (replaced || values[35] != 0 || values[47] != 1113 || getColor(0) != 0
                || hasImage || isLength(52) || isLength(36)) {
            return true;
        }
        // Border widths 24-27, margins 38-41 and paddings 43-46, skipping overflow at 42. The base
        // is 0, so only pixel and em values count.
        for (int p = 24; p < 47; p++) {
            if ((p < 28 || p >= 38) && p != 42 && resolveLength(p, 0) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text renderer of the element's font and colour.
     */
    public TextRenderer getFont() {
        if (font == null) {
            // Bold for bold (1104), bolder (1116) or a numeric weight from 600 to 999. Italic for
            // italic (1106) or oblique (1112).
            boolean bold = values[9] == 1104 || values[9] == 1116 || values[9] >= 600 && values[9] < 1000;
            boolean italic = values[8] == 1106 || values[8] == 1112;
            // Built once and then cached, so font size, weight, style and colour must be set
            // before the first call.
            font = Platform.getInstance().getFontFactory()
                    .createTextRenderer(fontSize, bold, italic, values[4], true);
        }
        return font;
    }

    /**
     * Widths of the characters below 256 in the element's font.
     */
    public int[] getCharWidths() {
        if (charWidths == null) {
            TextRenderer r = getFont();
            // Filled once from the cached font; characters from 256 up are not covered.
            charWidths = new int[256];
            for (int c = 0; c < 256; c++) {
                charWidths[c] = r.charWidth((char) c);
            }
        }
        return charWidths;
    }

    /**
     * Sets a CSS property from its declared value; returns the background image URL when the
     * declaration names one, so the page can fetch it, else null. Unknown properties and values
     * are ignored, as CSS asks.
     */
    public String set(String name, String value) {
        // lower is used for keyword matching; value keeps its case for background URLs.
        value = value.trim();
        String lower = value.toLowerCase();
        if (name.equals("margin") || name.equals("padding") || name.equals("border-width")
                || name.equals("border-color")) {
            String[] parts = split(lower);
            if (parts.length == 0) {
                return null;
            }
            // top, right, bottom, left, as CSS repeats them for 1 to 3 values
            int[] pick = { 0, parts.length > 1 ? 1 : 0, parts.length > 2 ? 2 : 0,
                parts.length > 3 ? 3 : parts.length > 1 ? 1 : 0 };
            // For border-width the side suffix is "-width", so parts go to border-top-width and so
            // on; for margin and padding the suffix is empty, giving margin-top.
            String side = name.startsWith("border") ? name.substring(6) : "";
            String base = name.startsWith("border") ? "border" : name;
            String[] sides = { "top", "right", "bottom", "left" };
            for (int i = 0; i < 4; i++) {
                set(base + "-" + sides[i] + side, parts[pick[i]]);
            }
            return null;
        }
        if (name.startsWith("border") && !name.endsWith("-width") && !name.endsWith("-color")) {
            // border, border-top... : width, style and colour in any order
            String[] parts = split(lower);
            String[] sides = name.equals("border") ? new String[] { "top", "right", "bottom", "left" }
                    : new String[] { name.substring(7) };
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // A colour part sets the side colours; a length or "none" sets the widths, none as
                // 0. Words that are neither, such as solid, are dropped.
                String what = parseColor(part) != -1 ? "-color"
                        : parseLength(part) != null || part.equals("none") ? "-width" : null;
                for (int s = 0; what != null && s < sides.length; s++) {
                    set("border-" + sides[s] + what, part.equals("none") ? "0" : part);
                }
            }
            return null;
        }
        if (name.equals("background")) {
            String url = null;
            // Split from value, not lower, so a URL keeps its case; each part is lowered only for
            // the tests.
            String[] parts = split(value);
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].toLowerCase();
                if (part.startsWith("url(")) {
                    url = set("background-image", parts[i]);
                } else if (parseColor(part) != -1 || part.equals("transparent")) {
                    set("background-color", part);
                } else if (part.startsWith("repeat") || part.equals("no-repeat")) {
                    set("background-repeat", part);
                }
            }
            return url;
        }
        if (name.equals("background-position")) {
            String[] parts = split(lower);
            if (parts.length > 0) {
                // A vertical word first means the order is y then x. "top" alone gives x center, y
                // top; "left" alone gives x left, y center; "bottom right" gives x right, y
                // bottom.
                boolean swap = parts[0].equals("top") || parts[0].equals("bottom");
                String x = parts[swap && parts.length > 1 ? 1 : 0];
                String y = parts.length > 1 ? parts[swap ? 0 : 1] : "center";
                set("background-position-x", swap && parts.length == 1 ? "center" : x);
                set("background-position-y", swap && parts.length == 1 ? x : y);
            }
            return null;
        }
        if (name.equals("list-style")) {
            String[] parts = split(lower);
            for (int i = 0; i < parts.length; i++) {
                set("list-style-type", parts[i]);
            }
            return null;
        }
        if (name.equals("font")) {
            String[] parts = split(lower);
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.equals("bold") || part.equals("bolder")) {
                    set("font-weight", part);
                } else if (part.equals("italic") || part.equals("oblique")) {
                    set("font-style", part);
                } else if (Character.isDigit(part.charAt(0)) || KEYWORDS.containsKey(part)
                        && ((Integer) KEYWORDS.get(part)).intValue() >= 1121) {
                    set("font-size", part.indexOf('/') > 0 ? part.substring(0, part.indexOf('/')) : part);
                }
            }
            return null;
        }
        int p = indexOf(name);
        if (p < 0) {
            return null;
        }
        if (p == 1) {
            if (lower.startsWith("url(")) {
                // url("a.png") becomes a.png: the last ')' ends it, and a missing ')' takes the
                // rest of the value.
                String url = value.substring(4, value.lastIndexOf(')') > 4 ? value.lastIndexOf(')') : value.length()).trim();
                if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\'')) {
                    url = url.substring(1, url.length() - 1);
                }
                hasImage = true;
                return url;
            }
            // Any other value, such as none, clears the image flag and returns no URL.
            hasImage = false;
            return null;
        }
        if (p == 7) {
            setFontSize(lower);
            return null;
        }
        // A numeric weight is kept as a keyword number; getFont reads 600 to 999 as bold.
        if (p == 9 && lower.length() > 0 && Character.isDigit(lower.charAt(0))) {
            setKeyword(9, Integer.parseInt(lower));
            return null;
        }
        Integer keyword = (Integer) KEYWORDS.get(lower);
        if (keyword != null) {
            // inherit (1000) keeps what the constructor set, whether inherited or initial.
            if (keyword.intValue() != 1000) {
                setKeyword(p, keyword.intValue());
            }
            return null;
        }
        // Colour properties take only colours. An unparsable colour leaves the old value, and a
        // border colour that is set stops following the text colour.
        if (p == 0 || p == 4 || (p >= 20 && p <= 23)) {
            int argb = parseColor(lower);
            if (argb != -1) {
                setColor(p, argb);
                if (p >= 20) {
                    borderColorSet[p - 20] = true;
                }
            }
            return null;
        }
        int[] length = parseLength(lower);
        if (length != null) {
            // The parsed kind (pixels, ems or percent) replaces whatever the property held before.
            kinds[p] = (byte) length[1];
            values[p] = length[0];
        }
        return null;
    }

    private void setFontSize(String value) {
        Integer keyword = (Integer) KEYWORDS.get(value);
        int size = fontSize;
        if (keyword != null) {
            switch (keyword.intValue()) {
            // small, x-small and xx-small give 1; medium gives 2; large, x-large and xx-large give
            // 3; smaller and larger step from the current size.
            case 1121: case 1124: case 1126:
                size = 1;
                break;
            case 1122:
                size = 2;
                break;
            case 1123: case 1125: case 1127:
                size = 3;
                break;
            case 1128:
                size--;
                break;
            case 1129:
                size++;
                break;
            }
        } else {
            int[] length = parseLength(value);
            if (length == null) {
                return;
            }
            if (length[1] == PIXELS) {
                // Pixels map to fixed sizes: below 13 is small, 13 to 16 medium, 17 and above
                // large.
                size = length[0] < 13 ? 1 : length[0] < 17 ? 2 : 3;
            } else {
                // em in 1/256, percent in 1/100: above 1.15 one size up, below 0.9 one down
                int scaled = length[1] == EMS ? length[0] * 100 >> 8 : length[0];
                size += scaled > 115 ? 1 : scaled < 90 ? -1 : 0;
            }
        }
        // The result is kept in 1..3, so "larger" on a large font stays large.
        fontSize = Math.max(1, Math.min(3, size));
    }

    private static int indexOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equals(NAMES[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses "12px", "12", "1.5em", "50%" (also pt, ex) into {value, kind}; em in 1/256.
     */
    private static int[] parseLength(String s) {
        int end = 0;
        // The numeric prefix is digits and dots, with '-' allowed only first; the rest is the
        // unit.
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.'
                || (end == 0 && s.charAt(0) == '-'))) {
            end++;
        }
        // A unit with no number, or a lone '-', is not a length.
        if (end == 0 || (end == 1 && s.charAt(0) == '-')) {
            return null;
        }
        // value in 1/256
        boolean negative = s.charAt(0) == '-';
        int whole = 0;
        int fraction = 0;
        // scale is the power of ten of the fraction digits read; after three digits it reaches
        // 1000 and further digits are dropped.
        int scale = 0;
        for (int i = negative ? 1 : 0; i < end; i++) {
            char c = s.charAt(i);
            if (c == '.') {
                scale = 1;
            } else if (scale == 0) {
                whole = whole * 10 + (c - '0');
            } else if (scale < 1000) {
                fraction = fraction * 10 + (c - '0');
                scale *= 10;
            }
        }
        // Example: "1.5" has whole 1, fraction 5, scale 10, so 256 + 1280 / 10 = 384.
        int fixed = (whole << 8) + (scale > 1 ? (fraction << 8) / scale : 0);
        if (negative) {
            fixed = -fixed;
        }
        String unit = s.substring(end).trim();
        if (unit.equals("%")) {
            return new int[] { fixed >> 8, PERCENT };
        }
        if (unit.equals("em")) {
            return new int[] { fixed, EMS };
        }
        if (unit.equals("ex")) {
            // An ex counts as half an em.
            return new int[] { fixed / 2, EMS };
        }
        if (unit.equals("pt")) {
            // 12pt is 3072 in 1/256, times 4/3 is 4096, which gives 16 px.
            return new int[] { (fixed * 4 / 3) >> 8, PIXELS };
        }
        // A bare number counts as pixels.
        if (unit.equals("px") || unit.length() == 0) {
            return new int[] { fixed >> 8, PIXELS };
        }
        return null;
    }

    /** Named colours of HTML 4. */
    private static final String[] COLOR_NAMES = {
        "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia", "green", "lime",
        "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"
    };
    private static final int[] COLOR_VALUES = {
        0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff, 0x008000,
        0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff, 0xffa500
    };

    /**
     * Parses "#rgb", "#rrggbb", "rgb(r,g,b)" or a colour name into opaque ARGB; -1 if none.
     */
    static int parseColor(String s) {
        try {
            if (s.startsWith("#")) {
                String hex = s.substring(1);
                if (hex.length() == 3) {
                    // "#abc" is widened to "aabbcc". Other lengths than 3 or 6 digits give -1.
                    hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0))
                            .append(hex.charAt(1)).append(hex.charAt(1))
                            .append(hex.charAt(2)).append(hex.charAt(2)).toString();
                }
                return hex.length() == 6 ? 0xff000000 | Integer.parseInt(hex, 16) : -1;
            }
            if (s.startsWith("rgb(") && s.endsWith(")")) {
                // Commas become blanks, so "rgb(255, 128, 0)" and "rgb(255 128 0)" read alike.
                // Components over 255 are clamped; a missing or non-numeric one ends in the catch
                // and gives -1.
                String[] parts = split(s.substring(4, s.length() - 1).replace(',', ' '));
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    rgb = rgb << 8 | Math.min(255, Integer.parseInt(parts[i]));
                }
                return 0xff000000 | rgb;
            }
        } catch (RuntimeException e) {
            return -1;
        }
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            // Names match exactly, so callers pass lower case.
            if (COLOR_NAMES[i].equals(s)) {
                return 0xff000000 | COLOR_VALUES[i];
            }
        }
        return -1;
    }

    /** Splits at blanks. */
    static String[] split(String s) {
        java.util.Vector parts = new java.util.Vector();
        int start = -1;
        for (int i = 0; i <= s.length(); i++) {
            // Any character up to the space counts as blank. Runs of blanks give no empty parts,
            // and a blank string gives an empty array.
            boolean blank = i == s.length() || s.charAt(i) <= ' ';
            if (blank && start >= 0) {
                parts.addElement(s.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

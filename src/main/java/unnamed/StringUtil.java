package unnamed;

/**
 * String helpers CLDC lacks. Format strings mark their arguments with {0}, {1}, ...
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String format(String pattern, String arg) {
        return format(pattern, new String[] { arg });
    }

    public static String format(String pattern, String arg0, String arg1) {
        return format(pattern, new String[] { arg0, arg1 });
    }

    /**
     * Replaces each {n} with args[n]; a placeholder without an argument stays as it is.
     */
    public static String format(String pattern, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = (c == '{') ? pattern.indexOf('}', i) : -1;
            // Needs at least one character between the braces, so "{}" is copied as is. For an
            // unmatched '{' only that character is copied and the scan goes on, so "{{0}" gives
            // "{" then args[0].
            int n = (close > i + 1) ? index(pattern.substring(i + 1, close)) : -1;
            // An index past args, or a non-digit index such as "{x}", leaves the placeholder as
            // written. Example: "{0} of {1}" with "3", "5" gives "3 of 5".
            if (n >= 0 && n < args.length) {
                out.append(args[n]);
                i = close + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static int index(String digits) {
        int n = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // Any non-digit, a sign included, makes the placeholder stay as it is.
            if (c < '0' || c > '9') {
                return -1;
            }
            n = n * 10 + (c - '0');
        }
        return n;
    }

    /**
     * Splits at every separator; empty parts are kept, so "a,,b," gives "a", "", "b", "".
     */
    public static String[] split(String s, char separator) {
        // One part more than separators, so "" gives one empty part and "a," gives "a", "".
        int count = 1;
        for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int k = 0; k < count - 1; k++) {
            int end = s.indexOf(separator, start);
            parts[k] = s.substring(start, end);
            start = end + 1;
        }
        parts[count - 1] = s.substring(start);
        return parts;
    }

    public static String join(String[] parts, char separator) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(parts[i]);
        }
        return out.toString();
    }

    /**
     * Reads a decimal number such as "-37.4215" as an int scaled by 10^digits (-37421500 for 6);
     * decimals past digits are dropped. Anything but an optional '-', digits and one '.' throws
     * NumberFormatException.
     */
    public static int parseFixedPoint(String text, int digits) {
        boolean negative = text.startsWith("-");
        int value = 0;
        int decimals = -1;
        boolean any = false;
        for (int i = negative ? 1 : 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only the first '.' starts the decimals; a second one fails the digit test below and
            // throws.
            if (c == '.' && decimals < 0) {
                decimals = 0;
                continue;
            }
            if (c < '0' || c > '9') {
                throw new NumberFormatException(text);
            }
            any = true;
            // Integer digits are always kept. A decimal is kept while fewer than digits have been
            // taken: "1.23456789" with 2 gives 123.
            if (decimals < digits) {
                value = value * 10 + (c - '0');
                if (decimals >= 0) {
                    decimals++;
                }
            }
        }
        // "", "-" and "." carry no digit and throw.
        if (!any) {
            throw new NumberFormatException(text);
        }
        // Pads the missing decimals: "-37.4215" with 6 reads 374215 with 4 decimals and becomes
        // 37421500.
        for (int d = Math.max(decimals, 0); d < digits; d++) {
            value *= 10;
        }
        return negative ? -value : value;
    }

    /**
     * Turns line breaks, tabs and other control characters into spaces, so the text shows on one
     * line. Null gives "".
     */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(s);
        for (int i = 0; i < out.length(); i++) {
            // Only characters below the space are replaced; everything else is kept.
            if (out.charAt(i) < ' ') {
                out.setCharAt(i, ' ');
            }
        }
        return out.toString();
    }

    /**
     * trim drops the spaces at both ends, collapse makes each run of spaces one space, and
     * lowerCase turns the text to lower case.
     */
    public static String normalizeFlags(String s, boolean trim, boolean collapse, boolean lowerCase) {
        if (trim) {
            s = s.trim();
        }
        if (collapse) {
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Only the space character is collapsed. Tabs stay, and trim runs first so leading
                // runs are gone before collapsing.
                if (c != ' ' || i == 0 || s.charAt(i - 1) != ' ') {
                    out.append(c);
                }
            }
            s = out.toString();
        }
        return lowerCase ? s.toLowerCase() : s;
    }
}

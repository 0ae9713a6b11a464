package unnamed;

/**
 * The white-space characters of text layout.
 */
public final class WhiteSpace {

    /**
     * Space, tab, line feed, carriage return and form feed; not the no-break space.
     */
    public static boolean isWhiteSpace(char c) {
        // Only these five. U+00A0 and other Unicode spaces count as ordinary characters.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }
}

package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The font face the text renderers are made with.
 */
public final class Fonts {

    /** MIDP face of new renderers. */
    public static int face = Font.FACE_SYSTEM;

    /**
     * Picks the face closest to a font family: Courier and other monospaced families give the
     * monospace face, Helvetica, Arial and other sans-serif families the proportional one.
     */
    public static void useFamily(String family) {
        // Lower-cased for a case-blind match; a null family throws NullPointerException.
        String name = family.toLowerCase();
        // Tested first, so a family named like "Sans Mono" gets monospace.
        if (name.indexOf("courier") >= 0 || name.indexOf("mono") >= 0) {
            face = Font.FACE_MONOSPACE;
        } else if (name.indexOf("helvetica") >= 0 || name.indexOf("arial") >= 0
                || name.indexOf("sans") >= 0) {
            face = Font.FACE_PROPORTIONAL;
        } else {
            face = Font.FACE_SYSTEM;
        }
    }
}

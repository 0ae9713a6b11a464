package unnamed;

import java.util.Vector;

/**
 * A position that advances: in layout, the line cursor of a block box (the top of the current
 * line in posY, the floats beside it, the alignment of its lines); in parsing, the offset reached
 * in the source text.
 */
public final class Cursor {

    /** Content width of the block. */
    public final int width;
    /** Style of the block, for text-align and vertical-align. */
    private final Style style;
    /** This block's content origin in the coordinates of the outermost cursor. */
    private final int originX;
    private final int originY;
    /** Floats of the whole flow, {x, y, width, height, side} in outermost coordinates. */
    private final Vector floats;

    /** Left edge of the last placed box. */
    public int posX;
    /** Top of the current line. */
    public int posY;
    /** Top of the last placed box. */
    public int maxY;
    /** Height of the current line so far. */
    public int lineExtent;
    /** Left edge of the last placed text run. */
    public int lineStart;
    /** Where the next item on the current line starts; Integer.MIN_VALUE at the start of a line. */
    private int lineX = Integer.MIN_VALUE;

    /** Offset reached in the source, when parsing. */
    public int position;

    /**
     * A block's line cursor. The enclosing cursor, if any, moves down to this block's content top
     * (by y) and keeps the floats, so floats of one block push the lines of the next.
     */
    public Cursor(int width, Style style, Cursor parent, int x, int y) {
        this.width = width;
        this.style = style;
        if (parent != null) {
            // The parent moves down first, so the child's origin takes the new posY: parent
            // originY 10, posY 20, y 5 gives parent posY 25 and child originY 35.
            parent.posY += y;
            this.originX = parent.originX + x;
            this.originY = parent.originY + parent.posY;
            // The floats vector is shared and kept in outermost coordinates, so any cursor of the
            // flow can test them.
            this.floats = parent.floats;
        } else {
            this.originX = x;
            this.originY = y;
            this.floats = new Vector();
        }
    }

    /**
     * A parse position at the start of the source.
     */
    public Cursor() {
        this.width = 0;
        this.style = null;
        this.originX = 0;
        this.originY = 0;
        // With no floats or style, only position may be used; the layout methods would throw.
        this.floats = null;
    }

    public int getPosition() {
        return position;
    }

    /** Left content edge at y..y+h after the left floats. */
    private int leftEdge(int y, int h) {
        int edge = 0;
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            // The overlap is half-open: a float ending exactly at y does not narrow the band.
            if (f[4] == 37 && f[1] < originY + y + h && originY + y < f[1] + f[3]) {
                // The edge is taken relative to this block's origin and never goes below 0.
                edge = Math.max(edge, f[0] + f[2] - originX);
            }
        }
        return edge;
    }

    /** Right content edge at y..y+h before the right floats. */
    private int rightEdge(int y, int h) {
        int edge = width;
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            if (f[4] == 48 && f[1] < originY + y + h && originY + y < f[1] + f[3]) {
                edge = Math.min(edge, f[0] - originX);
            }
        }
        return edge;
    }

    /**
     * Bottom of the floats on the side given (37 left, 48 right, 1102 both) that reach below y,
     * or y when none does.
     */
    private int clearance(int side, int y) {
        int bottom = y;
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            if (side == 1102 || side == f[4]) {
                // Horizontal position is ignored: any float of that side in the flow that ends
                // lower counts.
                bottom = Math.max(bottom, f[1] + f[3] - originY);
            }
        }
        return bottom;
    }

    /** Next float bottom below y among the floats overlapping y..y+h, or -1. */
    private int nextFloatBottom(int y, int h) {
        int next = -1;
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            int bottom = f[1] + f[3] - originY;
            // The nearest bottom wins: floats ending at 40 and 60 with y 30 give 40.
            if (f[1] < originY + y + h && bottom > y && (next == -1 || bottom < next)) {
                next = bottom;
            }
        }
        return next;
    }

    private int lineLeft(int h) {
        // At the start of a line lineX is MIN_VALUE, so the float edge alone decides.
        return Math.max(leftEdge(posY, h), lineX);
    }

    /**
     * Room left on the current line for an item of height h.
     */
    public int fitWidth(int h) {
        return rightEdge(posY, h) - lineLeft(h);
    }

    /**
     * Moves down by n and starts a new line (a zero move keeps the line).
     */
    public void advance(int n) {
        if (n != 0) {
            posY += n;
            lineX = Integer.MIN_VALUE;
            lineExtent = 0;
        }
    }

    /**
     * Moves down by n within the current flow, without touching the line.
     */
    public void extend(int n) {
        posY += n;
    }

    /**
     * Moves below the floats of the side given (the clear property); true if it moved.
     */
    public boolean applyBreak(int side) {
        if (side != 37 && side != 48 && side != 1102) {
            return false;
        }
        int y = clearance(side, posY);
        if (y > posY) {
            advance(y - posY);
            return true;
        }
        return false;
    }

    /**
     * Places a box w by h: side 37 or 48 floats it left or right at the first height from the
     * current line (below the floats of the clear side) where it fits, any other side puts it on
     * the current line, moving the line below the floats when even an empty line is too narrow.
     * The box's left edge is left in posX and its top in maxY.
     */
    public void placeBox(int w, int h, int side, int clear) {
        if (side == 37 || side == 48) {
            int y = (clear == 37 || clear == 48 || clear == 1102) ? clearance(clear, posY) : posY;
            // The box drops float bottom by float bottom until it fits; once no bottom remains, it
            // stays at the last y even when too narrow.
            while (rightEdge(y, h) - leftEdge(y, h) < w) {
                int next = nextFloatBottom(y, h);
                if (next == -1) {
                    break;
                }
                y = next;
            }
            // A left float goes at the left edge; a right float sits flush against the right edge.
            posX = (side == 37) ? leftEdge(y, h) : rightEdge(y, h) - w;
            maxY = y;
            // Stored in outermost coordinates so other blocks' cursors see it.
            floats.addElement(new int[] { originX + posX, originY + y, w, h, side });
            return;
        }
        // Only an item starting a line moves down; an item after others is placed without a width
        // check.
        while (lineX == Integer.MIN_VALUE && fitWidth(h) < w) {
            int next = nextFloatBottom(posY, h);
            if (next == -1) {
                break;
            }
            posY = next;
        }
        posX = lineLeft(h);
        maxY = posY;
        lineX = posX + w;
        lineExtent = Math.max(lineExtent, h);
    }

    /**
     * Places a text run w wide on the current line, which becomes at least h and extent tall;
     * the run's left edge is left in lineStart.
     */
    public void place(int w, int h, int extent, int clear) {
        // Clearing first may move to a new line, which resets lineX before the run is placed.
        applyBreak(clear);
        lineStart = lineLeft(h);
        posX = lineStart;
        lineX = lineStart + w;
        lineExtent = Math.max(lineExtent, Math.max(h, extent));
    }

    /**
     * Horizontal shift of a line by text-align, given the room left on it.
     */
    public int padFor(int room) {
        // 48 (right) shifts by all the room, 1103 by half, any other value by none: room 30 gives
        // 30, 15 or 0.
        switch (style.getEnum(12)) {
        case 48:
            return room;
        case 1103:
            return room / 2;
        default:
            return 0;
        }
    }

    /**
     * Vertical shift of an item in a line taller than it by extra, by vertical-align.
     */
    public int offsetBy(int extra) {
        // 50 gives no shift, 1108 half the extra, any other value all of it.
        switch (style.getEnum(51)) {
        case 50:
            return 0;
        case 1108:
            return extra / 2;
        default:
            return extra;
        }
    }
}

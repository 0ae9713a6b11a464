/*
 * Selectable control drawn as a round icon followed by a wrapped text label, with a 4-pixel border
 * and a 4-pixel gap between icon and label. The icon's size is the label font's line height minus
 * 4, and every layout and size method derives its numbers from that. The box registers itself with
 * its Controller on construction. On press it calls the controller's onPress before marking itself
 * checked, while uncheck only clears the flag. Drawing reflects the checked, enabled and focus
 * states.
 */
package unnamed;

public class CheckBox extends Widget {

    public int textColor;
    private final Controller group;
    private boolean checked;
    private final WrappedTextItem label;
    private boolean enabled;

    public CheckBox(TextRenderer font, String text, Controller group) {
        this.checked    = false;
        this.enabled    = true;
        this.label      = new WrappedTextItem(font, text);
        this.appendChild(this.label);
        this.textColor  = 0xFF000000;
        this.group = group;
        group.register(this);
    }

    /**
     * Pressing an already checked box leaves it checked and skips onPress, but layout is still
     * invalidated.
     */
    public final void press() {
        if (!this.checked) {
            this.group.onPress(this);
            this.checked = true;
        }
        this.invalidateLayout();
    }

    public final void uncheck() {
        this.checked = false;
    }

    /**
     * For a line height of 20 the icon is 16 pixels, which puts the label at x 4 + 16 + 4 = 24.
     */
    private int getIconSize() {
        return this.label.font.getLineHeight() - 4;
    }

    @Override
    public final boolean takesFocus() {
        return this.enabled;
    }

    @Override
    public final int getMaxHeight() {
        int labelHeight = this.label.getMaxHeight();
        // An unbounded label keeps the box unbounded instead of overflowing when the borders are
        // added.
        if (labelHeight == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int borders   = 8;
        int iconSize = this.getIconSize();
        // Top and bottom borders of 4 each; an icon of 16 and a label of 30 give 8 + 30 = 38.
        return borders + Math.max(iconSize, labelHeight);
    }

    @Override
    public final void onPositionChanged(int oldX, int oldWidth) {
        int right    = this.width - 4;
        int iconSize = this.getIconSize();
        // center the label vertically on the icon
        int labelY   = 4 + iconSize / 2 - this.label.font.getLineHeight() / 2;
        int labelX   = 4 + iconSize + 4;
        this.label.setBounds(labelX, labelY, right - labelX, this.label.height);
        // The box grows to cover whichever is taller, the bordered icon or the label's bottom
        // edge.
        this.setHeight(Math.max(4 + iconSize + 4, this.label.posY + this.label.height));
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        int border = 4;
        int iconSize = this.getIconSize();
        int labelX      = border + iconSize + 4;
        // Width left for the label after its start and the right border, clamped at 0; width 200
        // with a 16-pixel icon leaves 200 - 4 - 24 = 172.
        int labelW      = Math.max(0, width - border - labelX);
        int labelH      = Math.max(0, height - border * 2);
        this.label.setLocation(labelX, border);
        this.label.onSizeChanged(labelW, labelH);
        // The box's own size is recomputed from the label after it lays itself out, so it can
        // differ from the size passed in.
        int totalW      = this.label.getRight() + border;
        int totalH      = border * 2 + Math.max(this.label.height, iconSize);
        this.setSize(totalW, totalH);
    }

    @Override
    public final void onDraw(CanvasPainter g, int ox, int oy) {
        boolean checked = this.checked;
        boolean enabled = this.enabled;

        int border   = 4;
        int startX    = ox + border;
        int startY    = oy + border;
        int iconSize = this.getIconSize();
        int diameter = iconSize;
        boolean focused = this.isCurrent();
        g.setColor(0xFFFFFFFF);
        // Arc sizes equal to the diameter round the rectangle into a filled circle.
        g.fillRoundedRect(startX, startY, diameter, diameter, diameter, diameter);
        int outlineColor = 0xFFB3B3B3;
        g.setColor(outlineColor);
        g.drawArcOutline(startX, startY, diameter, diameter, 45, 180);
        // Repeating the arc one pixel wider, and then one pixel taller, thickens the outline.
        g.drawArcOutline(startX - 1, startY, diameter + 2, diameter, 45, 180);
        g.drawArcOutline(startX, startY - 1, diameter, diameter + 2, 45, 180);
        if (focused) {
            BlockBox.paintBorderLayer(g, startX, startY, iconSize, iconSize,
                    1, 0xFF5691F0, 0xFF81ACF0, 0xFFD5E4FD);
        }
        if (checked) {
            // The dot is about half the icon and inset by a quarter; a 16-pixel icon gives a
            // 7-pixel dot at offset 5.
            int innerSize   = diameter / 2 - 1;
            int tickOffset   = diameter / 4 + 1;
            // Disabled boxes keep their checked dot but draw it grey.
            int tickColor    = enabled ? 0xFF000000 : 0xFF8C8C8C;
            g.setColor(tickColor);
            g.fillRoundedRect(startX + tickOffset, startY + tickOffset,
                    innerSize, innerSize, innerSize, innerSize);
        }

        boolean isFocused = this.isCurrent();
        // The label colour is set before super.onDraw paints the children, so a focus change shows
        // on the same frame.
        this.label.color = isFocused ? 0xFF5691F0 : this.textColor;

        super.onDraw(g, ox, oy);
    }

    @Override
    public final int getMaxWidth() {
        int labelW = this.label.getMaxWidth();
        if (labelW == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        int border  = 4;
        int iconSize = this.getIconSize();
        // Mirrors the layout in onSizeChanged: border, icon, gap, label, border.
        return border + iconSize + 4 + labelW + border;
    }

    @Override
    public final int handleKey(TextRange key) {
        // Key 7 toggles the box on only while it is enabled and focused.
        if (this.enabled && key.action == 7 && this.isCurrent()) {
            this.press();
            // -2 marks the key as consumed; any other key falls through to the default handling.
            return -2;
        }
        return super.handleKey(key);
    }
}

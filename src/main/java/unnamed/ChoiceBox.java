/*
 * Shows a box of selectable rows, one per CommandSpec, with an optional shortcut character per
 * row, and places the box around an anchor point by alignment flags. insertItem grows the box and
 * realigns it, onDraw paints the rows bottom-up with the selection highlighted, and handleKey
 * moves the selection while skipping disabled rows. The items and icons vectors are kept
 * index-aligned. Disabled rows are recorded in a Hashtable keyed by the CommandSpec.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChoiceBox extends Item {

    private final int rowPadding;
    private Vector items;
    private Vector icons;
    private int alignFlags;
    private int anchorX;
    private int anchorY;
    private String title;
    public int backgroundColor = 0xFFFFFF;
    public int lineColor = 0xFF4B4B4B;
    public int textColor = 0xFF000000;
    public TextRenderer font;
    public TextRenderer focusFont;
    public int selectedTextColor = 0xFFFFFFFF;
    private int disabledColor = 0xFFC8C8C8;
    private int selectedBg = 0xFFB5D5F9;
    private boolean rounded = true;
    /**
     * selectedIndex is an index into items and must stay below size() for selectedItem and onDraw.
     */
    public int selectedIndex;
    private Hashtable disabledItems;
    private int iconSpace;

    public final void setWrap(boolean wrap) { }

    public final boolean takesFocus() {
        return true;
    }

    public final int size() {
        return items.size();
    }

    /**
     * Inserting before the selection moves selectedIndex up by one, so the same item stays
     * selected. The height grows by one line plus rowPadding on each insert; the width only ever
     * grows, to fit the text plus iconSpace plus 8.
     */
    public final void insertItem(CommandSpec item, Character icon, int index) {
        items.insertElementAt(item, index);
        icons.insertElementAt(icon, index);
        if (index < selectedIndex && size() > 0) {
            selectedIndex++;
        }
        // With rowPadding 4 and a line height of 12, the box is 4 pixels high when empty and 36
        // after two inserts.
        setHeight(font.getLineHeight() + rowPadding + height);
        alignVertical();
        int fullWidth = font.measureWidth(textAt(index)) + iconSpace + 8;
        if (width < fullWidth) {
            setWidth(fullWidth);
            alignHorizontal();
        }
    }

    public final void onDraw(CanvasPainter painter, int originX, int originY) {
        // The painter's renderer and colour are saved and restored at the end, so drawing the box
        // does not change them for later widgets.
        TextRenderer savedRenderer = painter.getTextRenderer();
        int savedColor = painter.getCurrentColor();
        painter.setColor(backgroundColor);
        painter.fillRectangle(originX, originY, width, height);
        painter.setColor(lineColor);
        painter.drawRectangle(originX, originY, width - 1, height - 1);

        // rows are laid out from the bottom edge upwards
        int cursor = originY + height;
        int textX = originX + 4;
        int i = size();
        while (i-- != 0) {
            String label = textAt(i);
            TextRenderer renderer;
            if (i != selectedIndex) {
                renderer = font;
            } else {
                renderer = focusFont;
            }
            // The row step uses the selected row's focusFont height, while the highlight below is
            // sized with font, so both renderers are expected to share a line height.
            cursor -= renderer.getLineHeight() + rowPadding;

            int foreground;
            if (i == selectedIndex) {
                if (!rounded) {
                    painter.setColor(selectedBg);
                    painter.fillRectangle(textX - 4 + 1, cursor - (rowPadding >> 1) + 1, width - 2, font.getLineHeight() + rowPadding - 2);
                } else {
                    BlockBox.paintRaisedBorder(painter, textX - 4 + 1, cursor - (rowPadding >> 1), width - 2, font.getLineHeight() + rowPadding);
                }
                foreground = selectedTextColor;
            } else if (!isEnabledAt(i)) {
                foreground = disabledColor;
            } else {
                foreground = textColor;
            }
            painter.setColor(foreground);
            painter.setTextRenderer(renderer);
            painter.drawTextAt(label, textX, cursor);
            // The shortcut column sits iconSpace plus 8 pixels left of the right edge.
            int iconX = textX + width - 8 - iconSpace;
            Character icon = (Character) icons.elementAt(i);
            if (icon != null) {
                // The shortcut is drawn with the base font after a leading '\001' character,
                // whatever the row's state.
                String iconText = (new StringBuffer()).append('\001').append(icon.toString()).toString();
                font.drawText(painter, iconText, iconX + 4, cursor);
            }
        }

        painter.setColor(savedColor);
        painter.setTextRenderer(savedRenderer);
    }

    public final int handleKey(TextRange event) {
        int key = event.action;
        switch (key) {
            case 2: // '\002'
            case 10: // '\n'
                // Moves down, wrapping to 0, until it reaches an enabled row. If every row is
                // disabled it stops once it is back at the start row.
                int next;
                int start = selectedIndex;
                if (size() == 0) {
                    return -2;
                }
                do {
                    if (selectedIndex < size() - 1) {
                        next = selectedIndex + 1;
                    } else {
                        next = 0;
                    }
                    select(next);
                    if (isEnabledAt(selectedIndex)) {
                        return -2;
                    }
                } while (selectedIndex != start);
                return -2;

            case 1: // '\001'
            case 9: // '\t'
                int previous;
                int j = selectedIndex;
                if (size() == 0) {
                    return -2;
                }
                // Same as above, but moving up and wrapping to the last row.
                do {
                    if (selectedIndex > 0) {
                        previous = selectedIndex - 1;
                    } else {
                        previous = size() - 1;
                    }
                    select(previous);
                    if (isEnabledAt(selectedIndex)) {
                        return -2;
                    }
                } while (selectedIndex != j);
                return -2;

            case 7: // '\007'
                setWrap(true);
                return -3;

            case 8: // '\b'
                setWrap(false);
                return -2;

            default:
                // jump to the item whose shortcut character matches the pressed key
                int match = -1;
                for (int index = 0; index < icons.size(); index++) {
                    Character icon = (Character) icons.elementAt(index);
                    if ((icon == null) || (icon.charValue() != event.keyCode)) {
                        continue;
                    }
                    match = index;
                    break;
                }

                if (match != -1) {
                    select(match);
                    return -3;
                } else {
                    return super.handleKey(event);
                }
        }
    }

    /**
     * Flag 0x20 puts the bottom at anchorY, 0x10 centres the box on it, and otherwise the top sits
     * there. For example, with 0x10, height 40 and anchorY 100, y is 80.
     */
    private void alignVertical() {
        if ((alignFlags & 0x20) == 0) {
            if ((alignFlags & 0x10) == 0) {
                setY(anchorY);
            } else {
                setY(anchorY - (height >> 1));
            }
        } else {
            setY(anchorY - height);
        }
    }

    /**
     * Flag 4 puts the right edge at anchorX, flag 2 centres, and otherwise the left edge sits
     * there.
     */
    private void alignHorizontal() {
        if ((alignFlags & 4) == 0) {
            if ((alignFlags & 2) != 0) {
                setX(anchorX - (width >> 1));
            } else {
                setX(anchorX);
            }
        } else {
            setX(anchorX - width);
        }
    }

    /**
     * Bounds are refreshed only when the index actually changes.
     */
    public final void select(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            updateBounds();
        }
    }

    public final boolean isEnabledAt(int index) {
        return !disabledItems.containsKey(itemAt(index));
    }

    /**
     * Items not in the list are ignored, so only present items can be disabled.
     */
    public final void disableItem(CommandSpec action) {
        if (items.indexOf(action) != -1) {
            disabledItems.put(action, action);
        }
    }

    /**
     * The new item takes the old one's position. The old item's disabled mark is dropped, so the
     * new one starts enabled unless it was already marked.
     */
    public final void replaceItem(CommandSpec oldAction, CommandSpec newAction) {
        int index = items.indexOf(oldAction);
        if (index != -1) {
            items.removeElementAt(index);
            items.insertElementAt(newAction, index);
            disabledItems.remove(oldAction);
        }
    }

    public final void enableItem(CommandSpec action) {
        disabledItems.remove(action);
    }

    private CommandSpec itemAt(int index) {
        return (CommandSpec) items.elementAt(index);
    }

    public final String textAt(int index) {
        return itemAt(index).label;
    }

    public final CommandSpec selectedItem() {
        return itemAt(selectedIndex);
    }

    /**
     * Leaves items, icons and disabledItems unset, so insertItem and the key and draw paths need
     * the other constructor. The box starts rowPadding high and is aligned right away.
     */
    public ChoiceBox(TextRenderer titleRenderer, String title, TextRenderer font, int alignFlags,
             int anchorX, int anchorY, int rowPadding) {
        this.title = title;
        this.font = font;
        focusFont = font;
        this.anchorY = anchorY;
        this.anchorX = anchorX;
        this.alignFlags = alignFlags;
        this.rowPadding = rowPadding;
        setHeight(rowPadding);
        alignHorizontal();
        alignVertical();
    }

    /**
     * Note the parameter order differs from the delegated constructor: anchorY comes first here.
     */
    public ChoiceBox(TextRenderer titleRenderer, String title, TextRenderer font, int anchorY, int anchorX,
             int alignFlags, int rowPadding, int iconSpace) {
        this(titleRenderer, title, font, alignFlags, anchorX, anchorY, rowPadding);
        items = new Vector();
        icons = new Vector();
        disabledItems = new Hashtable();
        this.iconSpace = iconSpace;
    }
}

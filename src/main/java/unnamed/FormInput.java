/*
 * Represents one HTML form control as a layout box that measures, lays out and paints itself
 * differently for each inputType. Key events change the control's element in place: moving a
 * select's chosen option, toggling checked or selected attributes, or opening a shared text dialog
 * whose OK result onCommand writes back into the value attribute or the text content. A submit
 * button walks its enclosing form, gathers named values into a query string and asks the page
 * listener to load the form's action URL by GET or POST. measure must run before a select box is
 * painted or navigated, because it picks the shown option and sets selectedIndex.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A form control: input, select, option or textarea.
 */
public final class FormInput extends BlockBox implements Navigator {
    /**
     * onCommand compares commands by identity against okAction, so choosing this one leaves the
     * value and the element unchanged.
     */
    private final static CommandSpec cancelAction =  CommandSpec.create("Cancel", CommandSpec.TYPE_ITEM, 0);
    private final static CommandSpec okAction =  CommandSpec.create("Ok", CommandSpec.TYPE_ITEM, 0);
    /**
     * Created on the first key 7 on a text, password or textarea input and then reused by every
     * FormInput; each opening re-registers the listener, so the result goes to the input that
     * opened it last.
     */
    private static Controller dialog;
    /**
     * 0 text, 1 password, 2 submit, 3 reset, 5 select, 6 radio,
     * 7 checkbox, 8 option, 9 textarea.
     */
    private int inputType;
    /** Index of the currently selected option for a select box. */
    private int selectedIndex;
    /**
     * Holds the edited text for text inputs, the label for buttons and the current option's text
     * for a select box; after the constructor it is never null.
     */
    private String value;
    private HtmlPage page;
    
    /**
     * Find the FORM node that contains this input.
     *
     * @return the FORM node or null if there is no form.
     */
    private Element2 findForm() {
        // Find the node (form) that is an ancestor of this.
        Element2 form = node.parent;
        // Climbs parent links until a form tag is found; reaching the root without one ends the
        // loop with form null.
        while (form != null) {
            if ("form".equals(form.tagName)) {
                break;
            }
            form = form.parent;
        }
        return form;
    }

    public final void paintSelection(CanvasPainter g, int contentW, int contentH) {
        // Never true, so the superclass is not asked to paint.
        if (null == this) {
            super.paintSelection(g, contentW, contentH);
        }
    }

    private static void paintFrame(CanvasPainter g, int x, int y, int w,
            int h, boolean focused) {
        // Draws two nested rectangles, an inner one inset by one pixel and an outer one; when
        // focused it adds highlight lines along the inner top and left edges.
        g.setColor(0xff5691f0);
        g.drawRectangle(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0xffc3d7f8);
        g.drawRectangle(x, y, w - 1, h - 1);
        if (focused) {
            g.setColor(0xffd5e4fd);
            g.drawLineSegment(x + 2, y + 2, x + w - 3, y + 2);
            g.drawLineSegment(x + 2, y + 2, x + 2, y + h - 3);
            g.setColor(0xffbed5f9);
            // Start and end points are equal, so this draws the single top-left corner pixel in a
            // separate shade.
            g.drawLineSegment(x + 2, y + 2, x + 2, y + 2);
        }
    }

    /**
     * Paints the frame of a text box; a focused box gets the focus frame.
     */
    private static void paintTextBoxFrame(CanvasPainter g, int x, int y, int w,
            int h, boolean focused) {
        // The white interior is filled first, so the edge lines drawn afterwards lie on top of it.
        g.setColor(0xffffffff);
        g.fillRectangle(x + 3, y + 3, w - 5, h - 5);
        // An unfocused box gets a sunken edge in grays; a focused one gets the blue focus frame
        // instead.
        if (!focused) {
            // x2 and y2 are the right and bottom edge coordinates, one pixel in from the outer
            // box.
            int x2 = x + w - 2;
            int y2 = y + h - 2;
            g.setColor(0xffb3b3b3);
            g.drawLineSegment(x2, y + 1, x2, y2);
            g.drawLineSegment(x + 1, y2, x2, y2);
            g.setColor(0xff808080);
            g.drawLineSegment(x + 1, y + 1, x2, y + 1);
            g.drawLineSegment(x + 1, y + 1, x + 1, y2);
            g.setColor(0xffe7e7e7);
            g.drawLineSegment(x + 2, y + 2, x + w - 3, y + 2);
            g.drawLineSegment(x + 2, y + 2, x + 2, y + h - 3);
            g.setColor(0xffd9d9d9);
            g.drawLineSegment(x + 2, y + 2, x + 2, y + 2);
        } else {
            // Paint a custom frame.
            paintFrame(g, x, y, w, h, focused);
        }
    }

    /*
     * Paints the frame of a button, select box or radio button.
     */
    private static void paintSelectFrame(CanvasPainter g, int x, int y, int w,
            int h, boolean grad, boolean focused) {
        // Unfocused controls get an optional gradient fill plus two-tone edges; focused ones get
        // an inherited border, raised when grad is set and outset otherwise.
        if (!focused) {
            if (grad) {
                paintHorizontalGradient(
                        g, 0xffffff, 0xffc8c8c8, x + 2, y + 2, w - 4, h - 4);
            }
            int x2 = x + w - 2;
            int y2 = y + h - 2;
            g.setColor(0xff808080);
            g.drawLineSegment(x2, y + 2, x2, y2 - 1);
            g.drawLineSegment(x + 2, y2, x2 - 1, y2);
            g.setColor(0xffb3b3b3);
            g.drawLineSegment(x + 2, y + 1, x2 - 1, y + 1);
            g.drawLineSegment(x + 1, y + 2, x + 1, y2 - 1);
        } else {
            if (grad) {
                paintRaisedBorder(g, x, y, w, h);
            } else {
                paintOutsetBorder(g, x, y, w, h);
            }
        }
    }

    /**
     * Clears selected on the current option, steps by d with wraparound until it reaches an
     * element child, then marks that option and copies its text into value. Example: with 3
     * element children, selectedIndex 2 and d = 1, the index becomes 3, equals childCount and
     * wraps to 0.
     */
    private void moveSelection(int d) {
        Element2 option = node.getChild(selectedIndex);
        option.setAttribute("selected", null);
        do {
            selectedIndex += d;
            if (selectedIndex == -1) {
                selectedIndex = node.childCount() - 1;
            } else if (selectedIndex == node.childCount()) {
                selectedIndex = 0;
            }
        } while (node.childType(selectedIndex) != 1);
        option = node.getChild(selectedIndex);
        value = option.getText();
        option.setAttribute("selected", "true");
        refreshBounds(true);
    }

    @Override
    public final void onCommand(CommandSpec action, Object listener) {
        // Only OK changes anything; a text or password input stores the text in its value
        // attribute, which collectFields reads.
        if (action == okAction) {
            value = dialog.getText();
            if (inputType != 9) {
                node.setAttribute("value", value);
            } else {
                // Remove the child nodes, which represent the text content.
                while (node.childCount() > 0) {
                    // Removing from the end keeps the remaining indexes valid; afterwards a single
                    // text node holds the content, which collectFields reads through getText.
                    node.removeChild(node.childCount() - 1);
                }
                node.appendText(value);
            }
            refreshBounds(true);
        }
    }
    
    public FormInput(final Element2 input) {
        // The tag decides select, option and textarea; any other tag is classified by its type
        // attribute, and a missing or unknown type becomes a text input (0). A select's value is
        // filled in later by measure.
        super(input, true);
        page = input.document;
        final String tag = input.tagName;
        if (tag.equals("select")) {
            inputType = 5;
        } else if (tag.equals("option")) {
            inputType = 8;
            value = input.getText();
        } else if (tag.equals("textarea")) {
            inputType = 9;
            value = input.getText();
        } else {
            final String type = input.getAttribute("type");
            value = input.getAttribute("value");
            if ("password".equals(type)) {
                inputType = 1;
            } else if ("submit".equals(type)) {
                inputType = 2;
                if (value == null) value = "Submit";
            } else if ("checkbox".equals(type)) {
                inputType = 7;
            } else if ("radio".equals(type)) {
                inputType = 6;
            } else if ("reset".equals(type)) {
                inputType = 3;
                if (value == null) value = "Reset";
            } else {
                inputType = 0;
            }
        }
        if (value == null) {
            value = "";
        }
    }

    /**
     * Uncheck all the elements named [name].
     */
    private void uncheckByName(Element2 form, String name) {
        // A radio without a name unchecks nothing, so it is not grouped with others.
        if (name == null) {
            return;
        }
        // see if [form] matches
        if (name.equals(form.getAttribute("name"))) {
            form.setAttribute("checked", null);
        }
        // check all children
        for (int i = 0; i < form.childCount(); i++) {
            if (form.childType(i) == 1) {
                Element2 element = form.getChild(i);
                uncheckByName(element, name);
            }
        }
    }

    /**
     * Find input fields and put them into the given map.
     */
    private void collectFields(final Element2 form, final Hashtable map) {
        // Adds one name-to-value entry per named, sendable control in the subtree; Hashtable.put
        // replaces, so a later control with the same name overwrites an earlier one.
        final String tag = form.tagName;
        if ("input".equals(tag)) {
            final String type = form.getAttribute("type");
            if ("submit".equals(type) || "reset".equals(type)) {
                // buttons are not part of the query.
            } else if ("radio".equals(type) || "checkbox".equals(type)) {
                // only pick things that are checked
                if (form.hasAttribute("checked")) {
                    String k = form.getAttribute("name");
                    String v = form.getAttribute("value");
                    if (k != null) {
                        if (v == null) {
                            v = "";
                        }
                        map.put(k, v);
                    }
                }
            } else {
                // text types
                String k = form.getAttribute("name");
                String v = form.getAttribute("value");
                if (k != null) {
                    if (v == null) {
                        v = "";
                    }
                    map.put(k, v);
                }
            }
        } else if ("textarea".equals(tag)) {
            String k = form.getAttribute("name");
            String v = form.getText();
            if (k != null) {
                map.put(k, v);
            }
        } else if ("option".equals(tag)) {
            // Only selected options are sent; the value attribute wins over the option text, and
            // the name comes from the direct parent, so an option whose parent has no name is
            // skipped.
            if (form.hasAttribute("selected")) {
                String v = form.getAttribute("value");
                if (v == null) {
                    v = form.getText();
                }
                final Element2 parent = form.parent;
                String k = parent.getAttribute("name");
                if (k != null) {
                    map.put(k, v);
                }
            }
        }
        // check children
        for (int i = 0; i < form.childCount(); i++) {
            if (form.childType(i) == 1) {
                final Element2 child = form.getChild(i); 
                collectFields(child, map);
            }
        }
    }

    /**
     * Handles a key event; key 3 moves up, 4 moves down, 7 selects.
     */
    public final int handleKey(final TextRange event) {
        int code = event.action;
        // Any key this switch does not consume falls through to the superclass handler at the end.
        switch (inputType) {
        case 5:
            if (code == 3) {
                moveSelection(-1);
                return -2;
            } else if (code == 4 || code == 7) {
                moveSelection(1);
                return -2;
            }
            break;
        case 1:
        case 0:
        case 9:
            if (code == 7) {
                if (dialog == null) {
                    dialog = Platform.getInstance()
                            .createController(this, "Input", okAction, cancelAction);
                }
                // Password and textarea inputs each set their own input-flag value on the dialog;
                // other text inputs use 0.
                if (inputType != 1) {
                    if (inputType == 9) {
                        dialog.setInputFlags(16777216);
                    } else {
                        dialog.setInputFlags(0);
                    }
                } else {
                    dialog.setInputFlags(65536);
                }
                // The current value is loaded before showing, and the listener is set on the
                // shared dialog so OK reaches this input.
                dialog.setText(value);
                dialog.show();
                dialog.setListener(this);
                return -2;
            }
            break;
        case 7:
            if (code == 7) {
                // Passing null removes the checked attribute, which collectFields tests, so the
                // box toggles between checked and unchecked.
                node.setAttribute("checked", (node.hasAttribute("checked")) ? null : "true");
                refreshBounds(true);
                return -2;
            }
            break;
        case 6:
            if (code == 7) {
                Element2 form = findForm();
                // Clears the checked attribute on every element with the same name in the form
                // (or page) before toggling this one, so one radio per group stays checked.
                uncheckByName(form != null ? form : page.node, node.getAttribute("name"));
                node.setAttribute("checked", (node.hasAttribute("checked")) ? "false" : "true");
                refreshBounds(true);
                return -2;
            }
            break;

        case 8:
            if (code == 7) {
                // The option's selected state flips, and the key is still passed on to the
                // superclass handler.
                node.setAttribute("selected", (node.hasAttribute("selected")) ? null : "true");
                return super.handleKey(event);
            }
            break;
        case 2:
            if (code == 7) {
                Element2 form = findForm();
                // A submit button outside any form has nothing to send.
                if (form == null) {
                    break;
                }
                // Hashtable enumeration order is not document order, so the order of parameters in
                // the query is unspecified.
                Hashtable fields = new Hashtable();
                collectFields(form, fields);
                // Create a query and submit it.
                StringBuffer query = new StringBuffer();
                // hasMoreElements is checked after each pair, so '&' only separates pairs: fields
                // a=1 and b=2 give a=1&b=2, and an empty form gives an empty query.
                for (Enumeration k = fields.keys(); k.hasMoreElements(); ) {
                    String key = (String) k.nextElement();
                    String value = (String) fields.get(key);
                    query.append(SearchResult.urlEncode(key));
                    query.append('=');
                    query.append(SearchResult.urlEncode(value));
                    if (k.hasMoreElements()) {
                        query.append('&');
                    }
                }
                // The action attribute is resolved against the page before loading.
                final String url = page
                        .resolveUrl(form.getAttribute("action"));
                String method = form.getAttribute("method");
                // Only a method of post, in any letter case, sends the query as the request body;
                // a missing or other method appends it to the URL.
                if ((method != null) && method.toLowerCase().equals("post")) {
                    page.listener.loadUrl(
                            page, 
                            /* method= */ 2,  
                            /* url= */ url, 
                            /* type= */ 1, 
                            /* content= */ query.toString().getBytes());
                } else {
                    // The '?' is always appended, even when the query is empty.
                    page.listener.loadUrl(
                            page, 
                            /* method= */ 1,  
                            /* url= */ new StringBuffer()
                                .append(url).append('?').append(query.toString()).toString(), 
                            /* type= */ 1, 
                            /* content= */ null);
                }
                return -2;
            }
            break;
        case 3:
            break;
        }
        return super.handleKey(event);
    }

    public final void paintContent(CanvasPainter g, int x, int y) {
        Style css = node.style;
        // The four resolved lengths are subtracted from the box size, and the left and top ones
        // shift the drawing origin together with offsetX and offsetY.
        int marginTop =  css.resolveLength(38, availableWidth);
        int marginRight = css.resolveLength(39, availableWidth);
        int marginBottom = css.resolveLength(40, availableWidth);
        int marginLeft = css.resolveLength(41, availableWidth);
        int w = width - marginLeft - marginRight;
        int h = height - marginBottom - marginTop;
        x += marginLeft + offsetX;
        y += marginTop + offsetY;
        // Text-specific pre-processing.
        TextRenderer font = css.getFont();
        int fh = font.getLineHeight();
        switch (inputType) {
        case 1:
        case 0:
            paintTextBoxFrame(g, x, y, w, h, isCurrent());
            g.setColor(css.getColor(4));
            String s = value;
            // A non-empty password always shows five asterisks whatever its length; an empty one
            // shows nothing.
            if ((inputType == 1) && (s.length() > 0)) {
                s = "*****";
            }
            // Text is shortened to the width minus 6, matching the 3-pixel inset on each side used
            // when drawing.
            s = abbreviate(s, font, w - 6, false);
            font.drawText(g, s, x + 3, y + 3);
            break;
        case 2:
        case 3:
        case 4:
            paintSelectFrame(g, x, y, w, h, true, isCurrent());
            g.setColor(css.getColor(4));
            font.drawText(g, abbreviate(value, font, w - 6, false), x + 3, y + 3);
            break;
        case 5:
            paintSelectFrame(g, x, y, w, h, false, isCurrent());
            g.setColor(0x000000);
            // The text gets fh less width and moves right by fh/2 to leave room for the arrows.
            // With fh = 16, each triangle reaches 4 pixels in from its edge and spans 8 pixels
            // vertically around the middle.
            font.drawText(g, abbreviate(value, font, w - 6 - fh, false), x + 3 + fh / 2, y + 3);
            // Arrows at the left and right edges.
            g.fillTriangleShape(x + 4, y + h / 2, x + 4 + fh / 4, y + h / 2 - fh / 4,
                    x + 4 + fh / 4, y + h / 2 + fh / 4);
            g.fillTriangleShape(x + w - 4, y + h / 2, x + w - 4 - fh / 4, y + h / 2 - fh / 4,
                    x + w - 4 - fh / 4, y + h / 2 + fh / 4);
            break;
        case 9:
            paintTextBoxFrame(g, x, y, w, h, isCurrent());
            g.setColor(0x000000);
            // Example: h = 54 and fh = 16 give (54 - 6) / 16 = 3 rows, then clamped to the number
            // of wrapped lines.
            int rows = (h - 6) / fh;
            String lines[] = TextLayout.wrapText(font, value, w, rows, null, true);
            rows = Math.min(rows, lines.length);
            for (int i = 0; i < rows; i++) {
                font.drawText(g, lines[i], x + 3, y + 3 + i * fh);
            }
            break;
        case 8:
            g.setColor(css.getColor(4));
            // The text starts fh pixels in to leave room for the check mark box drawn at the left.
            font.drawText(g, abbreviate(value, font, w - fh, false), x + fh, y);
            paintCheckBox(g, x + 2, y + 2, fh - 5, node.hasAttribute("selected"), true);
            if (isCurrent()) {
                paintFrame(g, x + 1, y + 1, fh-2, fh-2, false);
            }
            break;
        case 7:
            paintCheckBox(g, x + 1, y + 1, w-3, node.hasAttribute("checked"), true);
            if (isCurrent()) {
                paintFrame(g, x, y, w, h, false);
            }
            break;
        case 6:
            paintSelectFrame(g, x, y, w, h, true, isCurrent());
            if (node.hasAttribute("checked")) {
                g.setColor(0x000000);
                // A checked radio gets a filled rounded rectangle inset 3 pixels inside its frame.
                g.fillRoundedRect(x + 3, y + 3, w-7, h-7, 4, 4);
            }
            break;
        }
    }

    @Override
    public final void measure(int availWidth) {
        Style css = node.style;
        TextRenderer font = css.getFont();
        int w;
        int fh = font.getLineHeight();
        int leftMargin = css.resolveLength(41, availWidth);
        int rightMargin = css.resolveLength(39, availWidth);
        // Without that style length, the width comes from the content of each control type;
        // otherwise it is the resolved length plus the two side lengths. Either way minWidth and
        // maxWidth are equal, so the control has a fixed width.
        if (!css.isLength(52, false)) {
            switch (inputType) {
            case 8:
                // Options add fh for the check mark box but no side lengths.
                w = font.measureWidth(value);
                w += fh;
                break;
            case 2:
            case 3:
                w = font.measureWidth(value) + 6 + leftMargin + rightMargin;
                break;
            case 5:
                // The first element child seeds the choice and any later selected option replaces
                // it, so the last selected option wins: for A, B(selected), C(selected) the value
                // is C.
                int widestOption = 0;
                boolean seeded = false;
                for (int i=0; i<node.childCount(); ++i) {
                    if (node.childType(i) == 1) {
                        Element2 option = node.getChild(i);
                        String text = option.getText();
                        if (!seeded || option.hasAttribute("selected")) {
                            value = text;
                            selectedIndex = i;
                            seeded = true;
                        }
                        widestOption = Math.max(widestOption, font.measureWidth(text));
                    }
                }
                // The option shown is the one the form sends.
                if (seeded) {
                    // Marking the shown option makes collectFields send it even when no option was
                    // marked in the markup.
                    node.getChild(selectedIndex).setAttribute("selected", "true");
                }
                // The widest option plus 6 for the insets and fh for the two arrows.
                w = widestOption + 6 + fh + leftMargin + rightMargin;
                break;
            case 9:
                // Half a line height per column.
                w = node.getIntAttribute("cols", 40) * fh / 2;
                break;
            case 7:
            case 6:
                w = fh - 2 + leftMargin + rightMargin;
                break;
            case 1:
            case 0:
            default:
                String size = node.getAttribute("size");
                // size defaults to 20; Integer.parseInt throws NumberFormatException on a
                // non-numeric size. With fh = 16 the default is 160 pixels plus the side lengths.
                int s = (size == null) ? 20 : Integer.parseInt(size);
                w = s * fh/2 + leftMargin + rightMargin; 
                break;
            }
        } else {
            w = css.resolveLength(52, availWidth)
                + leftMargin + rightMargin;
        }
        maxWidth = w;
        minWidth = w;
    }

    public final void layout(int availableWidth, Cursor cursor, boolean suggestNewLine) {
        // Layout is skipped when the available width is unchanged and layout is already marked
        // done.
        if ((this.availableWidth == availableWidth) && (layoutDone == true)) {
            return;
        }
        this.availableWidth = availableWidth;

        // Style sheet overrides.
        Style css = node.style;
        int marginTop =  css.resolveLength(38, availableWidth);
        int marginBottom = css.resolveLength(40, availableWidth);
        TextRenderer font = css.getFont();
        int fh = font.getLineHeight();

        // The width never exceeds the available width.
        width = Math.min(availableWidth, css.isLength(52, true)
                ? computeOuterWidth(availableWidth)
                : getMinWidth(availableWidth));
        switch (inputType) {
        default:
            // One line of text with a 3-pixel inset above and below: fh = 16 gives 22 plus the top
            // and bottom lengths.
            height = 3 + fh + 3 + marginTop + marginBottom;
            break;
        case 2:
        case 3:
            height = 3 + fh + 3 + marginTop + marginBottom;
            break;
        case 9:
            String rows = node.getAttribute("rows");
            // rows defaults to 3 and goes through Integer.parseInt like size in measure.
            int rowCount = (rows == null) ? 3 : Integer.parseInt(rows);
            height = 3 + rowCount * fh + 3 + marginTop + marginBottom;
            break;
        case 7:
        case 6:
            // fh - 2 matches the width from measure, so checkboxes and radios are square when
            // their margins are zero.
            height = fh - 2 + marginTop + marginBottom;
            break;
        case 8:
            height = fh + marginTop + marginBottom;
            break;
        }
        setWidth(width);
        setHeight(height);
    }

}

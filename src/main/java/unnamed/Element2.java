package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of an HTML page: tag, attributes, children (elements and text) and computed style.
 */
public final class Element2 {

    /** Lower-case tag name. */
    public final String tagName;
    public Element2 parent;
    public HtmlPage document;
    public Style style;
    private final Hashtable attributes = new Hashtable();
    /** Elements and Strings, in document order. */
    private final Vector children = new Vector();

    public Element2(HtmlPage document, Element2 parent, String tagName) {
        this.document = document;
        this.parent = parent;
        this.tagName = tagName;
        if (parent != null) {
            // Building an element appends it to the parent's children; no separate add is needed.
            parent.children.addElement(this);
        }
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /**
     * Sets an attribute; null removes it.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * The attribute as a number, or def when it is missing or not a number.
     */
    public int getIntAttribute(String name, int def) {
        String value = getAttribute(name);
        try {
            // Trimmed first; a value like "12px" is not a number and gives def.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int childCount() {
        return children.size();
    }

    /**
     * 1 for an element, 2 for text.
     */
    public int childType(int i) {
        // i must be in range; elementAt throws otherwise.
        return children.elementAt(i) instanceof Element2 ? 1 : 2;
    }

    public Element2 getChild(int i) {
        // Check childType first: a text child here throws ClassCastException.
        return (Element2) children.elementAt(i);
    }

    public String textAt(int i) {
        return (String) children.elementAt(i);
    }

    /**
     * The text of the element and its descendants.
     */
    public String getText() {
        StringBuffer buf = new StringBuffer();
        appendTextTo(buf);
        return buf.toString();
    }

    private void appendTextTo(StringBuffer buf) {
        for (int i = 0; i < children.size(); i++) {
            if (childType(i) == 2) {
                buf.append(textAt(i));
            } else {
                getChild(i).appendTextTo(buf);
            }
        }
    }

    public void appendText(String text) {
        children.addElement(text);
    }

    /**
     * Later children shift down by one index.
     */
    public void removeChild(int i) {
        children.removeElementAt(i);
    }

    /**
     * Makes this element, or the link it is in, the page's focused one, drawn highlighted.
     */
    public void focus() {
        Element2 e = this;
        // Climbs to the nearest link, stopping at the root.
        while (e.parent != null && !e.isLink()) {
            e = e.parent;
        }
        if (document != null) {
            // Without a link above, this element is focused, not the ancestor the walk stopped at.
            document.focused = e.isLink() ? e : this;
        }
    }

    /**
     * Whether this is a link (an anchor with an href): its first box or text takes the focus.
     */
    public boolean isLink() {
        return "a".equals(tagName) && hasAttribute("href");
    }

    /**
     * Whether this element or an ancestor is the page's focused element.
     */
    public boolean isFocused() {
        for (Element2 e = this; e != null; e = e.parent) {
            // An element with no document is never focused.
            if (document != null && e == document.focused) {
                return true;
            }
        }
        return false;
    }
}

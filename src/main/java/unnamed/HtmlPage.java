/*
 * Turns HTML text into a laid-out box tree shown inside a scrolling list. parse buffers the whole
 * stream into a string. build walks it once, creating Element2 nodes under a synthetic root,
 * closing the tags HTML leaves implied and collecting style rules from style elements and linked
 * sheets. restyle then gives each element a Style, drawn from the default sheet, presentational
 * attributes, author rules and style attributes, and rebuilds and lays out the boxes. Images and
 * sheets go through requestValue, which records who waits; setValue stores the answer and then
 * restyles or lays out again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An HTML page laid out as a block box inside a scrolling list: parses the markup and its style
 * sheets, computes the styles, builds the boxes, fetches images and style sheets through the
 * listener, and follows links.
 */
public final class HtmlPage extends BlockBox {

    /** The list the page is shown in. */
    public final ListContainer container;
    /** Loads linked pages and resources; may be null. */
    public final PageListener listener;
    /** The page's URL, also the base of relative links. */
    public final String url;

    /** Items by element id or name, for anchors. */
    public final Hashtable elementsById = new Hashtable();
    /** Link elements by access key character. */
    public final Hashtable accessKeys = new Hashtable();
    /** The focused link or element, drawn highlighted. */
    public Element2 focused;

    /** Loaded resources by URL. */
    private final Hashtable resources = new Hashtable();
    /** Boxes and styles waiting for a resource, by URL. */
    private final Hashtable waiting = new Hashtable();
    /** Author style rules: {selector parts, declarations, Integer specificity}. */
    private final Vector rules = new Vector();
    /**
     * The width the layout fits to; resize compares against it so an unchanged width costs
     * nothing.
     */
    private int pageWidth;
    private int contentLength;

    /** The default style of HTML elements. */
    private static final String DEFAULT_SHEET =
        "html,body,div,p,h1,h2,h3,h4,h5,h6,ul,ol,dl,dt,dd,form,center,blockquote,pre,hr,address,"
        + "fieldset,noscript{display:block}"
        + "li{display:list-item}table{display:table}tr{display:table-row}"
        + "thead,tbody,tfoot{display:table-row-group}td,th{display:table-cell;padding:1px;"
        + "vertical-align:middle}caption{display:table-caption}"
        + "head,script,style,title,meta,link,base{display:none}"
        + "body{margin:2px}p,ul,ol,dl,blockquote,form{margin-top:4px;margin-bottom:4px}"
        + "h1,h2,h3{font-size:large;font-weight:bold;margin-top:4px;margin-bottom:4px}"
        + "h4,h5,h6,b,strong,th{font-weight:bold}i,em,cite,var,address{font-style:italic}"
        + "small{font-size:small}big{font-size:large}a{color:#0000cc}"
        + "ul{list-style-type:disc;padding-left:16px}ol{list-style-type:decimal;padding-left:20px}"
        + "ul ul{list-style-type:circle}pre{white-space:pre}center,th{text-align:center}"
        + "blockquote,dd{margin-left:16px}hr{border-top:1px #808080;margin-top:2px;margin-bottom:2px}";

    /**
     * Parsed from DEFAULT_SHEET on the first restyle and then shared by every page, since that
     * sheet never changes.
     */
    private static Vector defaultRules;

    /**
     * An empty page width pixels wide for url, shown in container.
     */
    public HtmlPage(int width, PageListener listener, String url, ListContainer container,
            boolean replaced) {
        // The root element has no parent or document of its own; every parsed top-level element
        // becomes its child.
        super(new Element2(null, null, "#document"), replaced);
        // Element2 got a null document, so the root's link back to the page is set here.
        node.document = this;
        // A block style with no parent style, which each top-level element's style inherits from
        // in restyle.
        node.style = new Style(null);
        node.style.set("display", "block");
        this.pageWidth = width;
        this.listener = listener;
        this.url = url;
        this.container = container;
    }

    /**
     * Reads the page's markup, builds its elements and boxes and lays them out.
     */
    public void parse(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The loop stops when read returns 0 or less, and the bytes are decoded in one piece
        // afterwards.
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        // An encoding name that String does not accept throws UnsupportedEncodingException, an
        // IOException that propagates to the caller.
        String source = new String(out.toByteArray(), encoding);
        contentLength = source.length();
        // Old rules and elements are dropped so that parsing again replaces the page rather than
        // appending to it.
        rules.removeAllElements();
        while (node.childCount() > 0) {
            node.removeChild(0);
        }
        // build must run first because it fills rules from style and link elements, which restyle
        // then applies.
        build(source);
        restyle();
    }

    /** Number of characters of the parsed markup. */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * Lays the page out again for a new width; the height is that of the content.
     */
    public void resize(int width, int height) {
        // The height is ignored; only a width change lays the page out again.
        if (width != pageWidth) {
            pageWidth = width;
            // Clearing layoutDone is what makes relayout call layout instead of only updating
            // bounds.
            layoutDone = false;
            relayout();
        }
    }

    /**
     * Lays the page out if a box asked for it, and repaints it.
     */
    public void relayout() {
        if (!layoutDone) {
            layout(pageWidth, null, false);
        }
        updateBounds();
    }

    /**
     * Scrolls the list to the element with that id or name.
     */
    public void activateAnchor(String name) {
        // An unknown name leaves the scroll position unchanged.
        Item item = (Item) elementsById.get(name);
        if (item != null) {
            container.scrollIntoView(item);
        }
    }

    /**
     * The resource at url if loaded; else, when requester is given, it is told once the resource
     * comes (a BlockBox gets its image, a Style its background image, the page its style sheet),
     * and the listener is asked for it with kind as the type.
     */
    public Object requestValue(String url, int kind, Object requester) {
        // Resources are keyed by absolute URL, so a relative and an absolute spelling of one
        // address share an entry.
        url = resolveUrl(url);
        Object value = resources.get(url);
        // A null requester makes this a plain lookup that never starts a load.
        if (value != null || requester == null) {
            return value;
        }
        Vector waiters = (Vector) waiting.get(url);
        // Only the first request for a URL asks the listener; later requesters just join the list,
        // so each URL is fetched at most once while pending.
        if (waiters == null) {
            waiters = new Vector();
            waiting.put(url, waiters);
            if (listener != null) {
                listener.loadUrl(this, 1, url, kind, null);
            }
        }
        // The requester is queued even when there is no listener, in which case it is only served
        // if setValue is called directly.
        waiters.addElement(requester);
        return null;
    }

    /**
     * Takes a loaded resource (a style sheet String, an Image2, or bytes) and hands it to what
     * waits for it.
     */
    public void setValue(String url, Object value) {
        url = resolveUrl(url);
        // The value is stored before the waiters are served so later requestValue calls get it at
        // once.
        resources.put(url, value);
        Vector waiters = (Vector) waiting.get(url);
        if (waiters == null) {
            return;
        }
        // With the entry removed, a second setValue for the same URL only replaces the stored
        // value.
        waiting.remove(url);
        boolean restyle = false;
        for (int i = 0; i < waiters.size(); i++) {
            Object waiter = waiters.elementAt(i);
            // The page itself waits only for linked style sheets; a String answer adds their rules
            // to the author rules.
            if (waiter == this && value instanceof String) {
                parseSheet((String) value, rules);
                restyle = true;
            } else if (waiter instanceof BlockBox && value instanceof Image2) {
                ((BlockBox) waiter).image = (Image2) value;
                ((BlockBox) waiter).resetLayout();
            } else if (waiter instanceof Style && value instanceof Image2) {
                ((Style) waiter).images = new Image2[] { (Image2) value };
            }
        }
        // A new sheet can change any element's style, so everything is restyled; an image only
        // needs another layout.
        if (restyle) {
            restyle();
        } else {
            relayout();
        }
    }

    /**
     * href made absolute against the page's URL.
     */
    public String resolveUrl(String href) {
        if (href == null || url == null) {
            return href;
        }
        int colon = href.indexOf(':');
        int slash = href.indexOf('/');
        if (colon > 0 && (slash < 0 || colon < slash)) {
            return href;
        }
        int hostStart = url.indexOf("//");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 2);
        if (href.startsWith("//")) {
            return url.substring(0, url.indexOf(':') + 1) + href;
        }
        if (href.startsWith("/")) {
            return (pathStart < 0 ? url : url.substring(0, pathStart)) + href;
        }
        if (href.startsWith("#") || href.startsWith("?")) {
            int end = url.indexOf(href.charAt(0));
            return (end < 0 ? url : url.substring(0, end)) + href;
        }
        // Any other href is taken relative to the directory of the path, with the query dropped
        // first.
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        int lastSlash = path.lastIndexOf('/');
        if (pathStart < 0 || lastSlash < pathStart) {
            return path + "/" + href;
        }
        return path.substring(0, lastSlash + 1) + href;
    }

    /**
     * Keys the boxes leave: select follows the focused link, a key named by an accesskey
     * follows that link.
     */
    public int handleKey(TextRange key) {
        // The boxes see the key first; only a result of -1 falls through to link handling.
        int result = super.handleKey(key);
        if (result != -1) {
            return result;
        }
        Element2 target = null;
        // For action 7 the target is the element behind the focused item: the owner of a text run
        // or the node of a box.
        if (key.action == 7) {
            Item item = findFocused();
            if (item instanceof WrappedTextNode) {
                target = ((WrappedTextNode) item).owner;
            } else if (item instanceof BlockBox) {
                target = ((BlockBox) item).node;
            }
        } else {
            // Other keys look up an access key by their key code as a character; a key with no
            // access key leaves target null.
            target = (Element2) accessKeys.get(new Character((char) key.keyCode));
        }
        // Walking up from the target lets text or an image inside an anchor follow that anchor.
        for (; target != null; target = target.parent) {
            if (target.isLink()) {
                if (listener != null) {
                    listener.loadUrl(this, 1, resolveUrl(target.getAttribute("href")), 1, null);
                }
                // -2 is returned whether or not a listener exists to load the link.
                return -2;
            }
        }
        return -1;
    }

    // *** markup ***

    private static final String VOID_TAGS = ",br,img,input,hr,meta,link,base,area,col,param,wbr,";
    /**
     * Opening any of these elements ends a p that is directly open.
     */
    private static final String CLOSES_P = ",p,div,ul,ol,dl,table,h1,h2,h3,h4,h5,h6,pre,form,"
            + "blockquote,hr,center,address,";

    /**
     * Builds the elements of source under the page's root element, closing the elements HTML
     * lets an author leave open.
     */
    private void build(String source) {
        // One cursor is shared with readName and readAttributes, so each helper leaves the
        // position just past what it consumed.
        Cursor at = new Cursor();
        int length = source.length();
        Element2 current = node;
        StringBuffer text = new StringBuffer();
        while (at.position < length) {
            char c = source.charAt(at.position);
            // A "<" as the final character is kept as plain text.
            if (c != '<' || at.position + 1 >= length) {
                text.append(c);
                at.position++;
                continue;
            }
            // Text collected so far is decoded and attached before any tag, so text and elements
            // keep document order.
            if (text.length() > 0) {
                current.appendText(decode(text.toString()));
                text.setLength(0);
            }
            // An unterminated comment swallows the rest of the source.
            if (source.startsWith("<!--", at.position)) {
                int end = source.indexOf("-->", at.position + 4);
                at.position = end < 0 ? length : end + 3;
            } else if (source.charAt(at.position + 1) == '!' || source.charAt(at.position + 1) == '?') {
                int end = source.indexOf('>', at.position);
                at.position = end < 0 ? length : end + 1;
            } else if (source.charAt(at.position + 1) == '/') {
                at.position += 2;
                String name = readName(source, at);
                int end = source.indexOf('>', at.position);
                at.position = end < 0 ? length : end + 1;
                // An end tag closes the nearest open element of that name together with everything
                // opened inside it. A tag with no open match, such as a stray "</b>", is ignored,
                // and the root is never closed.
                for (Element2 e = current; e != node; e = e.parent) {
                    if (e.tagName.equals(name)) {
                        current = e.parent;
                        break;
                    }
                }
            } else {
                at.position++;
                String name = readName(source, at);
                // A "<" not followed by a name, as in "a < b", is kept as text; the position is
                // already past it, so the next character is read normally.
                if (name.length() == 0) {
                    text.append('<');
                    continue;
                }
                // Implied closes happen before the element is created, so its constructor attaches
                // it to the right parent.
                current = closeImplied(current, name);
                Element2 element = new Element2(this, current, name);
                boolean selfClosed = readAttributes(source, at, element);
                // Script and style contents are raw text, skipped up to a matching close tag found
                // case-insensitively. Only style text is parsed into rules, and the element stays
                // empty and never becomes current.
                if (name.equals("script") || name.equals("style")) {
                    int end = source.toLowerCase().indexOf("</" + name, at.position);
                    end = end < 0 ? length : end;
                    if (name.equals("style")) {
                        parseSheet(source.substring(at.position, end), rules);
                    }
                    int close = source.indexOf('>', end);
                    at.position = close < 0 ? length : close + 1;
                } else if (!selfClosed && VOID_TAGS.indexOf("," + name + ",") < 0) {
                    current = element;
                }
                // A linked sheet already loaded is parsed now. Otherwise requestValue queues the
                // page, and setValue parses the sheet when it arrives.
                if (name.equals("link") && "stylesheet".equalsIgnoreCase(element.getAttribute("rel"))
                        && element.getAttribute("href") != null) {
                    Object sheet = requestValue(element.getAttribute("href"), 3, this);
                    if (sheet instanceof String) {
                        parseSheet((String) sheet, rules);
                    }
                }
            }
        }
        // Text after the last tag would otherwise be lost.
        if (text.length() > 0) {
            current.appendText(decode(text.toString()));
        }
    }

    /**
     * The element a new name element goes into: an open p ends at a block, li at li, a cell at
     * a cell or row, a row at a row, an option at an option, dt and dd at either.
     */
    private Element2 closeImplied(Element2 current, String name) {
        // For "li" inside ul > li > b the walk meets the open li before the ul and returns the ul,
        // so the new li becomes a sibling. An enclosing ul met first stops the walk, which keeps a
        // list inside an li nested.
        String stops;
        String closes;
        if (name.equals("li")) {
            closes = ",li,";
            stops = ",ul,ol,";
        } else if (name.equals("td") || name.equals("th")) {
            closes = ",td,th,";
            stops = ",tr,table,";
        } else if (name.equals("tr")) {
            closes = ",tr,";
            stops = ",table,";
        } else if (name.equals("option")) {
            closes = ",option,";
            stops = ",select,";
        } else if (name.equals("dt") || name.equals("dd")) {
            closes = ",dt,dd,";
            stops = ",dl,";
        } else if (CLOSES_P.indexOf("," + name + ",") >= 0) {
            // Only a p that is itself current is closed; with p > b open, a div goes inside the b.
            return "p".equals(current.tagName) ? current.parent : current;
        } else {
            return current;
        }
        // The walk never passes the root, so a missing stop element leaves current unchanged.
        for (Element2 e = current; e != node; e = e.parent) {
            if (stops.indexOf("," + e.tagName + ",") >= 0) {
                break;
            }
            if (closes.indexOf("," + e.tagName + ",") >= 0) {
                return e.parent;
            }
        }
        return current;
    }

    /**
     * A name ends at whitespace, ">", "/" or "=" and is lower-cased, so tag and attribute names
     * compare case-insensitively.
     */
    private static String readName(String source, Cursor at) {
        int start = at.position;
        while (at.position < source.length()) {
            char c = source.charAt(at.position);
            if (c <= ' ' || c == '>' || c == '/' || c == '=') {
                break;
            }
            at.position++;
        }
        return source.substring(start, at.position).toLowerCase();
    }

    /**
     * Reads the attributes up to the end of the tag; true if the tag ends with "/>".
     */
    private static boolean readAttributes(String source, Cursor at, Element2 element) {
        int length = source.length();
        while (at.position < length) {
            char c = source.charAt(at.position);
            if (c == '>') {
                at.position++;
                return false;
            }
            // Only "/>" marks self-closing; a lone "/" between attributes is skipped below.
            if (c == '/' && at.position + 1 < length && source.charAt(at.position + 1) == '>') {
                at.position += 2;
                return true;
            }
            if (c <= ' ' || c == '/') {
                at.position++;
                continue;
            }
            String name = readName(source, at);
            // An empty name means the cursor sits on a stop character such as "="; stepping past
            // it keeps the loop from stalling.
            if (name.length() == 0) {
                at.position++;
                continue;
            }
            while (at.position < length && source.charAt(at.position) <= ' ') {
                at.position++;
            }
            // An attribute with no value, such as "checked", gets "" so hasAttribute reports it.
            String value = "";
            if (at.position < length && source.charAt(at.position) == '=') {
                at.position++;
                while (at.position < length && source.charAt(at.position) <= ' ') {
                    at.position++;
                }
                char quote = at.position < length ? source.charAt(at.position) : ' ';
                int start;
                int end;
                // A quoted value runs to the matching quote, or to the end of the source if that
                // quote never comes.
                if (quote == '"' || quote == '\'') {
                    start = at.position + 1;
                    end = source.indexOf(quote, start);
                    end = end < 0 ? length : end;
                    at.position = Math.min(length, end + 1);
                } else {
                    // An unquoted value runs to whitespace or ">" and may contain "/", so href=a/b
                    // is read whole.
                    start = at.position;
                    while (at.position < length && source.charAt(at.position) > ' '
                            && source.charAt(at.position) != '>') {
                        at.position++;
                    }
                    end = at.position;
                }
                // Values are entity-decoded like text, so "&amp;" in an href becomes "&".
                value = decode(source.substring(start, end));
            }
            element.setAttribute(name, value);
        }
        return false;
    }

    /**
     * Pairs of entity name and replacement text, searched in steps of two.
     */
    private static final String[] ENTITIES = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"",
        "apos", "'", "nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "middot", "\u00b7",
        "raquo", "\u00bb", "laquo", "\u00ab", "deg", "\u00b0" };

    /**
     * Replaces character references (&amp;amp;, &amp;#65;, &amp;#x41;) by their characters.
     */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int from = 0;
        while (amp >= 0) {
            out.append(s.substring(from, amp));
            int semi = s.indexOf(';', amp);
            String replacement = null;
            // A reference counts only if a ";" follows within nine characters and the name between
            // is not empty.
            if (semi > amp + 1 && semi - amp < 10) {
                String name = s.substring(amp + 1, semi);
                try {
                    if (name.startsWith("#x") || name.startsWith("#X")) {
                        // Numeric references are cast to char: "&#x41;" and "&#65;" both give "A",
                        // and values above 16 bits are truncated.
                        replacement = String.valueOf((char) Integer.parseInt(name.substring(2), 16));
                    } else if (name.startsWith("#")) {
                        replacement = String.valueOf((char) Integer.parseInt(name.substring(1)));
                    }
                } catch (NumberFormatException e) {
                    // A malformed number falls through to the named lookup, where it finds no
                    // match.
                    replacement = null;
                }
                for (int i = 0; replacement == null && i < ENTITIES.length; i += 2) {
                    if (ENTITIES[i].equals(name)) {
                        replacement = ENTITIES[i + 1];
                    }
                }
            }
            // An unknown reference keeps its "&" literally, and scanning resumes right after it so
            // a later "&" is still decoded.
            if (replacement == null) {
                out.append('&');
                from = amp + 1;
            } else {
                out.append(replacement);
                from = semi + 1;
            }
            amp = s.indexOf('&', from);
        }
        out.append(s.substring(from));
        return out.toString();
    }

    // *** styles ***

    /**
     * Parses the rules of a style sheet into rules; at-rules are skipped.
     */
    static void parseSheet(String css, Vector rules) {
        StringBuffer clean = new StringBuffer();
        for (int i = 0; i < css.length(); i++) {
            // Comments are removed first; setting i to the end plus one lets the loop's own
            // increment step past the closing "/".
            if (css.startsWith("/*", i)) {
                int end = css.indexOf("*/", i + 2);
                i = end < 0 ? css.length() : end + 1;
            } else {
                clean.append(css.charAt(i));
            }
        }
        String s = clean.toString();
        int at = 0;
        while (at < s.length()) {
            int open = s.indexOf('{', at);
            if (open < 0) {
                break;
            }
            String selectors = s.substring(at, open).trim();
            int close = s.indexOf('}', open);
            close = close < 0 ? s.length() : close;
            // An at-rule without a block, such as "@import x;", is skipped to its semicolon; one
            // with a block is skipped over balanced braces, including nested ones.
            if (selectors.startsWith("@")) {
                // an at-rule: skip its block, nested blocks included
                int semi = s.indexOf(';', at);
                if (semi >= 0 && semi < open) {
                    at = semi + 1;
                    continue;
                }
                int depth = 0;
                int i = open;
                for (; i < s.length(); i++) {
                    if (s.charAt(i) == '{') {
                        depth++;
                    } else if (s.charAt(i) == '}' && --depth == 0) {
                        break;
                    }
                }
                at = i + 1;
                continue;
            }
            // Declarations are kept as raw text and parsed each time a rule is applied.
            String declarations = s.substring(open + 1, close);
            int start = 0;
            // Using "<=" lets the selector after the last comma be read too; a blank selector
            // yields no parts and adds no rule.
            while (start <= selectors.length()) {
                int comma = selectors.indexOf(',', start);
                comma = comma < 0 ? selectors.length() : comma;
                // ">" and "+" become spaces, so "ul > li" and "h1 + p" match as descendant
                // selectors.
                String[] parts = Style.split(selectors.substring(start, comma).replace('>', ' ')
                        .replace('+', ' ').toLowerCase());
                if (parts.length > 0) {
                    int specificity = 0;
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        for (int j = 0; j < part.length(); j++) {
                            char c = part.charAt(j);
                            // "#" adds 100, "." or ":" adds 10 and a leading lower-case tag adds
                            // 1: "ul li.x" scores 1 + 1 + 10 = 12.
                            specificity += c == '#' ? 100 : c == '.' || c == ':' ? 10 : 0;
                        }
                        // "*" starts with no lower-case letter and so adds nothing.
                        specificity += Character.isLowerCase(part.charAt(0)) ? 1 : 0;
                    }
                    rules.addElement(new Object[] { parts, declarations, new Integer(specificity) });
                }
                start = comma + 1;
            }
            at = close + 1;
        }
    }

    /**
     * Whether a simple selector (tag, #id, .class, :link or :visited) matches e.
     */
    private static boolean matches(String selector, Element2 e) {
        int i = 0;
        int length = selector.length();
        while (i < length) {
            int end = i + 1;
            // A compound like "a.x#y" is split at "#", "." and ":" into "a", ".x" and "#y", and
            // every piece must match.
            while (end < length && "#.:".indexOf(selector.charAt(end)) < 0) {
                end++;
            }
            String part = selector.substring(i, end);
            char kind = part.charAt(0);
            if (kind == '#') {
                if (!part.substring(1).equals(e.getAttribute("id"))) {
                    return false;
                }
            } else if (kind == '.') {
                String classes = e.getAttribute("class");
                // The class list is padded with spaces so ".x" matches the whole word "x" and not
                // "xy".
                if (classes == null || (" " + classes + " ").indexOf(" " + part.substring(1) + " ") < 0) {
                    return false;
                }
            } else if (kind == ':') {
                // Only :link and :visited are accepted, and both match any link; every other
                // pseudo-class fails to match.
                if (!(part.equals(":link") || part.equals(":visited")) || !e.isLink()) {
                    return false;
                }
            } else if (!part.equals("*") && !part.equals(e.tagName)) {
                return false;
            }
            i = end;
        }
        return true;
    }

    /**
     * Whether the selector parts match e, the last part e itself, the others its ancestors.
     */
    private static boolean matches(String[] parts, Element2 e) {
        // The last part must match e itself; each earlier part is matched against the nearest
        // ancestor that fits, moving upward.
        if (!matches(parts[parts.length - 1], e)) {
            return false;
        }
        Element2 ancestor = e.parent;
        for (int i = parts.length - 2; i >= 0; i--) {
            while (ancestor != null && !matches(parts[i], ancestor)) {
                ancestor = ancestor.parent;
            }
            if (ancestor == null) {
                return false;
            }
            ancestor = ancestor.parent;
        }
        return true;
    }

    /**
     * Applies the rules matching e, lowest specificity first, rules of one specificity in order.
     */
    private void applyRules(Vector from, Element2 e, Style style) {
        Vector matched = new Vector();
        for (int i = 0; i < from.size(); i++) {
            Object[] rule = (Object[]) from.elementAt(i);
            if (matches((String[]) rule[0], e)) {
                int specificity = ((Integer) rule[2]).intValue();
                int at = matched.size();
                // Each rule is inserted after every matched rule of equal or lower specificity, so
                // equal rules keep sheet order and later ones override earlier ones.
                while (at > 0 && ((Integer) ((Object[]) matched.elementAt(at - 1))[2]).intValue() > specificity) {
                    at--;
                }
                matched.insertElementAt(rule, at);
            }
        }
        for (int i = 0; i < matched.size(); i++) {
            // Declarations applied later overwrite earlier ones, so the highest specificity wins.
            applyDeclarations((String) ((Object[]) matched.elementAt(i))[1], style);
        }
    }

    /**
     * Applies "name: value; ..." to style, fetching a background image it names.
     */
    private void applyDeclarations(String declarations, Style style) {
        int start = 0;
        while (start < declarations.length()) {
            int semi = declarations.indexOf(';', start);
            semi = semi < 0 ? declarations.length() : semi;
            String declaration = declarations.substring(start, semi);
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                String value = declaration.substring(colon + 1);
                // "!important" is cut off and gives no extra weight.
                int important = value.indexOf('!');
                // style.set returns a URL when the declaration names an image to fetch.
                String url = style.set(declaration.substring(0, colon).trim().toLowerCase(),
                        important < 0 ? value : value.substring(0, important));
                if (url != null) {
                    Object image = requestValue(url, 2, style);
                    // An image that is not loaded yet leaves images null; setValue fills it in
                    // once the image arrives.
                    style.images = image instanceof Image2 ? new Image2[] { (Image2) image } : null;
                }
            }
            start = semi + 1;
        }
    }

    /**
     * Computes the style of e and its descendants: the default sheet, the presentational
     * attributes, the page's sheets, then the style attribute.
     */
    private void computeStyle(Element2 e, Style parentStyle) {
        Style style = new Style(parentStyle);
        // Order sets precedence: default sheet, then presentational attributes, then author rules,
        // then the style attribute, each able to override the ones before.
        applyRules(defaultRules, e, style);
        String align = e.getAttribute("align");
        if (align != null) {
            // align on img or table becomes a float unless it is "center"; on other elements it
            // sets text-align.
            boolean floats = e.tagName.equals("img") || e.tagName.equals("table");
            style.set(floats && !align.equalsIgnoreCase("center") ? "float" : "text-align", align);
        }
        String[][] attributes = { { "bgcolor", "background-color" }, { "width", "width" },
            { "height", "height" }, { "valign", "vertical-align" }, { "color", "color" } };
        for (int i = 0; i < attributes.length; i++) {
            String value = e.getAttribute(attributes[i][0]);
            if (value != null) {
                style.set(attributes[i][1], value);
            }
        }
        applyRules(rules, e, style);
        String inline = e.getAttribute("style");
        if (inline != null) {
            applyDeclarations(inline, style);
        }
        // These tags are marked replaced whatever their declarations say.
        style.replaced = ",img,input,select,textarea,".indexOf("," + e.tagName + ",") >= 0;
        e.style = style;
        // Text children have no style of their own; only element children recurse.
        for (int i = 0; i < e.childCount(); i++) {
            if (e.childType(i) == 1) {
                computeStyle(e.getChild(i), style);
            }
        }
    }

    /**
     * Computes all styles again and rebuilds and lays out the boxes.
     */
    private void restyle() {
        // The default rules are parsed on first use and reused for every later restyle.
        if (defaultRules == null) {
            defaultRules = new Vector();
            parseSheet(DEFAULT_SHEET, defaultRules);
        }
        for (int i = 0; i < node.childCount(); i++) {
            if (node.childType(i) == 1) {
                computeStyle(node.getChild(i), node.style);
            }
        }
        // Boxes, anchor ids and access keys are cleared so no entry from the old boxes survives
        // before collectChildren builds new ones.
        removeAllChildren();
        contents.removeAllElements();
        elementsById.clear();
        accessKeys.clear();
        collectChildren(node, new boolean[] { false, false });
        // Focus is cleared on every restyle, including one caused by a style sheet arriving.
        focused = null;
        // Clearing layoutDone makes the relayout below do a full layout.
        layoutDone = false;
        relayout();
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class HtmlLayoutTest {

    /** Device fonts outside the emulator: every character 6 pixels wide, lines 10 high. */
    @BeforeClass
    public static void setUpFonts() {
        // The FontManager proxy answers only the five measuring calls the layout uses, and every
        // other call gets null.
        final Object fonts = Proxy.newProxyInstance(HtmlLayoutTest.class.getClassLoader(),
                new Class[] { FontManager.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getHeight")) return 10;
                        if (name.equals("getBaselinePosition")) return 8;
                        if (name.equals("charWidth")) return 6;
                        // For charsWidth, args[3] is the count of characters measured, so three
                        // characters measure 18 pixels.
                        if (name.equals("charsWidth")) return 6 * (Integer) args[3];
                        if (name.equals("stringWidth")) return 6 * ((String) args[1]).length();
                        return null;
                    }
                });
        // Only getFontManager answers on this device, and every other Device call gets null, so
        // the code under test must need nothing else from it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(HtmlLayoutTest.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    @Test
    public void resolvesLengthsAndFlags() {
        Style parent = new Style(null);
        parent.set("color", "#ff0000");
        parent.set("display", "block");
        Style style = new Style(parent);
        style.set("width", "50%");
        style.set("margin", "4px auto");
        style.set("padding-left", "1em");
        // The width of 50% is resolved against the 200 passed in, giving 100.
        assertEquals(100, style.resolveLength(52, 200));
        assertTrue(style.isLength(52, true));
        assertFalse(style.isLength(52, false));
        assertEquals(4, style.getFixed(38));
        assertEquals(1001, style.getEnum(41));
        assertEquals(0, style.resolveLength(41, 200));
        assertEquals(10, style.getFixed(46));
        // The colour is not set on the child, so the value checked is the one set on the parent.
        assertEquals(0xffff0000, style.getColor(4));
        assertTrue(parent.hasOwnBox(true));
        assertFalse(style.hasOwnBox(true));
    }

    /**
     * Keeps only the URL of the latest load and ignores the method, type and data passed with it.
     */
    static final class Loads implements PageListener {
        String url;
        public void loadUrl(HtmlPage page, int method, String url, int type, byte[] data) {
            this.url = url;
        }
    }

    private static HtmlPage parse(String html, Loads loads) throws Exception {
        HtmlPage page = new HtmlPage(60, loads, "http://host/dir/page.html", null, false);
        page.parse(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8");
        return page;
    }

    @Test
    public void laysOutBlocksTextAndFollowsLinks() throws Exception {
        Loads loads = new Loads();
        HtmlPage page = parse("<body><p>aaa bbb ccc</p>x <a href=\"next.html\">go</a>", loads);
        BlockBox body = (BlockBox) page.getChild(0);
        BlockBox paragraph = (BlockBox) body.getChild(0);
        WrappedTextNode words = (WrappedTextNode) paragraph.getChild(0);
        WrappedTextNode plain = (WrappedTextNode) body.getChild(1);
        WrappedTextNode link = (WrappedTextNode) body.getChild(2);
        // 56 pixels of content take "aaa bbb " but not "ccc": two lines
        assertEquals(2, words.getRunCount());
        assertEquals(20, words.getHeight());
        // the inline text starts below the paragraph (its margins inside), the link after the text
        assertEquals(paragraph.posY + paragraph.getHeight(), plain.posY);
        assertEquals(plain.posY, link.posY);
        // The link starts after the two characters "x " of plain text, which at 6 pixels each is
        // 12 pixels.
        assertEquals(plain.posX + 12, link.posX);
        assertFalse(plain.takesFocus());
        assertTrue(link.takesFocus());

        // Selection is set from the inner box outward, so the key the page receives reaches the
        // link through the body.
        body.select(link);
        page.select(body);
        // Activating the link returns -2 and passes the resolved URL to the listener.
        assertEquals(-2, page.handleKey(new TextRange(0, 0, 7, false)));
        assertEquals("http://host/dir/next.html", loads.url);
    }

    @Test
    public void submitsAFormField() throws Exception {
        Loads loads = new Loads();
        HtmlPage page = parse("<form action=\"/find\"><input name=\"q\" value=\"v w\">"
                + "<input type=\"submit\"></form>", loads);
        BlockBox form = (BlockBox) page.getChild(0);
        FormInput field = (FormInput) form.getChild(0);
        FormInput submit = (FormInput) form.getChild(1);
        // the 100-pixel field is cut to the line, the 42-pixel button goes to the next line
        assertEquals(60, field.getWidth());
        assertEquals(field.posY + 16, submit.posY);
        assertEquals(-2, submit.handleKey(new TextRange(0, 0, 7, false)));
        // The field's value is URL-encoded in the query, so the space in "v w" does not go into
        // the URL raw.
        assertEquals("http://host/find?q=" + SearchResult.urlEncode("v w"), loads.url);
    }

    @Test
    public void selectStartsOnItsFirstOptionAndControlsOutsideAFormAnswer() throws Exception {
        Loads loads = new Loads();
        HtmlPage page = parse("<form action=\"/f\"><select name=\"s\">\n<option>a</option>\n<option>b</option>"
                + "</select><input type=\"submit\"></form><input type=\"radio\" name=\"r\"><input type=\"submit\">",
                loads);
        BlockBox form = (BlockBox) page.getChild(0);
        // no option marked selected: the box stands on the first, the next key takes the second
        assertEquals(-2, form.getChild(1).handleKey(new TextRange(0, 0, 7, false)));
        assertEquals("http://host/f?s=a", loads.url);
        // A different key event on the select box moves it to its second option, and it also
        // returns -2.
        assertEquals(-2, form.getChild(0).handleKey(new TextRange(0, 0, 4, false)));
        form.getChild(1).handleKey(new TextRange(0, 0, 7, false));
        assertEquals("http://host/f?s=b", loads.url);
        // a radio button outside any form is checked, a submit button there sends nothing
        FormInput radio = (FormInput) page.getChild(1);
        assertEquals(-2, radio.handleKey(new TextRange(0, 0, 7, false)));
        assertTrue(radio.node.hasAttribute("checked"));
        // The URL is cleared first so that a URL left from the earlier submit cannot make the next
        // check pass.
        loads.url = null;
        page.getChild(2).handleKey(new TextRange(0, 0, 7, false));
        assertNull(loads.url);
    }

    @Test
    public void tablesAndBoxesPlacedByTheirBottomStayInsideTheirBlock() throws Exception {
        HtmlPage page = parse("<table><tr><td style=\"width:50%\">a</td><td>b b b b b</td></tr></table>"
                + "<div style=\"height:50px\"><div style=\"position:absolute;bottom:5px\">x</div></div>", new Loads());
        // the half-width column and the wrapping one share the page's 60 pixels
        BlockBox table = (BlockBox) page.getChild(0);
        Item lastCell = table.getChild(table.getChildCount() - 1);
        assertTrue(lastCell.posX + lastCell.getWidth() <= 60);
        BlockBox block = (BlockBox) page.getChild(1);
        Item placed = block.getChild(0);
        // The box is placed 5 pixels above the block's bottom edge, so a 10-high line in a 50-high
        // block would start at 35.
        assertEquals(block.getHeight() - 5 - placed.getHeight(), placed.posY);
    }
}

/*
 * Tests text wrapping, break rules, an empty grid and panel, and painting. Most tests use MONO,
 * whose widths are fixed, so each wrap can be traced by counting characters. The painting test
 * sets up the headless device through TestHost before it creates an Image, then checks pixel
 * colours and the font of the italic style.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextLayoutTest {

    /** A monospaced font: every character 6 pixels wide, lines 10 high. */
    static final TextRenderer MONO = new TextRenderer() {
        // At 6 pixels a character, a line of 48 pixels holds 8 characters and one of 24 holds 4.
        public int measureWidth(String s) { return 6 * s.length(); }
        public int getLineHeight() { return 10; }
        public int getTextColor() { return 0; }
        public int getBaseline() { return 8; }
        public void setTextColor(int argb) { }
        public int substringWidth(String s, int offset, int len) { return 6 * len; }
        public int charWidth(char c) { return 6; }
        public void drawSubstring(CanvasPainter g, String s, int offset, int len, int x, int y) { }
        public void drawText(CanvasPainter g, String s, int x, int y) { }
    };

    @Test
    public void wrapsAtWordBreaksAndDropsTheBlanks() {
        // "one two" is 7 characters, or 42 pixels, within 48. Adding " three" would make 13, or
        // 78, so the line breaks there and the blank at the break is dropped.
        assertArrayEquals(new String[] { "one two", "three" },
                TextLayout.wrapText(MONO, "one two three", 48, 0, null, false));
    }

    @Test
    public void splitsAWordWiderThanTheLine() {
        // With no break point, the 10 characters are cut every 4 (24 pixels): 4, 4, then 2.
        assertArrayEquals(new String[] { "abcd", "efgh", "ij" },
                TextLayout.wrapText(MONO, "abcdefghij", 24, 0, null, false));
    }

    @Test
    public void keepsLineFeedsWhenAsked() {
        // The last argument true makes the line feed end a line, though "ab\ncd" would fit in 100
        // pixels.
        assertArrayEquals(new String[] { "ab", "cd" },
                TextLayout.wrapText(MONO, "ab\ncd", 100, 0, null, true));
    }

    @Test
    public void breaksAfterBlanksAndLineFeedsAndBetweenIdeographs() {
        // isBreak takes the character before and the one after a possible break.
        assertTrue(Alignment.isBreak(' ', 'a'));
        assertTrue(Alignment.isBreak('\n', 'a'));
        assertTrue(Alignment.isBreak('\u65e5', '\u672c'));
        assertFalse(Alignment.isBreak('a', 'b'));
        assertFalse(Alignment.isBreak('a', ' '));
        // A no-break space allows no break after it, unlike a plain blank.
        assertFalse(Alignment.isBreak('\u00a0', 'a'));
    }

    @Test
    public void splitsWithoutReferenceGlyphs() {
        // splitText gives the same lines as wrapText here.
        assertArrayEquals(new String[] { "one two", "three" },
                TextLayout.splitText(MONO, "one two three", 48, 0, null));
    }

    @Test
    public void anEmptyGridHasNoTargetAndAnEmptyPanelNoHeight() {
        // -1 marks that there is no target index.
        assertEquals(-1, GridLayout.create(2).nextIndex(2, 0));
        assertEquals(0, new GridLayoutPanel(0, 0, 100, new TextRenderer[] { MONO }, new String[0]).height);
    }

    @Test
    public void paintsInThePaintersColourAndItalicFonts() throws Exception {
        // Image.createImage needs the emulator device, so it must be set up first.
        TestHost.setUpDevice();
        Image image = Image.createImage(40, 20);
        CanvasPainter painter = new CanvasPainter(image.getGraphics());
        painter.setColor(0xff000000);
        // A black background means any white pixel found later can only come from the text.
        painter.fillRectangle(0, 0, 40, 20);
        // gradients of no width or height inside the clip draw nothing
        BlockBox.paintHorizontalGradient(painter, 0xffffff, 0xff0000, 10, 0, 0, 20);
        BlockBox.paintVerticalGradient(painter, 0xffffff, 0xff0000, 0, 10, 40, 0);
        // the painter's own text renderer draws in the colour set, here white on black
        painter.setColor(0xffffff);
        painter.drawTextAt("WW", 0, 0);
        int[] pixels = new int[40 * 20];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        boolean white = false;
        // The alpha byte is masked off, so only the RGB part has to be white.
        for (int i = 0; i < pixels.length; i++) {
            white |= (pixels[i] & 0xffffff) == 0xffffff;
        }
        assertTrue(white);
        // the italic style is italic: not bold, not underlined
        Object renderer = ProgramHost.field(StyleFactory.createItalicStyle(), "inner");
        Font font = (Font) ProgramHost.field(renderer, "font");
        assertTrue(font.isItalic() && !font.isBold() && !font.isUnderlined());
    }
}

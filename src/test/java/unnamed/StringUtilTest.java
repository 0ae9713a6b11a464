/*
 * Checks that StringUtil.format fills numbered {n} placeholders and that parseFixedPoint scales a
 * decimal string by ten to the given power.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void formatFillsNumberedPlaceholders() {
        assertEquals("Call 555-1234", StringUtil.format("Call {0}", "555-1234"));
        // Placeholders go by index, not by order: {1} takes "2" and {0} takes "9".
        assertEquals("2 of 9", StringUtil.format("{1} of {0}", "9", "2"));
        // {3} has no argument, so it stays as written.
        assertEquals("1-10 of 42 {3}",
                StringUtil.format("{0}-{1} of {2} {3}", new String[] { "1", "10", "42" }));
    }

    @Test
    public void parseFixedPointScalesDegreesToMicrodegrees() {
        assertEquals(37422000, StringUtil.parseFixedPoint("37.422", 6));
        // Digits past the sixth are dropped, not rounded: .0841239 gives 084123.
        assertEquals(-122084123, StringUtil.parseFixedPoint("-122.0841239", 6));
        assertEquals(12000000, StringUtil.parseFixedPoint("12", 6));
    }

    @Test(expected = NumberFormatException.class)
    public void parseFixedPointRejectsText() {
        StringUtil.parseFixedPoint("12a", 6);
    }
}

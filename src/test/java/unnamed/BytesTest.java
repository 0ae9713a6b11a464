/*
 * Tests Bytes, a point held as latitude and longitude in integer millionths of a degree. The tests
 * cover projecting it to pixels at an Element level, rebuilding it from pixels, moving it by
 * pixels, and formatting and parsing its text form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BytesTest {

    @Test
    public void projectsIntoElementPixelSpace() {
        Element level1 = Element.forLevel(1);
        // The world is 256 pixels wide at level 1: (0, 0) is its centre, longitude -180 its left edge.
        Bytes origin = new Bytes(0, 0);
        assertEquals(128, origin.toPixelX(level1));
        assertEquals(128, origin.toPixelY(level1));
        // -180000000 millionths is longitude -180, so its pixel x is 0.
        assertEquals(0, new Bytes(0, -180000000).toPixelX(level1));
        // Mercator: latitude 60 sits at 0.5 - ln(tan(75 deg)) / (2 pi) of the height.
        assertEquals(74, new Bytes(60000000, 0).toPixelY(level1));
    }

    @Test
    public void pixelAndPointRoundTrip() {
        Bytes point = new Bytes(37422000, -122084000);
        Element top = Element.forLevel(22);
        Bytes back = Bytes.create(point.toPixelX(top), point.toPixelY(top), 22);
        // At level 22, turning pixels back into a point is off by at most one millionth of a
        // degree on each axis.
        assertTrue(Math.abs(back.latitude - point.latitude) <= 1);
        assertTrue(Math.abs(back.longitude - point.longitude) <= 1);
        Element level10 = Element.forLevel(10);
        Bytes pixel = Bytes.create(21086, 50824, 10);
        assertEquals(21086, pixel.toPixelX(level10));
        assertEquals(50824, pixel.toPixelY(level10));
        // The offset is in pixels at the given level: 21086 + 3 = 21089 and 50824 - 5 = 50819.
        Bytes moved = pixel.offset(3, -5, level10);
        assertEquals(21089, moved.toPixelX(level10));
        assertEquals(50819, moved.toPixelY(level10));
    }

    @Test
    public void textFormRoundTrip() {
        Bytes point = new Bytes(-33856784, 151215297);
        assertEquals("-33.856784,151.215297", point.toString());
        assertEquals(point, Bytes.parse(point.toString()));
        // Six decimals are printed and the sign is kept even with a zero whole part: -500 gives
        // -0.000500.
        assertEquals("-0.000500,0.000007", new Bytes(-500, 7).toString());
        assertEquals(new Bytes(-500, 7), Bytes.fromString("-0.000500,0.000007"));
        // Empty text gives null instead of a point.
        assertNull(Bytes.fromString(""));
    }
}

/*
 * Checks that a schema-driven message buffer writes and reads back ints, longs, booleans, strings,
 * bytes, repeated fields and nested messages unchanged, and how reads of absent or mistyped fields
 * fail. Values are set by field number, serialized with toByteArray and parsed into a fresh buffer
 * of the same schema through readFrom or parse.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MessageBufferTest {

    @Test
    public void roundTripKeepsNestedAndRepeatedFields() throws Exception {
        MessageBuffer result = new MessageBuffer(MessageSchema.SEARCH_RESULT);
        // A negative int must survive the round trip.
        result.setInt(1, -3);
        // A non-ASCII character checks that the string encoding round-trips more than single
        // bytes.
        result.setString(2, "Caf\u00e9");
        // addString appends to a repeated field, so getStringAt(4, 1) reads the second value
        // added.
        result.addString(4, "first");
        result.addString(4, "second");
        // This value needs more than 32 bits, so a long encoding that truncated it would fail the
        // check.
        result.setLong(119, 1234567890123L);
        result.setBoolean(123, true);
        // a null value clears its field
        result.setString(126, null);
        MessageBuffer details = result.getOrCreateMessage(90);
        details.addString(91, "Food");
        details.addString(91, "Coffee");
        details.getOrCreateMessage(94).setInt(9, 7);
        // This nested buffer is filled first and then stored under field 3 with setMessage.
        MessageBuffer geometry = result.newMessage(3);
        geometry.setInt(1, 3);
        geometry.getOrCreateMessage(7).setBytes(10, new byte[] {1, -2, 3});
        geometry.getMessage(7).addBytes(12, new byte[] {4});
        result.setMessage(3, geometry);

        byte[] data = result.toByteArray();
        // The size reported in advance must equal the bytes actually written.
        assertEquals(data.length, result.getSerializedSize());

        MessageBuffer read = new MessageBuffer(MessageSchema.SEARCH_RESULT);
        read.readFrom(new ByteArrayInputStream(data), data.length);
        assertEquals(-3, read.getInt(1));
        assertEquals("Caf\u00e9", read.getString(2));
        assertEquals(2, read.getCount(4));
        assertEquals("second", read.getStringAt(4, 1));
        assertEquals(1234567890123L, read.getLong(119));
        assertTrue(read.getBoolean(123));
        // The null set on field 126 leaves no field after the round trip.
        assertFalse(read.hasField(126));
        assertEquals("Coffee", read.getMessage(90).getStringAt(91, 1));
        assertEquals(7, read.getMessage(90).getMessage(94).getInt(9));
        assertArrayEquals(new byte[] {1, -2, 3}, read.getMessage(3).getMessage(7).getBytes(10));
        assertArrayEquals(new byte[] {4}, read.getMessage(3).getMessage(7).getBytesAt(12, 0));
        // Writing the parsed buffer again must give identical bytes, so field order and encoding
        // are deterministic.
        assertArrayEquals(data, read.toByteArray());
    }

    /** An absent field with no default, or a field read as another type, throws. */
    @Test
    public void readingWhatIsNotThereThrows() throws Exception {
        MessageBuffer time = new MessageBuffer(MessageSchema.TIMESTAMP);
        time.setLong(1, 0);
        // On the timestamp schema an unset int reads as 0 and an unset nested message as null.
        assertEquals(0, time.getInt(2));
        assertNull(time.getMessage(5));
        try {
            // In the search-result schema field 1 has no default, so reading it unset throws
            // IllegalArgumentException.
            new MessageBuffer(MessageSchema.SEARCH_RESULT).getInt(1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        MessageBuffer written = new MessageBuffer(MessageSchema.SEARCH_RESULT);
        written.setString(2, "text");
        MessageBuffer read = new MessageBuffer(MessageSchema.SEARCH_RESULT);
        read.parse(written.toByteArray());
        try {
            // Field 2 holds a string after parsing, so reading it as an int throws
            // ClassCastException.
            read.getInt(2);
            fail();
        } catch (ClassCastException expected) {
        }
    }
}

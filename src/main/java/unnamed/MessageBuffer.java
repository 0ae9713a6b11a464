package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A message of numbered fields typed by a schema (ProtoRegistry). Each field holds a list of
 * values, one for a plain field and several for a repeated one: Long for int, long and bool
 * fields, String, byte[] and MessageBuffer.
 * <p>
 * Encoding: for each value a varint key (field number << 3 | wire type), then wire type 0 a
 * varint (negative numbers as their 64-bit two's complement), or wire type 2 a varint length and
 * that many bytes (UTF-8 strings, bytes, child messages). Fields go out in ascending number.
 * A length-delimited field the schema does not type is kept as bytes until read as a string or
 * a message.
 * <p>
 * Reading an absent field gives the schema's default; without one, an int, long or bool field
 * throws IllegalArgumentException and a string, bytes or message field gives null. Reading a
 * field as another type than it holds throws ClassCastException.
 */
public class MessageBuffer {
    private static final int VARINT = 0;
    private static final int DELIMITED = 2;

    private final ProtoRegistry schema;
    /** values[tag] is the Vector of values of field tag, or null. */
    private Vector[] values = new Vector[16];

    public MessageBuffer(ProtoRegistry schema) {
        this.schema = schema;
    }

    /**
     * Without create, a tag past the array or never set gives null. With create, the array grows
     * to the larger of tag + 1 and double its size: from 16, tag 40 gives 41 slots and tag 20
     * gives 32.
     */
    private Vector list(int tag, boolean create) {
        if (tag >= values.length) {
            if (!create) {
                return null;
            }
            Vector[] grown = new Vector[Math.max(tag + 1, values.length * 2)];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        if (values[tag] == null && create) {
            values[tag] = new Vector();
        }
        return values[tag];
    }

    private int type(int tag) {
        return schema == null ? 0 : schema.getType(tag);
    }

    /** The last value of field tag, or the schema's default (null if none) when absent. */
    private Object value(int tag) {
        Vector v = list(tag, false);
        if (v == null || v.isEmpty()) {
            return schema == null ? null : schema.getDefault(tag);
        }
        // A plain field parsed several times reads as its last value.
        return v.lastElement();
    }

    /** The number in field tag; absent with no default throws IllegalArgumentException. */
    private long number(int tag) {
        Object v = value(tag);
        if (v == null) {
            throw new IllegalArgumentException("field " + tag);
        }
        // Numbers are always stored as Long; a value of another type throws ClassCastException.
        return ((Long) v).longValue();
    }

    private Object valueAt(int tag, int index) {
        Vector v = list(tag, false);
        if (v == null) {
            // An absent field throws like an index past the end.
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return v.elementAt(index);
    }

    /** Sets field tag to value; null clears it (a place chosen on the map has no name). */
    private void replace(int tag, Object value) {
        Vector v = list(tag, true);
        // All earlier values go: setting a repeated field leaves one value, and null leaves none.
        v.removeAllElements();
        if (value != null) {
            v.addElement(value);
        }
    }

    private void append(int tag, Object value) {
        list(tag, true).addElement(value);
    }

    public boolean hasField(int tag) {
        return getCount(tag) > 0;
    }

    /** The number of values of field tag. */
    public int getCount(int tag) {
        Vector v = list(tag, false);
        return v == null ? 0 : v.size();
    }

    public int getInt(int tag) {
        // Narrowing keeps the low 32 bits, so a negative int (a 10-byte varint) reads back
        // unchanged.
        return (int) number(tag);
    }

    public long getLong(int tag) {
        return number(tag);
    }

    public boolean getBoolean(int tag) {
        return number(tag) != 0;
    }

    public String getString(int tag) {
        return toText(tag, value(tag));
    }

    public byte[] getBytes(int tag) {
        return (byte[]) value(tag);
    }

    public MessageBuffer getMessage(int tag) {
        if (getCount(tag) == 0) {
            // Absent: the schema's default, or null.
            return (MessageBuffer) value(tag);
        }
        return getMessageAt(tag, getCount(tag) - 1);
    }

    public int getIntAt(int tag, int index) {
        return (int) ((Long) valueAt(tag, index)).longValue();
    }

    public String getStringAt(int tag, int index) {
        return toText(tag, valueAt(tag, index));
    }

    public byte[] getBytesAt(int tag, int index) {
        return (byte[]) valueAt(tag, index);
    }

    public MessageBuffer getMessageAt(int tag, int index) {
        Object v = valueAt(tag, index);
        // Bytes kept from parsing become a child message on first read. A field typed BYTES is
        // never parsed.
        if (v instanceof byte[] && type(tag) != ProtoRegistry.BYTES) {
            MessageBuffer child = new MessageBuffer(schema == null ? null : schema.getChild(tag));
            try {
                child.parse((byte[]) v);
            } catch (IOException e) {
                // Bytes that do not parse as a message count as a read of the wrong type.
                throw new ClassCastException("field " + tag);
            }
            // The child replaces the bytes, so later reads and writeTo use it, with any changes
            // made to it.
            list(tag, false).setElementAt(child, index);
            return child;
        }
        return (MessageBuffer) v;
    }

    private String toText(int tag, Object v) {
        // Untyped bytes are decoded as UTF-8 on every read and are not replaced.
        if (v instanceof byte[] && type(tag) != ProtoRegistry.BYTES) {
            return utf8((byte[]) v);
        }
        return (String) v;
    }

    public void setInt(int tag, int value) {
        replace(tag, new Long(value));
    }

    public void setLong(int tag, long value) {
        replace(tag, new Long(value));
    }

    public void setBoolean(int tag, boolean value) {
        replace(tag, new Long(value ? 1 : 0));
    }

    public void setString(int tag, String value) {
        replace(tag, value);
    }

    public void setBytes(int tag, byte[] value) {
        replace(tag, value);
    }

    public void setMessage(int tag, MessageBuffer value) {
        replace(tag, value);
    }

    public void addInt(int tag, int value) {
        append(tag, new Long(value));
    }

    public void addLong(int tag, long value) {
        append(tag, new Long(value));
    }

    public void addBoolean(int tag, boolean value) {
        append(tag, new Long(value ? 1 : 0));
    }

    public void addString(int tag, String value) {
        append(tag, value);
    }

    public void addBytes(int tag, byte[] value) {
        append(tag, value);
    }

    public void addMessage(int tag, MessageBuffer value) {
        append(tag, value);
    }

    public void removeAt(int tag, int index) {
        list(tag, false).removeElementAt(index);
    }

    /** A new message of field tag's schema; it is not attached (see setMessage, addMessage). */
    public MessageBuffer newMessage(int tag) {
        return new MessageBuffer(schema == null ? null : schema.getChild(tag));
    }

    /** The child message of field tag, created and attached when absent. */
    public MessageBuffer getOrCreateMessage(int tag) {
        // The count decides, not the value, so a schema default does not stop a new empty message
        // being attached.
        if (getCount(tag) == 0) {
            setMessage(tag, newMessage(tag));
        }
        return getMessage(tag);
    }

    /** The number of bytes writeTo writes. */
    public int getSerializedSize() {
        // Must match writeTo byte for byte, since toByteArray sizes its buffer from it. Example:
        // field 1 holding 300 takes 3 bytes (key 0x08, value 0xAC 0x02).
        int size = 0;
        for (int tag = 0; tag < values.length; tag++) {
            for (int i = 0; i < getCount(tag); i++) {
                Object v = values[tag].elementAt(i);
                if (v instanceof Long) {
                    // The wire type is left out of the key here. It fills only the low 3 bits, so
                    // it never changes the key's length.
                    size += varintSize(tag << 3) + varintSize(((Long) v).longValue());
                } else {
                    int len = length(v);
                    size += varintSize(tag << 3) + varintSize(len) + len;
                }
            }
        }
        return size;
    }

    private static int length(Object v) {
        if (v instanceof MessageBuffer) {
            return ((MessageBuffer) v).getSerializedSize();
        }
        // Strings are measured in UTF-8 bytes, not chars: "é" is 2.
        return (v instanceof String ? bytes((String) v) : (byte[]) v).length;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Tags go in ascending order; values of one field keep their order.
        for (int tag = 0; tag < values.length; tag++) {
            for (int i = 0; i < getCount(tag); i++) {
                Object v = values[tag].elementAt(i);
                if (v instanceof Long) {
                    writeVarint(out, tag << 3 | VARINT);
                    writeVarint(out, ((Long) v).longValue());
                } else {
                    writeVarint(out, tag << 3 | DELIMITED);
                    // The length comes first, so a child message is sized before it is written.
                    writeVarint(out, length(v));
                    if (v instanceof MessageBuffer) {
                        ((MessageBuffer) v).writeTo(out);
                    } else {
                        out.write(v instanceof String ? bytes((String) v) : (byte[]) v);
                    }
                }
            }
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(getSerializedSize());
        writeTo(out);
        return out.toByteArray();
    }

    public void parse(byte[] data) throws IOException {
        parse(new ByteArrayInputStream(data));
    }

    /** Reads exactly length bytes from in and parses them. */
    public void readFrom(InputStream in, int length) throws IOException {
        parse(readFully(in, length));
    }

    /** Adds the fields read from in up to its end. */
    public void parse(InputStream in) throws IOException {
        // Fields are added to the ones already held, so parsing into a used message appends to
        // them.
        while (true) {
            int first = in.read();
            if (first == -1) {
                return;
            }
            long key = readVarint(in, first);
            // Example: key 0x12 is field 2 with wire type 2.
            int tag = (int) (key >>> 3);
            int wire = (int) key & 7;
            if (wire == VARINT) {
                // in.read() gives -1 at end of stream, which readVarint rejects as a bad varint.
                append(tag, new Long(readVarint(in, in.read())));
            } else if (wire == DELIMITED) {
                byte[] data = readFully(in, (int) readVarint(in, in.read()));
                int type = type(tag);
                // Only STRING and MESSAGE fields are converted here. Others stay bytes until
                // getString or getMessage reads them.
                if (type == ProtoRegistry.STRING) {
                    append(tag, utf8(data));
                } else if (type == ProtoRegistry.MESSAGE) {
                    MessageBuffer child = newMessage(tag);
                    child.parse(data);
                    append(tag, child);
                } else {
                    append(tag, data);
                }
            } else {
                // Only wire types 0 and 2 are read. Any other fails the parse, keeping the fields
                // already added.
                throw new IOException("wire type " + wire);
            }
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int n = in.read(data, done, length - done);
            // A stream that ends early throws rather than giving a short array.
            if (n < 0) {
                throw new IOException("truncated message");
            }
            done += n;
        }
        return data;
    }

    private static long readVarint(InputStream in, int b) throws IOException {
        long result = 0;
        for (int shift = 0; ; shift += 7) {
            // b < 0 is end of stream inside a varint. A shift past 63 means more than 10 bytes.
            if (b < 0 || shift > 63) {
                throw new IOException("bad varint");
            }
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            b = in.read();
        }
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        // The shift is unsigned, so a negative value takes 10 bytes. Example: 300 goes out as 0xAC
        // 0x02.
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static int varintSize(long value) {
        int size = 1;
        // Must loop like writeVarint: 127 takes 1 byte, 128 takes 2.
        while ((value & ~0x7fL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    private static byte[] bytes(String s) {
        try {
            // Every Java platform must support UTF-8, so this catch is not expected to run.
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String utf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
}

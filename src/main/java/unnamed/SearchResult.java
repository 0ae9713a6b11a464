/*
 * Wraps a search or route result around a MessageBuffer that holds its text, labels, phone,
 * address, geometry, and nested detail and rating messages. Typed getters fall back to "", 0 or -1
 * when a field or nested message is absent. One private constructor decodes an existing proto and
 * derives geometry, the thumbnail and the display resultType from it. The public constructors
 * build a proto from loose values and map resultType back into proto field 1; readVersioned and
 * readFromStream rebuild results from stream layouts, and writeTo writes a length-prefixed proto.
 * Static helpers used alongside cover strict and lenient UTF-8, URL encoding, decoding and
 * resolution, stream reading and closing, and phone digit extraction.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;

public final class SearchResult extends ActionTarget implements Describable, Measurable {
    /**
     * The backing message. Getters read from it and setters write into it, so changes made through
     * setText or the detail setters show up in later getters and in writeTo.
     */
    public MessageBuffer proto;
    /**
     * Set only by the proto constructor, from an attachment with zoomLevel 0. While it is null,
     * getIconWidth and getIconHeight fall back to marker sizes for resultType.
     */
    public Image2 thumbnail;
    /**
     * Display category. The proto constructor derives it from fields 1, 22 and 123. The value
     * constructor stores it as given and maps it back into field 1.
     */
    public byte resultType;
    public boolean hidden;
    /**
     * Used as a set: keys are Short values, the stored value is an empty string, and only key
     * presence matters. It stays null until the first addFlag.
     */
    private Hashtable flags;
    /**
     * Decoded from message field 3, or passed in directly. It is null when there is no geometry or
     * when decoding failed.
     */
    public Geometry geometry;
    
    public final void setText(String text){
        // Overwrites field 2, which getText returns first when non-empty. An empty string here
        // makes getText fall back to the labels.
        proto.setString(2, text);
    }
    
    public final void writeTo(DataOutput out) throws IOException {
        // Writes a four-byte length and then the proto bytes, the layout that readProto and the
        // default branch of readVersioned read back. The cast means the DataOutput must also be an
        // OutputStream, such as a DataOutputStream.
        out.writeInt(proto.getSerializedSize());
        proto.writeTo((OutputStream) out);
    }
    
    /**
     * The close helpers swallow IOException so they can run in finally blocks without replacing
     * the real result or exception. This one has no null check, so the stream passed in must
     * exist.
     */
    private static void closeOutputStream(OutputStream os) {
        try {
            os.close();
        } catch (IOException e) {
        }
    }
    
    /**
     * A null connection is ignored, so callers can close whatever they managed to open.
     */
    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
    }
    
    public static void closeInputStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
    }
    
    /**
     * For results that are neither transit nor bike, returns true when an address or description
     * is present or when at least one cell is stored in field 12. For transit and bike results, it
     * checks the source code, the category and the address instead. Returns false only when every
     * checked value is empty.
     */
    public final boolean needsRefresh() {
        if (!isPublicTransit()) {
            if (!StringUtil.isEmpty(getAddress()) || !StringUtil.isEmpty(getDescription())) {
                return true;
            }
            getCells();
            if (getCells().length > 0) {
                return true;
            }
        } else if (!StringUtil.isEmpty(getSourceCode()) || !StringUtil.isEmpty(getCategory())
                || !StringUtil.isEmpty(getAddress())) {
            return true;
        }
        return false;
    }
    
    public final byte getResultType() {
        return resultType;
    }

    public final boolean isMarked() {
        // Field 123 is the same flag that makes the proto constructor choose resultType 15 instead
        // of 1 for type-0 results. The value constructor sets it for resultType 15.
        return hasMarkField(proto);
    }
    
    public final String getPhoneDigits() {
        // Keeps only digits and '+', for example "+1 (234) 567" becomes "+1234567". The result is
        // "" when there is no phone.
        return extractDigits(getPhone());
    }
    
    public final String[] getKeys() {
        // A two-element key: the geometry's byte form as text ("" without geometry), then the
        // comma-joined labels.
        return new String[] { getPoint() != null ? getPoint().toString() : "", getLabel() };
    }
    
    public static byte[] toUtf8(String in) {
        // Uses two passes over encodeUtf8. The first, with a null output, only counts bytes so the
        // array is sized exactly; the second fills it. For example, "é" measures 2 bytes and then
        // writes two bytes.
        final byte[] out = new byte[encodeUtf8(in, null, 0)];
        encodeUtf8(in, out, 0);
        return out;
    }
    
    public static SearchResult fromProto(MessageBuffer proto) {
        return new SearchResult(proto);
    }
    
    public static SearchResult create(Bytes serviceId, String text) {
        // resultType 6 falls through to the default branch of the value constructor's switch, so
        // proto field 1 becomes 0 while field 22 is set to true.
        return new SearchResult(serviceId, text, (byte) 6);
    }
    
    /**
     * The layout is fixed: text, id, two labels, phone, one byte and two strings. Skipped fields
     * must still be read to keep the stream aligned.
     */
    public static SearchResult readFromStream(DataInput in) throws IOException {
        String text = in.readUTF();
        Bytes serviceId = Bytes.read(in);
        String primaryLabel = in.readUTF();
        String secondaryLabel = in.readUTF();
        
        String phone = in.readUTF();
        // One byte and two strings of this layout are consumed but not used.
        in.readByte();
        
        in.readUTF();
        in.readUTF();
        // The result is built with resultType 1, so the proto gets type 0 and field 22 true. Only
        // the in-memory resultType is then changed to 6; the proto keeps the mapping made for 1.
        SearchResult result = new SearchResult(serviceId, text, primaryLabel, secondaryLabel, phone, (byte) 1);
        result.resultType = 6;
        return result;
    }
    
    public SearchResult(Geometry geometry, String text, byte resultType) {
        // The missing labels and phone become empty strings in the proto through nonNull.
        this(geometry, text, null, null, null, resultType);
    }

    public SearchResult(Geometry geometry, String text, String primaryLabel, String secondaryLabel,
            String phone, byte resultType) {
        // Passes no address, description or note and an empty cell array, so fields 18, 23, 24 and
        // 12 stay unset.
        this(geometry, text, primaryLabel, secondaryLabel, phone, resultType, null, null, null,
                new CellRecord[0]);
    }
    
    public final String getLabel() {
        // Joins entries 0 and 1 of repeated field 4, for example "Cafe" and "Main St" give "Cafe,
        // Main St". An empty entry drops the comma.
        return joinWithComma(readStringAfter(4, 0, proto), readStringAfter(4, 1, proto));
    }
    
    public final String getSourceLabel() {
        // Source label and source code are fields 92 and 93 of nested message 90. They are "" when
        // 90 or the inner field is missing.
        return readNestedString(proto, 90, 92);
    }
    
    public final String getSourceCode() {
        return readNestedString(proto, 90, 93);
    }
    
    public final String getActionName() {
        // These five getters read fields of nested message 70 and return "" when 70 or the inner
        // field is missing.
        return readNestedString(proto, 70, 115);
    }
    
    public final String getHeadline() {
        return readNestedString(proto, 70, 71);
    }
    
    public final String getDetailUrl() {
        return readNestedString(proto, 70, 116);
    }
    
    public final String getExtraA() {
        return readNestedString(proto, 70, 72);
    }
    
    public final String getExtraB() {
        return readNestedString(proto, 70, 73);
    }
    
    public final String getSecondaryLabel() {
        return readStringAfter(4, 1, proto);
    }
    
    public final String getPrimaryLabel() {
        return readStringAfter(4, 0, proto);
    }
    
    public final int getRank() {
        // Field 9 of the details node (message 94 inside 90). It is 0 when any level is missing.
        return readInt(getDetailsNode(), 9);
    }
    
    public final long getTimestamp() {
        // A result of -1 tells an absent field 119 apart from a stored 0.
        return readLongOrNegative(proto, 119);
    }
    
    public final String getEncodedId() {
        // Unlike the other string getters, this returns null rather than "" when field 124 is
        // missing.
        return proto.hasField(124) ? proto.getString(124) : null;
    }
    
    public final String getPhone() {
        return readString(proto, 11);
    }
    
    public final String getDescription() {
        return readString(proto, 23);
    }
    
    public final String getNote() {
        return readString(proto, 24);
    }
    
    public final String getCategory() {
        // Category, subtitle and name come from the details node, which is where setCategory,
        // setSubtitle and setDisplayName write them.
        return readString(getDetailsNode(), 7);
    }
    
    public final String getSubtitle() {
        return readString(getDetailsNode(), 8);
    }
    
    public final String getName() {
        return readString(getDetailsNode(), 2);
    }
    
    public final String getAddress() {
        // Reads only entry 0 of repeated message field 18, and field 19 inside it. Both setAddress
        // and the value constructor add entries in that same shape.
        if (proto.getCount(18) > 0) {
            return proto.getMessageAt(18, 0).getString(19);
        }
        return "";
    }

    public static int readInt(MessageBuffer proto, int idx) {
        try {
            // Returns 0 for a null message, for a missing field, or when the accessor throws
            // IllegalArgumentException or ClassCastException. Callers therefore cannot tell a
            // stored 0 from an absence.
            return proto == null || !proto.hasField(idx) ? 0 : proto.getInt(idx);
        } catch (IllegalArgumentException e) {
            return 0;
        } catch (ClassCastException c) {
            return 0;
        }
    }
    
    public static String readNestedString(MessageBuffer proto, int nestedIdx, int textIdx) {
        try {
            // A missing outer message becomes null here, and readString turns that into "". A
            // ClassCastException from getMessage is also mapped to "".
            final MessageBuffer subfield = proto == null || !proto.hasField(nestedIdx) ? null : proto.getMessage(nestedIdx);
            return readString(subfield, textIdx);
        } catch (ClassCastException c) {
            return "";
        }
    }
    
    public static String readString(MessageBuffer subfield, int idx) {
        try {
            // Returns "" for a null message or a missing field, so string getters never return
            // null.
            return subfield == null || !subfield.hasField(idx) ? "" : subfield.getString(idx);
        } catch (ClassCastException c) {
            return "";
        }
    }
    
    public static long readLong(MessageBuffer proto, int idx) {
        try {
            // The same fallbacks as readInt, with 0L as the default.
            return proto == null || !proto.hasField(idx) ? 0L : proto.getLong(idx);
        } catch (IllegalArgumentException e) {
            return 0L;
        } catch (ClassCastException c) {
            return 0L;
        }
    }
    
    // if this particular field does not exist, returns -1
    public static long readLongOrNegative(MessageBuffer proto, int idx) {
        try {
            // Besides a missing field, a null message and both caught exceptions also yield -1.
            return proto == null || !proto.hasField(idx) ? -1 : proto.getLong(idx);
        } catch (IllegalArgumentException e) {
            return -1;
        } catch (ClassCastException c) {
            return -1;
        }
    }
    
    public static String readStringAfter(int field, int index, MessageBuffer proto) {
        // Bounds-checked access to one entry of a repeated field, returning "" when there are too
        // few entries. Unlike the read helpers, the message must be non-null and accessor
        // exceptions propagate.
        if (proto.getCount(field) > index) {
            return proto.getStringAt(field, index);
        }
        return "";
    }
    
    public final Bytes getPoint() {
        // Null without geometry; toString and getKeys check for that.
        return geometry != null ? geometry.toBytes() : null;
    }
    
    public static void appendSeparated(StringBuffer sb, String prefix, String text) {
        // The prefix is appended only together with non-empty text, so no separator is left
        // dangling. For example, (" - ", "") appends nothing.
        if (text != null && text.length() > 0) {
            sb.append(prefix);
            sb.append(text);
        }
    }
    
    public final void setDisplayName(String name) {
        // The detail setters ignore empty values, so they never clear a field. getOrCreateDetails
        // builds messages 90 and 94 on first use.
        if (!StringUtil.isEmpty(name)) {
            getOrCreateDetails().setString(2, name);
        }
    }
    
    public final void setCategory(String category) {
        if (!StringUtil.isEmpty(category)) {
            getOrCreateDetails().setString(7, category);
        }
    }
    
    public final void setSubtitle(String subtitle) {
        if (!StringUtil.isEmpty(subtitle)) {
            getOrCreateDetails().setString(8, subtitle);
        }
    }

    public final void setAddress(String address) {
        // Adds an entry holding the address in field 19 to repeated field 18, the shape getAddress
        // reads.
        if (!StringUtil.isEmpty(address)) {
            MessageBuffer details = new MessageBuffer(null);
            details.setString(19, address);
            proto.addMessage(18, details);
        }
    }
    
    public final boolean isPublicTransit() {
        // True for proto types 5 and 2. The type predicates call getInt on field 1 directly,
        // without the fallbacks of readInt.
        return isTypeTransit() || isTypeBike();
    }

    public final boolean isTypeNone() {
        // The codes tested by these predicates are 0, 6, 1, 5, 2 and 3. Code 4 is mapped by the
        // constructors but has no predicate.
        return proto.getInt(1) == 0;
    }

    public final boolean isTypeWalk() {
        return proto.getInt(1) == 6;
    }

    public final boolean isTypeDrive() {
        return proto.getInt(1) == 1;
    }

    public final boolean isTypeTransit() {
        return proto.getInt(1) == 5;
    }

    public final boolean isTypeBike() {
        return proto.getInt(1) == 2;
    }

    public final boolean isTypeTaxi() {
        return proto.getInt(1) == 3;
    }
    
    // A negative length marks a compressed payload.
    public static MessageBuffer readProto(ProtoRegistry schema, DataInput in) {
        try {
            MessageBuffer result = new MessageBuffer(schema);
            int len = in.readInt();
            // The limited stream stops the parser from reading past this record. Math.abs covers
            // both signs; for example, a length of -120 means 120 compressed bytes fed through
            // InflatingStream.
            InputStream is = new LimitedInputStream((InputStream) in, Math.abs(len));
            if (len < 0) {
                is = new InflatingStream(is);
            }
            result.parse(is);
            // After parsing, one more read must hit the end. A leftover byte means the payload was
            // not fully consumed, and it becomes an IOException.
            len = is.read();
            if (len != -1) {
                throw new IOException();
            }
            return result;
        } catch (IOException e) {
            // The IOException is rethrown unchanged but unchecked, so the method needs no throws
            // clause while callers still receive the original exception.
            throw sneakyThrow(e);
        }
    }

    public static byte[] readAllBytes(InputStream in) {
        try {
            try {
                // Reads in 512-byte chunks until read returns -1. The output is closed before
                // toByteArray, which ByteArrayOutputStream still allows. The input is closed in
                // the outer finally even when reading fails.
                final ByteArrayOutputStream out = new ByteArrayOutputStream(32);
                try {
                    final byte[] buf = new byte[512];
                    while (true) {
                        int read = in.read(buf);
                        if (read == -1) {
                            break;
                        }
                        out.write(buf, 0, read);
                    }
                } finally {
                    closeOutputStream(out);
                }
                return out.toByteArray();
            } finally {
                closeInputStream(in);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Decodes in[offs, limit) as UTF-8. With lenient false, malformed input throws
     * IllegalArgumentException; with lenient true, decoding is best-effort and never throws for a
     * bad sequence.
     */
    public static String decodeUtf8(byte[] in, int offs, int limit, boolean lenient) {
        // The byte count bounds the char count, since no byte sequence decodes to more chars than
        // it has bytes.
        final StringBuffer out = new StringBuffer(limit - offs);
        while (offs < limit) {
            int firstByte = 255 & in[offs++];
            // Bytes below 128 are copied as they are. Values 128 to 244 start a multibyte
            // sequence, and a stray continuation byte (128 to 191) is taken as a two-byte lead.
            // Values 245 to 255 never start valid UTF-8.
            if (firstByte > 127) {
                if (firstByte < 245) {
                    int mask = 224;
                    int minCodePoint = 128;
                    int leadLen = 1;
                    int payloadMask = 31;
                    // leadLen counts continuation bytes, and each loop pass widens the mask and
                    // narrows the payload bits. For 0xE2 0x82 0xAC, one pass gives leadLen 2 and
                    // payloadMask 15; result runs 2, then 130, then 8364 (0x20AC).
                    while (firstByte >= mask) {
                        mask = 0x80 | (mask >> 1);
                        // minCodePoint becomes the smallest code point that needs this many bytes: 0x80
                        // for two bytes, 0x800 for three and 0x10000 for four. Anything below it
                        // is an overlong form.
                        minCodePoint = minCodePoint << (leadLen == 1 ? 4 : 5);
                        ++leadLen;
                        payloadMask = payloadMask >> 1;
                    }
                    int result = firstByte & payloadMask;
                    for (int i = 0; i < leadLen; ++i) {
                        result = result << 6;
                        // When input ends mid-sequence, lenient mode still shifts, so the missing
                        // bytes count as zero bits; strict mode throws.
                        if (offs < limit) {
                            final int nextByte = in[offs];
                            // Lenient mode takes the low six bits of whatever byte follows, even
                            // an ASCII byte, as a continuation.
                            if (lenient || (nextByte & 192) == 128) {
                                result |= nextByte & 63;
                                offs++;
                            }
                            else {
                                throw new IllegalArgumentException("Invalid UTF8");
                            }
                        }
                        else if (!lenient) {
                            throw new IllegalArgumentException("Invalid UTF8");
                        }
                    }
                    // Rejects overlong encodings only in strict mode; UTF-16 surrogate code points
                    // (0xD800 to 0xDFFF) are rejected in both modes. The precedence is (!lenient &&
                    // result < minCodePoint) || surrogate.
                    if (!lenient && result < minCodePoint || result >= 55296 && result <= 57343) {
                        throw new IllegalArgumentException("Invalid UTF8");
                    }
                    // Code points above 0xFFFF become a surrogate pair. For example, 0x1F600 gives
                    // val 0xF600, high 0xD83D and low 0xDE00.
                    if (result > 65535) {
                        final int val = result - 65536;
                        // Surrogate pair
                        out.append((char) ((val >> 10) | 0xd800));
                        out.append((char) ((val & 0x3ff) | 0xdc00));
                    }
                    else {
                        out.append((char) result);
                    }
                } else if (lenient) {
                    // In lenient mode, a byte from 245 to 255 becomes the char with the same
                    // numeric value.
                    out.append((char) firstByte);
                } else {
                    throw new IllegalArgumentException("Invalid UTF8");
                }
            } else {
                out.append((char) firstByte);
            }
        }
        return out.toString();
    }
    
    /**
     * Uppercase hex digits, used by urlEncode for %XX escapes.
     */
    private static final char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    /**
     * Writes the UTF-8 form of the string at offs and returns the offset after the last byte. With
     * a null out, it only counts, which is how toUtf8 sizes its array.
     */
    public static int encodeUtf8(String in, byte[] out, int offs) {
        for (int i = 0, n = in.length(); i < n; ++i) {
            int code = in.charAt(i);
            if (code >= 55296 && code <= 57343 && i + 1 < n) {
                final int code2 = in.charAt(i + 1);
                // The XOR of the top six bits equals 0x400 only when one char is a high surrogate
                // (0xD800 range) and the other a low one (0xDC00 range). For example, 0xD83D
                // followed by 0xDE00 combines to 0x1F600, which is then written as F0 9F 98 80. A
                // surrogate with no partner is encoded by its own value as three bytes.
                if (((code2 & 64512) ^ (code & 64512)) == 1024) {
                    // Surrogate pair, in either order.
                    i++;
                    int high = code;
                    int low = code2;
                    if ((code2 & 64512) == 55296) {
                        high = code2;
                        low = code;
                    }
                    code = 65536 + (((high & 1023) << 10) | (low & 1023));
                }
            }

            // The thresholds 127, 2047 and 65535 select 1, 2, 3 or 4 bytes. For example, 'é' (233)
            // becomes 0xC3 0xA9.
            if (code > 127) {
                if (code > 2047) {
                    if (code > 65535) {
                        if (out != null) {
                            out[offs] = (byte) (240 | (code >> 18));
                            out[offs + 1] = (byte) (128 | ((code >> 12) & 63));
                            out[offs + 2] = (byte) (128 | ((code >> 6) & 63));
                            out[offs + 3] = (byte) (128 | (code & 63));
                        }
                        offs += 4;
                    } else {
                        if (out != null) {
                            out[offs] = (byte) (224 | (code >> 12));
                            out[offs + 1] = (byte) (128 | ((code >> 6) & 63));
                            out[offs + 2] = (byte) (128 | (code & 63));
                        }
                        offs += 3;
                    }
                } else {
                    if (out != null) {
                        out[offs] = (byte) (192 | (code >> 6));
                        out[offs + 1] = (byte) (128 | (code & 63));
                    }
                    offs += 2;
                }
            } else {
                if (out != null) {
                    out[offs] = (byte) code;
                }
                offs += 1;
            }
        }
        return offs;
    }
    
    public static String urlEncode(String in) {
        final byte[] utf8 = toUtf8(in);
        final int n = utf8.length;
        final StringBuffer out = new StringBuffer(n);
        for (int i = 0; i < n; ++i) {
            // Bytes are signed, so every byte of 128 or more is negative and never matches the
            // unreserved ranges. The shift-and-mask still yields the right hex digits: 'é' becomes
            // "%C3%A9".
            final int code = utf8[i];
            // The unreserved set is letters, digits and - _ . ! ~ * ' ( ). A space becomes '+',
            // and everything else is percent-escaped.
            if (('A' <= code && code <= 'Z')
                    || ('a' <= code && code <= 'z')
                    || ('0' <= code && code <= '9')
                    || code == '-' || code == '_' || code == '.' || code == '!'
                    || code == '~' || code == '*' || code == '\''
                    || code == '(' || code == ')') {
                out.append((char) code);
                continue;
            }
            if (code == ' ') {
                out.append('+');
            }
            else {
                out.append('%');
                out.append(HEX_DIGITS[(code >> 4) & 15]);
                out.append(HEX_DIGITS[code & 15]);
            }
        }
        return out.toString();
    }

    public static String urlDecode(String in) throws IOException {
        final int length = in.length();
        // Each input char yields at most one byte, so the input length bounds the output.
        // Characters other than '+' and '%' are cast to byte and keep only their low 8 bits.
        final byte[] out = new byte[length];
        int outIdx = 0, inIdx = 0;
        try {
            while (inIdx < length) {
                final char c = in.charAt(inIdx);
                switch (c) {
                case '+':
                    out[outIdx++] = ' ';
                    break;
                case '%':
                    // Two characters must follow '%', so "a%2" fails. Hex that parseInt rejects,
                    // such as "%zz", is turned into an IOException below.
                    if (in.length() >= 3 + inIdx) {
                        final String s = in.substring(1 + inIdx, 3 + inIdx);
                        out[outIdx++] = (byte) Integer.parseInt(s, 16);
                        inIdx += 2;
                    }
                    else {
                        throw new IOException("bad URL: " + in);
                    }
                    break;
                default:
                    out[outIdx++] = (byte) c;
                    break;
                }
                inIdx += 1;
            }
        }
        catch (NumberFormatException e) {
            throw new IOException(e.getMessage());
        }
        // The collected bytes are decoded leniently, so a bad sequence does not throw here.
        return decodeUtf8(out, 0, outIdx, true);
    }
    
    public final String getCategoryPath() {
        // Joins repeated field 91 of message 90 with " > ", for example "Food" and "Cafe" give
        // "Food > Cafe". The result is "" when 90 has no entries and null when 90 is missing.
        if (proto.hasField(90)) {
            final MessageBuffer details = proto.getMessage(90);
            final StringBuffer sb = new StringBuffer();
            final int n = details.getCount(91);
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    sb.append(details.getStringAt(91, i));
                    if (i != n - 1) {
                        sb.append(" > ");
                    }
                }
            }
            return sb.toString();
        }
        return null;
    }

    public final String getRatingText() {
        // a result with no ratings (no 118) reads as an empty one: no stars, no count
        final MessageBuffer stats = proto.hasField(118) ? proto.getMessage(118) : new MessageBuffer(null);
        final StringBuffer sb = new StringBuffer();
        if (stats.hasField(1)) {
            int i = 5;
            // Field 1 is divided by 250, and each of the five positions consumes 4 of those units,
            // choosing among three glyphs by what remains. For example, 2500 gives 10, and the
            // positions see 10, 6, 2, -2 and -6: glyph 0xED1F twice, then 0xED20, then 0xED21
            // twice.
            int halfStars = stats.getInt(1) / 250;
            while (--i >= 0) {
                sb.append((char)1);
                if (halfStars < 3) {
                    if (halfStars < 1) {
                        sb.append((char) 0xED21);
                    }
                    else {
                        sb.append((char) 0xED20);
                    }
                }
                else {
                    sb.append((char) 0xED1F);
                }
                halfStars -= 4;
            }
        }
        int n = 0;
        if (stats.hasField(5)) {
            // Sums the first five entries of repeated field 5, so a present field 5 must have at
            // least five entries.
            for (int i = 5; --i >= 0; ) {
                n += stats.getIntAt(5, i);
            }
        }
        if (n > 0) {
            // " - " separates the count from the glyphs only when glyphs were written. A count of
            // 1 uses string 307; any other positive count fills string 306 with the number.
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            if (n != 1) {
                sb.append(StringUtil.format(Platform.getString(306), new String[] {
                    Integer.toString(n)
                }));
            }
            else {
                sb.append(Platform.getString(307));
            }
        }
        return sb.toString();
    }
    
    public final boolean hasExtra() {
        // A missing field 126 counts as false.
        return proto.hasField(126) && proto.getBoolean(126);
    }
    
    public final int getReviewCount() {
        // Field 4 of message 118, or 0 when either level is missing.
        if (proto.hasField(118)) {
            final MessageBuffer stats = proto.getMessage(118);
            if (stats.hasField(4)) {
                return stats.getInt(4);
            }
        }
        return 0;
    }
    
    public final boolean hasRating() {
        // Tests the same field 1 that drives the glyphs in getRatingText; it must be positive.
        if (proto.hasField(118)) {
            final MessageBuffer voteStats = proto.getMessage(118);
            if (voteStats.hasField(1)) {
                return voteStats.getInt(1) > 0;
            }
        }
        return false;
    }

    /**
     * Creates message 90 and the inner message 94 on demand, then returns 94, the node that
     * getDetailsNode reads. Only setters call it, so getters never add messages.
     */
    private MessageBuffer getOrCreateDetails() {
        if (!proto.hasField(90)) {
            MessageBuffer details = new MessageBuffer(null);
            proto.setMessage(90, details);
        }
        MessageBuffer details = proto.getMessage(90);
        if (!details.hasField(94)) {
            details.setMessage(94, new MessageBuffer(null));
        }
        return details.getMessage(94);
    }
    
    private MessageBuffer getDetailsNode() {
        // Returns null when the proto, message 90 or message 94 is missing. The read helpers
        // accept null and return their defaults.
        final MessageBuffer details = (proto != null) && proto.hasField(90) ? proto.getMessage(90) : null;
        return ((details != null) && details.hasField(94)) ? details.getMessage(94) : null;
    }
    
    private static String nonNull(final String in) {
        // Keeps nulls out of setString and addString.
        return in != null ? in : "";
    }
    
    private static boolean hasMarkField(MessageBuffer proto) {
        return proto.hasField(123) && proto.getBoolean(123);
    }
    
    private SearchResult(MessageBuffer proto) {
        this.proto = proto;
        // Field 1 of message 3 selects the geometry form: 1 and 5 read a point pair from fields 2
        // and 14, 2 an edge from field 3, 3 a line from field 7, and 4 a point triple from field
        // 13.
        MessageBuffer geometryMessage = proto.hasField(3) ? proto.getMessage(3) : null;
        if (geometryMessage == null) {
            geometry = null;
        } else {
            Geometry decoded;
            try {
                switch (geometryMessage.getInt(1)) {
                case 1:
                    decoded = CellRecord.readPointPair(geometryMessage.getMessage(2));
                    break;

                case 2:
                    decoded = EdgeNode.fromMessage(geometryMessage.getMessage(3));
                    break;

                case 3:
                    decoded = LineGeometry.fromTagged(geometryMessage.getMessage(7));
                    break;

                case 4:
                    decoded = CellRecord.readPointTriple(geometryMessage.getMessage(13));
                    break;
                    
                case 5:
                    decoded = CellRecord.readPointPair(geometryMessage.getMessage(14));
                    break;
                    
                default:
                    throw new IOException("Unsupported Geometry");
                }
            } catch (IOException e) {
                // An unknown type or a decode failure is logged and leaves geometry null, so a bad
                // geometry never stops construction.
                decoded = null;
                Logger.logError("PROTO", e);
            }
            geometry = decoded;
        }
        // The first attachment of type 0 carries the thumbnail image.
        final CellRecord[] cells = getAttachments();
        for (int i = 0; i < cells.length; ++i) {
            final CellRecord cell = cells[i];
            // The loop stops at the first attachment with zoomLevel 0, even when its data is null
            // or image creation fails. A RuntimeException from the image factory is logged and
            // leaves thumbnail null.
            if (cell.zoomLevel == 0) {
                try {
                    final byte[] data = cell.remoteBlock;
                    if (data != null) {
                        thumbnail = Platform.getInstance().getImageFactory().createImage(data, 0, data.length);
                    }
                } catch (RuntimeException e) {
                    Logger.logError("PROTO", e);
                }
                break;
            }
        }
        // With field 22 false or missing, resultType is 0. Otherwise field 1 maps as follows: 0
        // gives 1 (or 15 when marked), 1 gives 10, 2 and 5 give 11, 3 gives 12, 4 gives 2, 6 gives
        // 14, and anything else gives 1.
        if (proto.hasField(22) && proto.getBoolean(22)) {
            switch (proto.getInt(1)) {
            case 0:
                resultType = hasMarkField(proto) ? (byte) 15 : (byte) 1;
                break;

            case 1:
                resultType = 10;
                break;

            case 2:
            case 5:
                resultType = 11;
                break;
                
            case 3:
                resultType = 12;
                break;

            case 4:
                resultType = 2;
                break;
                
            case 6:
                resultType = 14;
                break;

            default:
                resultType = 1;
            }
        } else {
            resultType = 0;
        }
    }
    
    public SearchResult(Geometry geometry, String text, String primaryLabel, String secondaryLabel,
            String phone, byte resultType, String address, String description, String note,
            CellRecord[] cells) {
        proto = new MessageBuffer(MessageSchema.SEARCH_RESULT);
        proto.setString(2, nonNull(text));
        MessageBuffer geometryMessage = null;
        // Geometry types 1 to 4 are written with the matching tag and field; any other type leaves
        // the geometry message empty. A serializing failure is logged, but the geometry object is
        // still kept for getPoint.
        if (geometry != null) {
            geometryMessage = new MessageBuffer(MessageSchema.GEOMETRY);
            try {
                switch (geometry.getType()) {
                case 1:
                    geometryMessage.setInt(1, 1);
                    geometryMessage.setMessage(2, CellRecord.toPoint((Bytes) geometry));
                    break;

                case 2:
                    geometryMessage.setInt(1, 2);
                    geometryMessage.setMessage(3, ((EdgeNode) geometry).toMessage());
                    break;

                case 3:
                    geometryMessage.setInt(1, 3);
                    geometryMessage.setMessage(7, ((LineGeometry) geometry).toTagged());
                    break;

                case 4:
                    geometryMessage.setInt(1, 4);
                    geometryMessage.setMessage(13, CellRecord.toScaledProto((Bytes) geometry));
                    break;
                default:
                    break;
                }
            } catch (IOException e) {
                Logger.logError("PROTO", e);
            }
        }
        proto.setMessage(3, geometryMessage);
        this.geometry = geometry;
        // Both labels are always added and in this order, so entries 0 and 1 of field 4 are what
        // getPrimaryLabel and getSecondaryLabel return.
        proto.addString(4, nonNull(primaryLabel));
        proto.addString(4, nonNull(secondaryLabel));
        // The phone is stored in field 11, which getPhone reads. The description and note go into
        // fields 23 and 24.
        proto.setString(11, nonNull(phone));
        if (!StringUtil.isEmpty(address)) {
            MessageBuffer details = new MessageBuffer(null);
            details.setString(19, address);
            proto.addMessage(18, details);
        }
        if (!StringUtil.isEmpty(description)) {
            proto.setString(23, description);
        }
        if (!StringUtil.isEmpty(note)) {
            proto.setString(24, note);
        }
        int type;
        // Inverts the proto constructor's mapping: 1 gives 0, 2 gives 4, 10 gives 1, 11 gives 2,
        // 12 gives 3, 14 gives 6, and 15 gives 0 plus flag 123. Because 11 maps back to 2, a
        // type-5 proto rebuilt from its resultType becomes type 2.
        switch (resultType) {
        case 1:
            type = 0;
            break;

        case 2:
            type = 4;
            break;

        case 10:
            type = 1;
            break;

        case 11:
            type = 2;
            break;
            
        case 12:
            type = 3;
            break;

        case 14:
            type = 6;
            break;

        case 15:
            type = 0;
            proto.setBoolean(123, true);
            break;
            
        default:
            type = 0;
            break;
        }
        proto.setInt(1, type);

        // Field 22 is true for any nonzero resultType, so a later proto constructor re-derives a
        // type, while resultType 0 round-trips to 0.
        proto.setBoolean(22, resultType != 0);
        // cells must be non-null. Each cell's proto is added to field 12, which getCells reads
        // back.
        for (int i = 0; i < cells.length; ++i) {
            proto.addMessage(12, cells[i].toProto());
        }
        // Stored as given, not re-derived. For example, 6 stays 6 even though the proto
        // constructor would compute 1 from this proto.
        this.resultType = resultType;
    }

    // Versions 1025 and 1026 are legacy stream layouts; any other version holds a serialized proto.
    public static SearchResult readVersioned(DataInput in, short ver) throws IOException {
        String address, note, description;
        Geometry geometry;
        switch (ver) {
        case 1025:
            Bytes serviceId = Bytes.read(in);
            in.readUTF();
            in.readUTF();
            String label = in.readUTF();
            byte resultType0 = in.readByte();
            // The label holds segments separated by char 31. The phone is the text after the key
            // made from string 20, ending one char before the next char 31. Each marker that is
            // found must have a char 31 after it.
            String key = StringUtil.format(Platform.getString(20), "");
            String phone;
            int s = label.indexOf(key);
            if (s != -1) {
                int e = s + key.length();
                s = label.indexOf((char) 31, e);
                phone = label.substring(e, s - 1);
            }
            else {
                phone = "";
            }
            // The label is replaced by the text after "dirto:" up to the next char 31. It is then
            // split at the first ", ", so "Cafe, Main St" gives label "Cafe" and destination "Main
            // St".
            s = label.indexOf("dirto:");
            if (s != -1) {
                int e = s + "dirto:".length();
                s = label.indexOf((char) 31, e);
                label = label.substring(e, s);
            }
            else {
                label = "";
            }
            String dstAddress = null;
            s = label.indexOf(", ");
            if (s != -1) {
                dstAddress = label.substring(s + 2);
                label = label.substring(0, s);
            }
            SearchResult result = new SearchResult(serviceId, "", label, dstAddress, phone, resultType0);
            // A resultType of 8 or more means the record carries one more string and four bytes,
            // which are read and dropped so the stream stays aligned.
            if (result.resultType >= 8) {
                in.readUTF();
                in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
            }
            return result;

        case 1026:
            String text = in.readUTF();
            byte geometryType = in.readByte();
            // The geometry is tagged by a byte from 1 to 4. An unknown tag throws, because the
            // rest of the record cannot be located.
            switch (geometryType) {
            case 1:
                geometry = Bytes.read(in);
                break;

            case 2:
                geometry = EdgeNode.read(in);
                break;

            case 3:
                geometry = LineGeometry.read(in);
                break;

            case 4:
                geometry = CellRecord.readPoint(in);
                break;
                
            default:
                throw new IOException("Unsupported Geometry");
            }
            String primaryLabel = in.readUTF();
            String secondaryLabel = in.readUTF();

            // Five strings of this layout are read and not used.
            in.readUTF();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            phone = in.readUTF();
            resultType0 = in.readByte();
            // Types 8 and 9 are stored as 1.
            if (resultType0 == 8 || resultType0 == 9) {
                resultType0 = 1;
            }
            address = in.readUTF();
            description = in.readUTF();
            note = in.readUTF();

            // Each cell has an id, a type and a count of key/value string pairs. strings keeps the
            // keys in stream order, while h maps each key to its value.
            CellRecord[] cells = new CellRecord[in.readUnsignedShort()];
            for (int i = 0; i < cells.length; ++i) {
                String id = in.readUTF();
                String type = in.readUTF();

                Hashtable h = new Hashtable();
                String[] strings = new String[in.readUnsignedShort()];
                for (int j = 0; j < strings.length; ++j) {
                    h.put(strings[j] = in.readUTF(), in.readUTF());
                }
                cells[i] = new CellRecord(id, type, h, strings);
            }
            // Type-12 records end with three strings and a length-prefixed byte block, which are
            // consumed and dropped.
            if (resultType0 == 12) {
                in.readUTF();
                in.readUTF();
                in.readUTF();
                final int len = in.readInt();
                if (len > 0) {
                    in.readFully(new byte[len]);
                }
            }
            return new SearchResult(geometry, text, primaryLabel, secondaryLabel, phone, resultType0, address,
                    description, note, cells);
        }
        // Any other version is an int length followed by proto bytes, the layout that writeTo
        // produces.
        final MessageBuffer proto = new MessageBuffer(MessageSchema.SEARCH_RESULT);
        int len = in.readInt();
        proto.readFrom((InputStream) in, len);
        return fromProto(proto);
    }

    public static void skipBytes(DataInput in, int len) throws IOException {
        // A negative length is rejected. Reading goes through a buffer of at most 2048 bytes, so a
        // large skip does not allocate len bytes; for example, 5000 reads 2048, 2048, then 904.
        // readFully throws EOFException if the stream ends early.
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        if (len > 0) {
            final byte[] bytes = new byte[Math.min(2048, len)];
            while (len > 0) {
                final int chunk = Math.min(len, bytes.length);
                len -= chunk;
                in.readFully(bytes, 0, chunk);
            }
        }
    }
    
    public final boolean hasThumbnail() {
        return thumbnail != null;
    }
    
    public final boolean hasFlag(short flag) {
        // The short is boxed as a Short, so equal values match as Hashtable keys.
        return flags != null && flags.containsKey(new Short(flag));
    }
    
    public final void addFlag(short flag) {
        if (flags == null) {
            flags = new Hashtable();
        }
        flags.put(new Short(flag), "");
    }
    
    public static String resolveUrl(String docRoot, String url) {
        // The url is returned unchanged when docRoot is empty or when the url has a colon at index
        // 2 to 6, which is taken as a scheme. A colon at index 0 or 1, or none at all, means the
        // url is resolved against docRoot.
        if (!StringUtil.isEmpty(docRoot)) {
            final int colon = url.indexOf(':');
            if (colon <= 1 || colon >= 7) {
                if (!url.startsWith("//")) {
                    // Cuts docRoot at the earlier of '#' and '?', so its query and fragment are
                    // never carried into the result.
                    int fragment = docRoot.indexOf('#');
                    int query = docRoot.indexOf('?');
                    if (fragment != -1 || query != -1) {
                        if (fragment != -1 && query != -1) {
                            fragment = Math.min(fragment, query);
                        }
                        else if (fragment == -1) {
                            fragment = query;
                        }
                        docRoot = docRoot.substring(0, fragment);
                    }
                    final int scheme = docRoot.indexOf(':');
                    if (url.startsWith("/")) {
                        int hostEnd = docRoot.indexOf('/', scheme + 3);
                        StringBuffer sb = new StringBuffer();
                        if (hostEnd != -1) {
                            docRoot = docRoot.substring(0, hostEnd);
                        }
                        return sb.append(docRoot).append(url).toString();
                    }
                    final int slash = docRoot.lastIndexOf('/');
                    if (slash > scheme + 2) {
                        return docRoot.substring(0, slash + 1) + url;
                    }
                    return docRoot + '/' + url;
                }
                else {
                    final int d = docRoot.indexOf("//");
                    StringBuffer sb = new StringBuffer();
                    if (d != -1) {
                        docRoot = docRoot.substring(0, d);
                    }
                    return sb.append(docRoot).append(url).toString();
                }
            }
        }
        return url;
    }

    /**
     * Returns the host part of the URL contained within this result metadata,
     * preferring the subtitle when the address is a gmf URL.
     */
    public final String getTargetUrl() {
        final String address = getAddress();
        final String subtitle = getSubtitle();
        // stripUrl reduces either value to its host part.
        if (isGmfUrl(address) && !StringUtil.isEmpty(subtitle)) {
            return stripUrl(subtitle);
        }
        return stripUrl(address);
    }
    
    /**
     * Returns the name, description, address, or whatever would be most
     * appropriate to display in this result metadata.
     */
    public final String getText() {
        String ret = proto.hasField(2) ? proto.getString(2) : "";
        if (StringUtil.isEmpty(ret)) {
            if (isPublicTransit()) {
                ret = getBestLabel();
            }
            else {
                String name = getPrimaryLabel();
                String desc = getSecondaryLabel();
                boolean preferSecondary = Platform.preferSecondaryLabel();
                // Without the platform preference, the secondary label is used only when the
                // primary is empty. With it, the secondary label wins whenever it is non-empty.
                if (!preferSecondary ? name.equals("") : !desc.equals("")) {
                    ret = desc;
                }
                else {
                    ret = name;
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns the most appropriate label for this metadata.
     */
    public final String getBestLabel() {
        // Falls back to the source label from message 90 when the primary label is empty.
        if (!StringUtil.isEmpty(getPrimaryLabel())) {
            return getPrimaryLabel();
        }
        return getSourceLabel();
    }
    
    public final int getIconWidth() {
        // The thumbnail's own size wins. Otherwise the marker size for resultType is used; the
        // height getter below follows the same rule.
        return thumbnail == null ? LayoutMetrics.getInstance().markerWidth(resultType) : thumbnail.getWidth();
    }

    public final int getIconHeight() {
        return thumbnail != null ? thumbnail.getHeight() : LayoutMetrics.getInstance().markerHeight(resultType);
    }
    
    public static String joinWithComma(String name, String description) {
        // Empty parts are skipped, so ("", "b") gives "b" and ("a", "b") gives "a, b".
        final StringBuffer buf = new StringBuffer();
        final boolean hasLabel = !StringUtil.isEmpty(name);
        if (hasLabel) {
            buf.append(name);
        }
        if (!StringUtil.isEmpty(description)) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(description);
        }
        return buf.toString();
    }

    public static boolean isGmfUrl(String address) {
        // indexOf returns -1 when the domain marker is absent, so the position test passes then
        // too, and only "/gmf/" is required in that case.
        return !StringUtil.isEmpty(address) && address.indexOf(".google.") < 15
                && address.indexOf("/gmf/") != -1;
    }

    public static String stripUrl(String url) {
        if (!StringUtil.isEmpty(url)) {
            if (url.toLowerCase().startsWith("http://")) {
                url = url.substring("http://".length());
            } else if (url.toLowerCase().startsWith("https://")) {
                url = url.substring("https://".length());
            }
            {
                final char[] delims = { '/', '#', '?' };
                final int count = delims.length;
                for (int i = 0; i < count; ++i) {
                    final char delim = delims[i];
                    final int pos = url.indexOf(delim);
                    if (pos != -1) {
                        url = url.substring(0, pos);
                    }
                }
            }
            return url;
        }
        return "";
    }
    
    public static String extractDigits(String phone) {
        if (!StringUtil.isEmpty(phone)) {
            StringBuffer buf = new StringBuffer(phone.length());
            for (int i = 0; i < phone.length(); ++i) {
                final char ch = phone.charAt(i);
                // Character.isDigit also accepts digits from other Unicode scripts, and '+' is
                // kept as well.
                if (Character.isDigit(ch) || ch == '+') {
                    buf.append(ch);
                }
            }
            return buf.toString();
        }
        return "";
    }
    
    public final String toString() {
        // Builds "point:text:primary:secondary", and the three colons are always present, so a
        // result without geometry starts with ':'.
        final StringBuffer sb = new StringBuffer();
        Bytes sid = getPoint();
        if (sid != null) {
            sb.append(sid.toString());
        }
        sb.append(":");
        sb.append(getText());
        sb.append(":");
        if (getPrimaryLabel() != null) {
            sb.append(getPrimaryLabel());
        }
        sb.append(":");
        if (getPrimaryLabel() != null) {
            sb.append(getSecondaryLabel());
        }
        return sb.toString();
    }

    public final CellRecord[] getAttachments() {
        // Decoded fresh from repeated field 100 on each call, giving an empty array when there are
        // none. The proto constructor reads it for the thumbnail.
        final int n = proto.getCount(100);
        final CellRecord[] cells = new CellRecord[n];
        for (int i = 0; i < n; i++) {
            cells[i] = CellRecord.fromAttachmentProto(proto.getMessageAt(100, i));
        }
        return cells;
    }

    public final CellRecord[] getCells() {
        // Decoded fresh from repeated field 12 on each call, the field the value constructor fills
        // from its cells argument.
        final int n = proto.getCount(12);
        final CellRecord[] cells = new CellRecord[n];
        for (int i = 0; i < n; i++) {
            cells[i] = CellRecord.fromProtoWithStrings(proto.getMessageAt(12, i));
        }
        return cells;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at call sites, so no catch is
        // required. The RuntimeException return type lets callers write "throw sneakyThrow(e)", so
        // the compiler sees that path end.
        throw (T) thrown;
    }
    
}

package unnamed;

import java.util.Hashtable;

/**
 * The schema of a MessageBuffer: gives each field number its type and, where it has them, a
 * default value and (for a message field) the schema of the child message.
 */
public class ProtoRegistry {
    public static final int INT = 1;
    public static final int LONG = 2;
    public static final int BOOL = 3;
    public static final int STRING = 4;
    public static final int BYTES = 5;
    public static final int MESSAGE = 6;

    /** Field number (Integer) to {Integer type, default, child schema}. */
    private final Hashtable fields = new Hashtable();

    /** Gives field tag the type, with no default. */
    public ProtoRegistry add(int tag, int type) {
        // Chains like the other adders, as in new ProtoRegistry().add(1, INT).add(2, STRING).
        return add(tag, type, null);
    }

    /** Gives field tag the type and a default (Long for int, long and bool fields). */
    public ProtoRegistry add(int tag, int type, Object value) {
        // Adding a tag again replaces its whole entry, child schema included.
        fields.put(new Integer(tag), new Object[] {new Integer(type), value, null});
        return this;
    }

    /** Makes field tag a message field of the child schema (null: untyped child). */
    public ProtoRegistry add(int tag, ProtoRegistry child) {
        // A message field carries no default.
        fields.put(new Integer(tag), new Object[] {new Integer(MESSAGE), null, child});
        return this;
    }

    /** The type of field tag, 0 when the schema does not give one. */
    public int getType(int tag) {
        Object[] field = (Object[]) fields.get(new Integer(tag));
        // 0 matches none of the type constants 1 to 6.
        return field == null ? 0 : ((Integer) field[0]).intValue();
    }

    /** The default of field tag, or null. */
    public Object getDefault(int tag) {
        Object[] field = (Object[]) fields.get(new Integer(tag));
        return field == null ? null : field[1];
    }

    /** The schema of message field tag, or null. */
    public ProtoRegistry getChild(int tag) {
        Object[] field = (Object[]) fields.get(new Integer(tag));
        // Also null for a tag that is not a message field.
        return field == null ? null : (ProtoRegistry) field[2];
    }
}

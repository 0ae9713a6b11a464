/*
 * Declares the layouts of the program's messages as static ProtoRegistry tables that map each
 * field tag to a scalar type code or to a nested table. Each table is built by chaining add(tag,
 * type), add(tag, type, default) or add(tag, table). Small tables such as LAT_LNG, TRIPLE,
 * LOCATION, TIMESTAMP, STEP, POINT_LIST and QUERY are shared by several parents. Static fields
 * initialise in textual order, so a table must stay declared above every table that uses it.
 */
package unnamed;

/**
 * The schemas of the messages the program sends, receives and stores. Children come before the
 * messages that hold them; a message field with a null schema holds an untyped message.
 */
public class MessageSchema {
    /**
     * Local aliases for the ProtoRegistry type codes keep the field lists short. A field declared
     * with one of these codes is a scalar, not a message.
     */
    private static final int INT = ProtoRegistry.INT;
    private static final int LONG = ProtoRegistry.LONG;
    private static final int BOOL = ProtoRegistry.BOOL;
    private static final int STRING = ProtoRegistry.STRING;
    private static final int BYTES = ProtoRegistry.BYTES;
    /**
     * Because this constant is typed as ProtoRegistry, each add(tag, UNTYPED) call picks the
     * overload that takes a nested table, even though the value is null.
     */
    private static final ProtoRegistry UNTYPED = null;

    /** Seconds since the epoch and the zone offset in minutes (0 when absent). */
    public static final ProtoRegistry TIMESTAMP = new ProtoRegistry()
            .add(1, LONG).add(2, INT, new Long(0));

    // Points: a pair, a scaled triple, and the typed point (or segment) that holds one of them in
    // 2, 13 or 14 as its type in 1 is 1, 4 or 5.
    public static final ProtoRegistry LAT_LNG = new ProtoRegistry().add(1, INT).add(2, INT);
    /**
     * The scaled triple that POSITION and GEOMETRY hold in tag 13. Each nested table numbers its
     * own tags from 1, so its tags 1 to 3 do not clash with those of its parent.
     */
    private static final ProtoRegistry TRIPLE = new ProtoRegistry().add(1, INT).add(2, INT).add(3, INT);
    /**
     * One table lays out all three point types. Which of tags 2, 13 or 14 is filled depends on the
     * value in tag 1.
     */
    public static final ProtoRegistry POSITION = new ProtoRegistry()
            .add(1, INT).add(2, LAT_LNG).add(13, TRIPLE).add(14, LAT_LNG);
    public static final ProtoRegistry POINT_ENTRY = new ProtoRegistry()
            .add(1, LAT_LNG).add(2, INT).add(3, INT).add(4, INT);
    /**
     * Panel reads tag 1 as the place name, tag 2 as the point and tag 3 as the address.
     * ENTRY_SCHEMA, POINT_LIST, STEP_SUMMARY and ROOT reuse this layout.
     */
    public static final ProtoRegistry LOCATION = new ProtoRegistry()
            .add(1, STRING).add(2, POSITION).add(3, STRING);

    // Search results.
    private static final ProtoRegistry LINE = new ProtoRegistry()
            .add(8, INT).add(9, INT).add(10, BYTES).add(11, INT).add(12, BYTES);
    /**
     * Shares tags 1, 2, 13 and 14, with the same tables, with POSITION. It adds an untyped message
     * in tag 3 and a LINE in tag 7.
     */
    public static final ProtoRegistry GEOMETRY = new ProtoRegistry()
            .add(1, INT).add(2, LAT_LNG).add(3, UNTYPED).add(7, LINE).add(13, TRIPLE).add(14, LAT_LNG);
    /**
     * Tags 18, 70, 90 and 118 hold inline tables that no other schema uses. The table inside tag
     * 94 restarts at tag 2, independently of its parents.
     */
    public static final ProtoRegistry SEARCH_RESULT = new ProtoRegistry()
            .add(1, INT).add(2, STRING).add(3, GEOMETRY).add(4, STRING).add(11, STRING)
            .add(12, UNTYPED).add(18, new ProtoRegistry().add(19, STRING)).add(22, BOOL)
            .add(23, STRING).add(24, STRING)
            .add(70, new ProtoRegistry().add(71, STRING).add(72, STRING).add(73, STRING)
                    .add(115, STRING).add(116, STRING))
            .add(90, new ProtoRegistry().add(91, STRING).add(92, STRING).add(93, STRING)
                    .add(94, new ProtoRegistry().add(2, STRING).add(7, STRING).add(8, STRING).add(9, INT)))
            .add(100, UNTYPED)
            .add(118, new ProtoRegistry().add(1, INT).add(4, INT).add(5, INT).add(6, STRING))
            .add(119, LONG).add(123, BOOL).add(124, STRING).add(126, BOOL);
    /** Recent places: 1 repeated {2 location, 3 name}. */
    public static final ProtoRegistry ENTRY_SCHEMA = new ProtoRegistry()
            .add(1, new ProtoRegistry().add(2, LOCATION).add(3, STRING));

    // Directions.
    /** An endpoint's mode (6) and its points (7). */
    private static final ProtoRegistry POINT_LIST = new ProtoRegistry().add(6, INT).add(7, LOCATION);
    /**
     * ICON_CACHE and ENDPOINT both put this table in tag 1 and an INT in tag 17. ENDPOINT adds
     * only its POINT_LIST in tag 5.
     */
    private static final ProtoRegistry ICON = new ProtoRegistry().add(2, LONG).add(3, BYTES);
    public static final ProtoRegistry ICON_CACHE = new ProtoRegistry().add(1, ICON).add(17, INT);
    public static final ProtoRegistry ENDPOINT = new ProtoRegistry()
            .add(1, ICON).add(5, POINT_LIST).add(17, INT);
    /**
     * One step of a route (a CellRecord's protoData): 8 and 9 a ride's departure and arrival, 10
     * the index of its agency (none: -1); a step is shown (14) unless it says otherwise.
     */
    public static final ProtoRegistry STEP = new ProtoRegistry()
            .add(1, INT).add(2, STRING).add(3, INT).add(4, INT).add(5, INT).add(6, STRING)
            .add(7, STRING).add(8, TIMESTAMP).add(9, TIMESTAMP).add(10, INT, new Long(-1)).add(11, STRING)
            .add(12, LONG).add(13, STRING).add(14, BOOL, new Long(1)).add(15, LONG).add(16, STRING).add(17, INT);
    /** One leg of a route (CellRecord.writeProto): its points with their deltas (7) and its steps (10). */
    public static final ProtoRegistry ROUTE_LEG = new ProtoRegistry()
            .add(1, INT).add(2, INT).add(3, INT).add(4, UNTYPED).add(5, STEP).add(6, STRING)
            .add(7, new ProtoRegistry().add(8, POSITION).add(9, BYTES)).add(10, STEP);
    /**
     * ROUTE holds a QUERY in both tag 12 and tag 16.
     */
    public static final ProtoRegistry QUERY = new ProtoRegistry()
            .add(1, STRING).add(2, STRING).add(3, STRING);
    /**
     * Legs sit one level down, in tag 9. ROUTE and DIRECTIONS_REQUEST both hold this wrapper in
     * their tag 8, so a route and a request carry legs the same way.
     */
    private static final ProtoRegistry LEGS = new ProtoRegistry().add(9, ROUTE_LEG);
    /**
     * Tag 3 is a TIMESTAMP, so its zone offset defaults to 0. Tag 5 is the endpoint list, and tag
     * 10 an ENDPOINT with its icon.
     */
    public static final ProtoRegistry ROUTE = new ProtoRegistry()
            .add(1, INT).add(2, INT).add(3, TIMESTAMP).add(4, INT).add(5, POINT_LIST).add(8, LEGS)
            .add(10, ENDPOINT).add(11, STRING).add(12, QUERY).add(13, INT)
            .add(14, new ProtoRegistry().add(1, INT)).add(16, QUERY);
    /**
     * Tag 2 holds a whole ROUTE and tag 3 a LOCATION.
     */
    public static final ProtoRegistry ROOT = new ProtoRegistry()
            .add(1, STRING).add(2, ROUTE).add(3, LOCATION).add(4, INT).add(5, INT);
    /**
     * Keeps tags 1, 2, 5 and 8 of ROUTE with the same types and tables.
     */
    public static final ProtoRegistry DIRECTIONS_REQUEST = new ProtoRegistry()
            .add(1, INT).add(2, INT).add(5, POINT_LIST).add(8, LEGS);
    /**
     * A STRING in tag 1 beside the request in tag 2.
     */
    public static final ProtoRegistry SAVED_DIRECTIONS = new ProtoRegistry()
            .add(1, STRING).add(2, DIRECTIONS_REQUEST);
    /**
     * Tag 1 nests a table with a single INT at tag 16, the same shape as RECORD_HEADER and
     * OPTIONS_SCHEMA.
     */
    public static final ProtoRegistry SUMMARY = new ProtoRegistry()
            .add(1, new ProtoRegistry().add(16, INT)).add(2, INT).add(3, LONG);
    /**
     * Tag 9 is untyped. Tags 2 and 10 reuse LOCATION and a one-INT table.
     */
    public static final ProtoRegistry STEP_SUMMARY = new ProtoRegistry()
            .add(1, INT).add(2, LOCATION).add(5, INT).add(7, INT).add(9, UNTYPED)
            .add(10, new ProtoRegistry().add(1, INT)).add(11, BOOL);
    /** Route options: 1 {1 repeated {1 id, 2 label, 3 kind, 4 repeated {6 choice label}, 7 default}}. */
    public static final ProtoRegistry OPTIONS_BLOCK = new ProtoRegistry()
            .add(1, new ProtoRegistry().add(1, new ProtoRegistry().add(1, INT).add(2, STRING)
                    .add(3, INT).add(4, new ProtoRegistry().add(6, STRING)).add(7, INT)))
            .add(2, INT).add(3, INT);

    // Resources (request 39).
    public static final ProtoRegistry RESOURCE_REQUEST = new ProtoRegistry().add(4, STRING);
    /**
     * Tag 1 nests a table whose tag 6 carries raw BYTES beside three scalar fields.
     */
    public static final ProtoRegistry RESOURCE_RESPONSE = new ProtoRegistry()
            .add(1, new ProtoRegistry().add(2, STRING).add(3, INT).add(6, BYTES).add(7, STRING));

    // Panorama (request 40).
    public static final ProtoRegistry OPTIONS_SCHEMA = new ProtoRegistry().add(16, INT);
    /**
     * Tag 33 nests OPTIONS_SCHEMA at 34 and a two-INT table at 37. Tag 17 stays untyped.
     */
    public static final ProtoRegistry REQUEST_SCHEMA = new ProtoRegistry()
            .add(1, STRING).add(2, BYTES).add(17, UNTYPED)
            .add(33, new ProtoRegistry().add(34, OPTIONS_SCHEMA).add(35, INT).add(36, INT)
                    .add(37, new ProtoRegistry().add(39, INT).add(40, INT)))
            .add(51, BOOL);
    /**
     * The table in tag 22 sits inside the one in tag 17 and carries BYTES at 25.
     */
    public static final ProtoRegistry RESPONSE_SCHEMA = new ProtoRegistry()
            .add(2, STRING).add(4, STRING).add(5, STRING)
            .add(17, new ProtoRegistry().add(19, INT)
                    .add(22, new ProtoRegistry().add(23, INT).add(24, INT).add(25, BYTES)));

    // Session (request 49).
    public static final ProtoRegistry STATUS = new ProtoRegistry().add(1, INT).add(2, INT);
    /**
     * The same single field as OPTIONS_SCHEMA: an INT at tag 16.
     */
    public static final ProtoRegistry RECORD_HEADER = new ProtoRegistry().add(16, INT);
    public static final ProtoRegistry REQUEST_PAYLOAD = new ProtoRegistry()
            .add(1, RECORD_HEADER).add(2, new ProtoRegistry().add(3, STRING).add(4, STRING));
    /**
     * Tag 1 wraps REQUEST_PAYLOAD, whose own tag 2 holds only the STRINGs 3 and 4. Tag 2 here is a
     * separate, longer table that also starts with STRINGs at 3 and 4.
     */
    public static final ProtoRegistry SESSION_REQUEST = new ProtoRegistry()
            .add(1, REQUEST_PAYLOAD)
            .add(2, new ProtoRegistry().add(3, STRING).add(4, STRING).add(5, INT).add(6, STRING)
                    .add(7, STRING).add(8, STRING).add(9, INT));
    /**
     * Tags 1, 2 and 3 mix a BOOL, a nested LONG and BYTES pair, and a lone LONG at tag 4.
     */
    public static final ProtoRegistry SESSION_RESPONSE = new ProtoRegistry()
            .add(1, BOOL)
            .add(2, new ProtoRegistry().add(1, LONG)
                    .add(2, new ProtoRegistry().add(3, BYTES).add(4, STRING)))
            .add(3, new ProtoRegistry().add(4, LONG));

    // Point info (request 50) and the key/value request (45).
    public static final ProtoRegistry POINT_INFO_REQUEST = new ProtoRegistry()
            .add(1, UNTYPED).add(3, UNTYPED).add(4, BOOL);
    /**
     * Tag 2 nests a table whose tag 1 is itself a one-INT table.
     */
    public static final ProtoRegistry POINT_INFO_REPLY = new ProtoRegistry()
            .add(1, INT)
            .add(2, new ProtoRegistry().add(1, new ProtoRegistry().add(1, INT)).add(2, STRING));
    public static final ProtoRegistry VALUE_REQUEST = new ProtoRegistry()
            .add(1, new ProtoRegistry().add(2, STRING).add(3, STRING));
    /**
     * Declares no fields.
     */
    public static final ProtoRegistry VALUE_RESPONSE = new ProtoRegistry();

    // Request 43 (Item) sends an empty message; its reply is kept whole.
    public static final ProtoRegistry INCOMING = new ProtoRegistry();
    /**
     * Declares no fields, like INCOMING, but it is a separate instance.
     */
    public static final ProtoRegistry OUTGOING = new ProtoRegistry();

    // Cell and usage records.
    public static final ProtoRegistry CELL_RECORD = new ProtoRegistry()
            .add(1, INT).add(2, STRING).add(4, INT).add(5, INT);
    public static final ProtoRegistry CELL_STATS = new ProtoRegistry()
            .add(1, INT).add(2, INT).add(3, INT).add(4, INT).add(5, INT);
    /**
     * Wraps CELL_STATS in tag 1 with a LONG in tag 2.
     */
    public static final ProtoRegistry CELL_OUTER = new ProtoRegistry().add(1, CELL_STATS).add(2, LONG);
    public static final ProtoRegistry BASIC_FIELDS = new ProtoRegistry()
            .add(1, STRING).add(2, STRING).add(3, INT);
    /**
     * Same STRINGs as BASIC_FIELDS at 1 and 2, but its INT is at tag 4 instead of tag 3.
     */
    public static final ProtoRegistry RECORD_BODY = new ProtoRegistry()
            .add(1, STRING).add(2, STRING).add(4, INT);
    /**
     * Pairs a LONG in tag 1 with a RECORD_BODY in tag 2.
     */
    public static final ProtoRegistry TIMED_ENVELOPE = new ProtoRegistry().add(1, LONG).add(2, RECORD_BODY);
}

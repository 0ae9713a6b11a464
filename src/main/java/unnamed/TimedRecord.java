/*
 * Record of names, labels and numbers stamped with its creation time, encoded into MessageBuffers
 * in two shapes. encodeBasic writes label, tag and priority only when at least one is set, and
 * encodeFull nests name, description and level under the timestamp. Equality and hashing use the
 * name alone. getInstance lazily creates one shared record with every string null and every number
 * -1.
 */
package unnamed;

public final class TimedRecord {
    private final long timestamp;
    private final String name;
    private final String description;
    private final int priority;
    private final int level;
    private final String label;
    private final String tag;
    /**
     * Shared record returned by getInstance; created on the first call with a plain null check.
     */
    private static TimedRecord instance;

    private TimedRecord( final String name, final String description, final int priority, final int id, final int level, final String label, final String tag ) {
        this.name = name;
        this.description = description;
        this.priority = id;
        this.level = level;
        this.label = label;
        this.tag = tag;
        this.timestamp = System.currentTimeMillis();
    }

    public final boolean isEmpty() {
        return false;
    }

    public static TimedRecord getInstance() {
        if ( instance == null ) {
            instance = new TimedRecord( null, null, -1, -1, -1, null, null );
        }
        return instance;
    }
    
    public final int hashCode() {
        return this.name != null ? this.name.hashCode() : 0;
    }

    public final boolean equals( final Object o ) {
        if ( this != o ) {
            if ( o == null ) {
                return false;
            }
            if ( this.getClass() != o.getClass() ) {
                return false;
            }
            final TimedRecord other = (TimedRecord) o;
            // Two records with the same name are equal even if every other field and the timestamp
            // differ.
            return this.name != null ? this.name.equals( other.name ) : other.name == null;
        }
        return true;
    }

    public final MessageBuffer encodeBasic() {
        final MessageBuffer message = new MessageBuffer( MessageSchema.BASIC_FIELDS );
        boolean noFields = true;
        if ( !StringUtil.isEmpty( this.label ) ) {
            noFields = false;
            message.setString( 1, this.label );
        }
        if ( !StringUtil.isEmpty( this.tag ) ) {
            noFields = false;
            message.setString( 2, this.tag );
        }
        if ( this.priority != -1 ) {
            noFields = false;
            message.setInt( 3, this.priority );
        }
        // Returns null rather than an empty message when label and tag are empty and priority is
        // -1.
        return noFields ? null : message;
    }

    public final MessageBuffer encodeFull() {
        final MessageBuffer message = new MessageBuffer( MessageSchema.TIMED_ENVELOPE );
        message.setLong( 1, this.timestamp );

        final MessageBuffer details = new MessageBuffer( MessageSchema.RECORD_BODY );
        details.setString( 1, this.name );
        details.setString( 2, this.description );
        // The body leaves field 3 unwritten; level goes to field 4.
        details.setInt( 4, this.level );

        message.setMessage( 2, details );
        return message;
    }
}

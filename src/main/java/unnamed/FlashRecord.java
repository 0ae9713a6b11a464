package unnamed;

/**
 * The stored bytes of a tile in the flash cache, attached to its index entry (TimedRecord2).
 */
public final class FlashRecord {
}

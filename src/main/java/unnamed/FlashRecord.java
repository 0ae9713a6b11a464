package unnamed;

/**
 * The stored bytes of a tile in the flash cache, attached to its index entry (TileCacheEntry).
 */
public final class FlashRecord {
}

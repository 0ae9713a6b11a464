package unnamed;

/**
 * A failed file write or delete. offset is what the write reports instead of a length: -2 when
 * free space was too small, -1 for any other failure. Unchecked, so FileStore's members need not
 * declare it.
 */
public class StorageException extends RuntimeException {
    public final int offset;

    public StorageException(String message, int offset) {
        super(message);
        this.offset = offset;
    }
}

package unnamed;

/**
 * A failed file write or delete. errorCode is what the write reports instead of a length: -2 when
 * free space was too small, -1 for any other failure. Unchecked, so FileStore's members need not
 * declare it.
 */
public class StorageException extends RuntimeException {
    /**
     * Callers tell full storage from other failures by this code, not by the message.
     */
    public final int errorCode;

    public StorageException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}

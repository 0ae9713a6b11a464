/*
 * Contract for key-addressed storage with separate calls for records and blobs, plus prefix
 * listing and deletion, size lookup, clearing and flush.
 */
package unnamed;

public interface FileStore {
    boolean writeRecord(String key, byte[] data);

    int writeBlob(byte[] data, String key);

    int saveBlob(byte[] data, String key);

    boolean tryDeleteBlob(String key);

    void deleteBlobsByPrefix(String prefix);

    void clearRecords();

    void flush();

    int sizeOf(String key);

    void deleteBlob(String key);

    byte[] load(String key);

    byte[] readRecord(String key);

    String[] list(String prefix);
}

package unnamed;

public interface FileStore {
    boolean store(String key, byte[] data);

    int writeBlob(byte[] data, String key);

    int saveBlob(byte[] data, String key);

    boolean tryDeleteBlob(String key);

    void deleteBlobsByPrefix(String prefix);

    void clear();

    void flush();

    int sizeOf(String key);

    void deleteBlob(String key);

    byte[] load(String key);

    byte[] readBytes(String key);

    String[] list(String prefix);
}

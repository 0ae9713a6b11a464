/*
 * Single-method sink that stores a byte array under a string key.
 */
package unnamed;

public interface ResourceWriter {
    void write(String key, byte[] data);
}

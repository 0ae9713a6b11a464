/*
 * Keeps one key string cached and persisted in the file store. The getter loads it on first use,
 * falling back to an empty string, and the setter writes and flushes only a non-empty key that
 * differs from the cached one.
 */
package unnamed;

public final class PlatformKeyStore {
	private static String platformKey;
	private static FileStore store = Platform.getInstance().getFileStore();

	public static synchronized void setPlatformKey(String key) {
		if (!StringUtil.isEmpty(key) && !key.equals(platformKey)) {
			store.writeRecord("GlsPlatformKey", key.getBytes());
			store.flush();
			platformKey = key;
		}

	}

	public static synchronized String getPlatformKey() {
		if (platformKey == null) {
			byte[] keyBytes = store.readRecord("GlsPlatformKey");
			if (keyBytes != null) {
				platformKey = new String(keyBytes);
			} else {
				platformKey = "";
			}
		}

		return platformKey;
	}
}

/*
 * Stores named byte blobs as flat files under a root URL with the JSR 75 FileConnection API, while
 * the record-style calls (flush, clearRecords, readRecord, writeRecord) pass unchanged to a
 * wrapped FileStore. writeBlob, load, sizeOf, deleteBlob and deleteBlobsByPrefix map each name
 * through toFileName, and list strips the "ds" prefix back off the names it finds. Each blob
 * operation opens its own connection and closes it in a finally block through
 * SearchResult.closeConnection. Static helpers report whether file access is usable and search the
 * device roots for a writable folder whose URL can serve as the root.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

/**
 * Class implementing FileStore based on the JSR 75 API
 * 
 */
public final class FileStorage implements FileStore {

	/**
	 * Receives only the record-style calls; the blob methods never touch it.
	 */
	private final FileStore delegate;

	/**
	 * File names are appended to this URL with no separator added, so it is expected to end with
	 * '/'.
	 */
	private final String rootUrl;

	/**
	 * Constructor
	 * 
	 * @param prefixUrl url which will be prefixed to file names
	 */
	public FileStorage(final String prefixUrl, FileStore store) {
		this.delegate = store;
		this.rootUrl = prefixUrl;
	}
	
	public final void flush() {
		delegate.flush();
	}

	public final void clearRecords() {
		delegate.clearRecords();
	}

	public final byte[] readRecord(final String name) {
		return delegate.readRecord(name);
	}

	public final boolean writeRecord(final String name, final byte[] content) {
		return delegate.writeRecord(name, content);
	}
	
	
	/**
	 * Returns whether the file connection API is present and file access is not denied
	 * 
	 * @param m
	 *            MIDlet
	 * @return true if API is available, false otherwise
	 */
	public static boolean isFileApiAvailable(MIDlet m) {
		// A -1 from getFilePermissions (undecided) still counts as available; only an outright
		// denial (0) disables file access.
		return System.getProperty("microedition.io.file.FileConnection.version") != null
				&& getFilePermissions(m) != 0;
	}

	/**
	 * Returns file permissions
	 * 
	 * @param m
	 *            MIDlet
	 * @return 1 if read and write are allowed, 0 if either is denied, -1 otherwise.
	 */
	public static int getFilePermissions(MIDlet m) {
		// checkPermission gives 1 for allowed, 0 for denied and -1 when undecided. For example,
		// read 1 and write -1 falls through to -1.
		int read = m.checkPermission("javax.microedition.io.Connector.file.read");
		int write = m.checkPermission("javax.microedition.io.Connector.file.write");
		if (read == 1 && write == 1) {
			return 1;
		} else if (read == 0 || write == 0) {
			return 0;
		} else {
			return -1;
		}
	}

	public final boolean tryDeleteBlob(String name) {
		// deleteBlob also returns normally when no such file exists, so true means no failure, not
		// that a file was removed.
		try {
			deleteBlob(name);
			return true;
		} catch (StorageException se) {
			return false;
		}
	}
	
	public final int saveBlob(byte[] content, String name) {
		try {
			// The result is the byte count on success, or the StorageException code (-1 or -2 from
			// writeBlob) on failure.
			return writeBlob(content, name);
		} catch (StorageException e) {
			return e.errorCode;
		}
	}
	
	/**
	 * Slashes become underscores, so a name maps to one flat file. Every file gets the "ds" prefix
	 * that list and deleteBlobsByPrefix filter on.
	 */
	private static String toFileName(String name) {
		// Example: "tiles/3" becomes "tiles_3" and is stored as "dstiles_3".
		if (name.indexOf('/') != -1) {
			name = StringUtil.join(StringUtil.split(name, '/'), '_');
		}
		return "ds" + name;
	}
	
	public final void deleteBlobsByPrefix(String prefix) {
		FileConnection fc = null;
		try {
			fc = (FileConnection)Connector.open(rootUrl, Connector.READ_WRITE);
			// Hidden files are excluded from the listing (second argument false), and listed names
			// are relative, so each one is appended to rootUrl.
			Enumeration en = fc.list(toFileName(prefix) + "*", false);
			while (en.hasMoreElements()) {
				FileConnection fcn = (FileConnection)Connector.open(rootUrl + en.nextElement(), Connector.READ_WRITE);
				// An IOException from any open or delete ends the loop and is swallowed, leaving
				// the remaining matches in place.
				try {
					fcn.delete();
				} finally {
					fcn.close();
				}
			}
			fc.close();
		} catch (IOException e) {
		} finally {
			SearchResult.closeConnection(fc);
		}
	}

	public final int sizeOf(String name) {
		FileConnection fc = null;
		final String path = toFileName(name);
		try {
			fc = (FileConnection)Connector.open(rootUrl + path, Connector.READ);
			long fileSize = fc.fileSize();
			// A size above Integer.MAX_VALUE wraps when cast: 4294967296 becomes 0, which is below
			// fileSize, so the result is clamped to Integer.MAX_VALUE.
			int size = (int) fileSize;
			if (fileSize > size) {
				size = Integer.MAX_VALUE;
			}
			return size;
		} catch (IOException ioe) {
			// Any failure to open or query the file gives -1.
			return -1;
		} finally {
			SearchResult.closeConnection(fc);
		}
	}

	/**
	 * Write content of file
	 */
	public final int writeBlob(byte[] content, String name) throws StorageException {
		final String path = toFileName(name);
		if (content == null) {
			// A null content writes an empty file and returns 0.
			content = new byte[0];
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection)Connector.open(rootUrl + path, Connector.READ_WRITE);
			// FileConnection.create throws if the file already exists, so an existing file is
			// deleted first, which also drops any longer old content.
			if (fc.exists()) {
				fc.delete();
			}
			fc.create();
			OutputStream os = fc.openOutputStream();
			os.write(content);
			os.close();
			return content.length;
		} catch (IOException ioe) {
			// The error code is -2 when the free space is below the content length (e.g. 500 bytes
			// free for 2000 bytes of content), letting callers tell full storage from other
			// errors, which give -1.
			throw new StorageException(ioe.getMessage(),
					(fc != null && fc.availableSize() < content.length) ? -2 : -1);
		} catch (IllegalArgumentException e) {
			// Connector.open throws IllegalArgumentException for a malformed URL; it is mapped to
			// the same -1 code.
			throw new StorageException(e.getMessage(), -1);
		} finally {
			SearchResult.closeConnection(fc);
		}
	}
	
	public final void deleteBlob(String name) throws StorageException {
		FileConnection fc = null;
		final String path = toFileName(name);
		try {
			fc = (FileConnection)Connector.open(rootUrl + path, Connector.READ_WRITE);
			// A missing file is not an error: the method returns without deleting anything.
			if (fc.exists()) {
				fc.delete();
				return;
			}
		} catch (IOException ioe) {
			throw new StorageException(ioe.getMessage(), -1);
		} finally {
			SearchResult.closeConnection(fc);
		}
	}

	public final byte[] load(String name) {
		byte[] content = null;
		FileConnection fc = null;
		final String path = toFileName(name);
		try {
			// Returns null when the file is missing or cannot be opened.
			fc = (FileConnection)Connector.open(rootUrl + path, Connector.READ);
			if (fc.exists()) {
				DataInputStream in = fc.openDataInputStream();
				// The whole file is read into one array sized from fileSize.
				content = new byte[(int) fc.fileSize()];
				in.readFully(content);
				in.close();
			}
			return content;
		} catch (IOException ioe) {
			return content;
		} catch (IllegalArgumentException e) {
			return content;
		} finally {
			SearchResult.closeConnection(fc);
		}
	}
	
	public final String[] list(String prefix) {
		Enumeration en = null;
		FileConnection fc = null;
		String[] result;
		try {
			fc = (FileConnection)Connector.open(rootUrl, Connector.READ);
			// The prefix is used as given, not through toFileName, and the returned names keep the
			// stored form: for prefix "tiles", the file "dstiles_3" is returned as "tiles_3".
			en = fc.list("ds" + prefix + "*", false);
			Vector names = new Vector();
			while (en != null && en.hasMoreElements()) {
				names.addElement(((String)en.nextElement()).substring("ds".length()));
			}
			result = new String[names.size()];
			names.copyInto(result);
			return result;
		} catch (IOException ioe) {
			// A failure gives an empty array, never null.
			return new String[0];
		} finally {
			SearchResult.closeConnection(fc);
		}
	}

	/**
	 * Returns the URL of a usable folder named subdir on the first writable directory found,
	 * creating the folder when needed, or null.
	 */
	public static String findWritableRoot(MIDlet m, String subdir) {
		Enumeration roots;
		try {
			roots = FileSystemRegistry.listRoots();
			// Without outright read permission (1) nothing is searched and the result is null.
			if (m.checkPermission("javax.microedition.io.Connector.file.read") == 1) {
				Vector dirs = new Vector();
				while (roots.hasMoreElements()) {
					FileConnection fc = null;
					String dir = (String)roots.nextElement();
					try {
						fc = (FileConnection)Connector.open("file:///" + dir, Connector.READ);
						// Only roots with more than 1 MB (1048576 bytes) free become candidates.
						if (fc.availableSize() > 1024 * 1024) {
							dirs.addElement(dir);
						}
					} catch (IOException e) {
						// A root that fails to open (e.g. an absent memory card) is skipped.
					} finally {
						SearchResult.closeConnection(fc);
					}
				}
			
				// dirs works as a queue: the head is taken and subfolders are appended at the end,
				// so the search is breadth-first.
				while (dirs.size() > 0) {
					String path = (String)dirs.elementAt(0);
					dirs.removeElementAt(0);
					FileConnection thisRoot = null;
					try {
						final String rootUrl = "file:///" + path;
						thisRoot = (FileConnection)Connector.open(rootUrl, Connector.READ_WRITE);
						if (thisRoot.isDirectory() && thisRoot.canWrite()) {
							String phoneDir = thisRoot.getURL() + subdir + "/";
							FileConnection fc = (FileConnection)Connector.open(phoneDir, Connector.READ_WRITE);
							// While subdir exists but is not a writable folder, numbered names are
							// tried; the counter is increased before the next open, so the order
							// is "maps/", "maps1/", "maps2/" for subdir "maps". The one-argument
							// Connector.open uses READ_WRITE mode.
							for (int i = 0; fc.exists() && (!fc.canWrite() || !fc.isDirectory()); fc = (FileConnection)Connector
									.open(thisRoot.getURL() + subdir + i + "/")) {
								fc.close();
								i++;
							}
							// The URL returned is that of the folder found or created, ending in
							// '/'.
							if (!fc.exists()) fc.mkdir();
							String url = fc.getURL();
							fc.close();
							return url;
						} else {

							int i = 0;
							// Counts the slashes in path to limit depth: "E:/" has 1 and
							// "E:/Data/" has 2, so their subfolders are queued, while
							// "E:/Data/Apps/" has 3 and is not expanded.
							int p = path.indexOf('/', 0);
							while (p != -1) {
								i++;
								p = path.indexOf('/', p + 1);
							}
							if (i < 3) {
								
								Enumeration contents = thisRoot.list();
								while (contents != null && contents.hasMoreElements()) {
									FileConnection cfc = null;
									try {
										String name = (String)contents.nextElement();
										cfc = (FileConnection)Connector.open(thisRoot.getURL() + name, Connector.READ);
										if (cfc.isDirectory()) {
											StringBuffer childPath = new StringBuffer();
											// Both end in '/', as roots and listed folders do.
											childPath.append(path);
											childPath.append(name);
											dirs.addElement(childPath.toString());
										}
									} finally {
										SearchResult.closeConnection(cfc);
									}
								}
							}
						}
					} finally {
						SearchResult.closeConnection(thisRoot);
					}
				}
			}
		} catch (SecurityException se) {
			// Security and all other exceptions are logged and end the search with null.
			Logger.logError("JSR211", se);
		} catch (Exception e) {
			Logger.logError("FLASH", e);
		}
		return null;
	}

}

/*
 * Keeps downloaded icon images keyed by a long id and gives each one a private-use character from
 * a fixed pool, so text drawing can render it as a glyph through accepts, drawGlyph and the width
 * methods. Two hashtables index the same SessionCore entries by id and by char; freeChars holds
 * the chars not yet handed out, and ids holds the ordered id list that getIds, evictUnused and
 * save walk up to the first zero. store takes a char from the pool, evictUnused gives dropped
 * entries' chars back, and reset empties everything. The constructor restores entries from a saved
 * block, and save writes them back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IconCache implements KeyHandler {

	// Each cached icon is drawn through its own private-use character, starting at 0xEC00.
	public  static final char CHAR_LIMIT = (char)Math.min(60466, 60671);  
	private static final char CHAR_BASE  = (char)60416;

	/**
	 * store takes chars from the head; evictUnused appends freed chars at the end.
	 */
	private Vector freeChars;

	private Hashtable entriesByChar;

	private Hashtable entriesById;

	/**
	 * Maximum number of entries, also the length of the ids array built by evictUnused.
	 */
	public  int  capacity;
	
	private long[] ids;      // Ordered list of ids in cache
	public  int    version;

	
	private static boolean isNegativeId(long id) {
		return id < 0;
	}

	/**
	 * Returns the raw icon data stored for the id, or null.
	 */
	public final byte[] getIconData(long id) {
		SessionCore rec = findById(id);
		return rec == null ? null : rec.rawData;
	}

	public final char getChar(long id) {
		SessionCore entry = findById(id);
		return entry != null?SessionCore.getIconChar(entry):CHAR_BASE;
	}
	public final void setVersion (int nextVersion) {
		// A different version discards all entries and ids; the same version keeps them.
		if (version != nextVersion) {
			reset();
			version = nextVersion;
		} 
	}

	public final boolean accepts(char c) {
		return findByChar(c) != null;
	}

	public final boolean drawGlyph(char c, CanvasPainter graphics, int x, int y) {
		SessionCore rec = findByChar(c);
		if (rec != null && SessionCore.getIconImage(rec) != null) {
			graphics.drawImageAt(SessionCore.getIconImage(rec), x, y);
			return true;
		} else {  
			return false;
		}
	}

	public final int getAdvanceWidth(char c) {
		SessionCore rec = findByChar(c);
		return rec == null ? 0 : SessionCore.getIconImage(rec).getWidth();
	}

	public final int getLeftBearing(char c) {
		SessionCore rec = findByChar(c);
		return rec == null ? 0 : SessionCore.getIconImage(rec).getHeight();
	}

	public final String getName() {
		// Builds a string of every char currently in use, in hashtable order.
		StringBuffer name = new StringBuffer();
		Enumeration en = entriesByChar.keys();
		while (en.hasMoreElements()) {
			name.append((char)((Integer)en.nextElement()).intValue());
		}
		return name.toString();
	}
	
	private SessionCore findById(long id) {
		return (SessionCore)entriesById.get(new Long(id));
	}

	private SessionCore findByChar(char c) {
		return (SessionCore)entriesByChar.get(new Integer(c));
	}
	//Called by the constructor and setVersion
	private void reset() {
		version = -1;
		entriesByChar = new Hashtable();
		entriesById   = new Hashtable();
		ids = new long[0];

		int charCursor = CHAR_BASE;
		// The pool is refilled with CHAR_BASE up to CHAR_BASE + capacity - 1; capacity 20 gives
		// 60416 to 60435.
		freeChars = new Vector(capacity);
		while (charCursor < CHAR_BASE + capacity) {
			freeChars.addElement(new Integer(charCursor));
			charCursor++;
		}
	}

	/**
	 * Copies the non-negative ids that come before the first zero id.
	 * @return
	 */
	public final long[] getIds() {
		int length = 0;
		// Counting stops at the first zero id and skips negative ids: ids {5, -2, 7, 0, 9} give
		// {5, 7}.
		for (int i = 0; i < ids.length && ids[i] != 0L; i++) {
			if (!isNegativeId(ids[i])) {
				length++;
			}
		}
		long[] result = new long[length];
		int idsPos = 0;
		int resultPos = 0;
		// No zero check is needed here, because the loop stops once length ids are copied.
		while (resultPos < length) {
			long id = ids[idsPos];
			if (!isNegativeId(id)) {
				result[resultPos] = id;
				resultPos++;
			}
			idsPos++;
		}
		return result;
	}

	/**
	 * Keeps the ids of the given table, up to the capacity, and the old ids that still fit;
	 * all other entries are dropped and their chars freed.
	 * @return the ids of the table that did not fit, or null
	 */
	public final Hashtable evictUnused(Hashtable cachedSet) {
		long[] updated = new long[capacity];
		Hashtable evicted = null;
	
		int i = 0;
		// Non-zero keys of the table fill updated first, in enumeration order; keys beyond
		// capacity go into the returned table.
		for (Enumeration en = cachedSet.keys(); en.hasMoreElements();) {
			Long cacheKey = (Long)en.nextElement();
			if (cacheKey.longValue() != 0L) {
				if (i < capacity) {
					updated[i] = cacheKey.longValue();
					i++;
				} else {
					if (evicted == null) evicted = new Hashtable();
					evicted.put(cacheKey, cacheKey);
				}
			}
		}
		
		// Old ids then fill any remaining slots. Example: capacity 3, table {4, 5} and old ids {5,
		// 6, 7} give [4, 5, 6], while 7 has no room and its entry and char are released.
		for (int itemId = 0; itemId < ids.length && ids[itemId] != 0L; itemId++) {
			long cacheKey = ids[itemId];
			if (!isNegativeId(cacheKey) && (cachedSet.containsKey(new Long(cacheKey)) || 
					i < updated.length) ) {    
				if (!cachedSet.containsKey(new Long(cacheKey)))		{
					updated[i] = cacheKey;
					i++;
				} 
			} else {
				SessionCore cacheItem = findById(cacheKey);
				if (cacheItem != null) {
					freeChars.addElement(new Integer(SessionCore.getIconChar(cacheItem)));  
					entriesByChar.remove(new Integer(SessionCore.getIconChar(cacheItem)));
					entriesById.remove(new Long(cacheKey));
				}
			}
		}
		// Unfilled trailing slots stay 0, which ends the list for getIds and save.
		ids = updated;
		return evicted;
	}

	public final SessionCore store(byte[] rawData, long id) {
		// A zero id or null data stores nothing and returns null.
		if (id != 0L && rawData != null) {
			SessionCore duplicate = findById(id);
			if (duplicate != null) {
				// A known id only gets its data replaced and keeps its char.
				duplicate.rawData      = rawData;
				return duplicate;
			} else if (!freeChars.isEmpty()) {
				char  flag = (char)((Integer)freeChars.firstElement()).intValue();
				freeChars.removeElementAt(0);
				SessionCore entry = new SessionCore(this, rawData, id, flag, null);
				entriesByChar.put(new Integer(flag), entry);
				entriesById.put(new Long(id), entry);
                return entry;
            }
		}
		return null; //no free char left

	}
		
	public IconCache(int max) {
		// The pool size bounds capacity, so a larger max gives 50.
		capacity =  Math.min(max, CHAR_LIMIT - CHAR_BASE);
		reset();

		FileStore fileStore = Platform.getInstance().getFileStore();
		if (Preferences.read(fileStore, "SAVED_REMOTE_ICONS_DATA_BLOCK") != null) {
			MessageBuffer data = new MessageBuffer(MessageSchema.ICON_CACHE);
			try {
				data.parse(fileStore.load("SAVED_REMOTE_ICONS_DATA_BLOCK"));
			} catch (IOException ioe) {
				// A parse failure leaves the empty cache from reset, with version -1.
				return;
			}
			version = data.getInt(17);
			int count = data.getCount(1);
			ids = new long[count];
			for (int index = 0; index < count; index++) {
				MessageBuffer info = data.getMessageAt(1, index);
				byte[] rawData = info.getBytes(3);
				long id = info.getLong(2);
				ids[index] = id;
				// Saved ids keep their order; once the pool is empty, store returns null and those
				// ids stay in ids without an entry.
				store(rawData, id);						
			}
		}
	}

	public final void save() {
		try {
			FileStore fileStore = Platform.getInstance().getFileStore();
			MessageBuffer data = new MessageBuffer(MessageSchema.ICON_CACHE);
			data.setInt(17, version);
			for (int i = 0; i < ids.length; i++) {
				long id = ids[i];
				// a zero id ends the list
				if (id == 0L) {
					break;
				} else if (!isNegativeId(id)) {
					SessionCore icon = findById(id);
					if (icon != null) {
						MessageBuffer iconData = data.newMessage(1);
						iconData.setLong(2, icon.iconId);
						iconData.setBytes(3, icon.rawData);
						data.addMessage(1, iconData);
					}
				}
			}
			int count = data.getCount(1);
			// With more than four icons added, the element at the last index is removed, so six
			// icons become five.
			if (count > 4) data.removeAt(1, count - 1);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			data.writeTo(buf);
			// The write goes through saveBlob, which turns storage failures into a negative return
			// value that is ignored here.
			fileStore.saveBlob(buf.toByteArray(), "SAVED_REMOTE_ICONS_DATA_BLOCK");
		} catch (IOException ioe) {
		}
	}
}

/*
 * Keeps a most-recently-used list of trimmed, lowercased strings, oldest first and newest last,
 * capped at maxSize and stored as a blob named "MRUMemory_" plus the list name. Each list
 * registers itself with Preferences and under its name in a static registry, where find and
 * getOrCreate look it up. Entries are read lazily by ensureLoaded on first access and written back
 * whole by persist after each change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectList implements Persistable2 {
   private final String memoryName;
   public final int maxSize;
   public final Vector items;
   /**
    * True once ensureLoaded has tried the store, even when reading failed; trimHistory resets it.
    */
   private boolean loaded;
   private static final Hashtable registry = new Hashtable();

   /**
    * Maps 0 to the newest entry: with 5 entries, 0 gives 4.
    */
   public final int indexFromEnd(int i) {
      return this.getCount() - i - 1;
   }

   private ObjectList(String name, int maxSize, boolean ignored) {
      this(name, maxSize);
   }

   /**
    * Newest entry first.
    */
   public final String[] toArray() {
      int count = this.getCount();
      String[] result = new String[count];

      for(int i = 0; i < count; ++i) {
         result[i] = this.getEntry(this.indexFromEnd(i));
      }

      return result;
   }

   /**
    * A new list gets a capacity of 20; its constructor registers it, so later lookups find it.
    */
   public static ObjectList getOrCreate(String key) {
      ObjectList list = find(key);
      return list == null?new ObjectList(key, 20, false):list;
   }

   public static ObjectList find(String key) {
      return (ObjectList)registry.get(key);
   }

   /** Frees the loaded entries when memory runs low; the next use reads them back from the store. */
   public final void trimHistory() {
      this.loaded = false;
      this.items.removeAllElements();
   }

   public final int getCount() {
      this.ensureLoaded();
      return this.items.size();
   }

   /**
    * Does not load by itself, so callers call getCount first; i counts from the oldest entry.
    */
   public String getEntry(int i) {
      return (String)this.items.elementAt(i);
   }

   /**
    * Normalized as in addEntry so the stored form matches.
    */
   public void remove(String key) {
      if(key != null) {
         this.ensureLoaded();
         String normalized = key.trim().toLowerCase();
         if(this.items.removeElement(normalized)) {
            this.persist();
         }

      }
   }

   /**
    * Repeating the newest entry changes nothing but still returns true. Otherwise an older copy is
    * moved to the end and, when full, the oldest entry goes. E.g. maxSize 3 with a, b, c: adding
    * "B " gives a, c, b; then adding "d" gives c, b, d.
    */
   public boolean addEntry(String entry) {
      if(!StringUtil.isEmpty(entry) && !StringUtil.isEmpty(entry.trim())) {
         String normalized = entry.trim().toLowerCase();
         this.ensureLoaded();
         if(this.items.size() <= 0 || !this.items.lastElement().equals(normalized)) {
            this.items.removeElement(normalized);
            if(this.items.size() >= this.maxSize) {
               this.items.removeElementAt(0);
            }

            this.items.addElement(normalized);
            this.persist();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * E.g. 25 stored entries with maxSize 20 keep those at positions 5 to 24, skipping any already
    * present.
    */
   public void readFrom(DataInputStream stream) throws IOException {
      int count = stream.readUnsignedShort();

      // only the last maxSize entries are kept
      for(int i = 0; i < count; ++i) {
         String entry = stream.readUTF();
         if(i >= count - this.maxSize && !this.items.contains(entry)) {
            this.items.addElement(entry);
         }
      }

   }

   /**
    * Writes the count as a short, then the entries oldest first, the order readFrom expects.
    */
   public void writeTo(DataOutputStream stream) throws IOException {
      int i = 0;
      int size = this.items.size();
      stream.writeShort(size);

      while(i < size) {
         stream.writeUTF((String)this.items.elementAt(i));
         ++i;
      }

   }

   public ObjectList(String name, int maxSize) {
      this.items = new Vector();
      if(maxSize < 1) {
         throw new IllegalArgumentException("maxSize < 1: " + maxSize);
      } else {
         // The registry key is the plain name; a second list with the same name replaces the first
         // there.
         this.memoryName = "MRUMemory_" + name;
         this.maxSize = maxSize;
         Preferences.register(this);
         registry.put(name, this);
      }
   }

   /**
    * A failed write is only logged; the entries in memory stay as they are.
    */
   public final void persist() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         this.writeTo(new DataOutputStream(bytes));
         byte[] data = bytes.toByteArray();
         Platform.getInstance().getFileStore().saveBlob(data, this.memoryName);
      } catch (IOException e) {
         Logger.logError("MEMORY", e);
      }

   }

   public final void ensureLoaded() {
      if(!this.loaded) {
         // Set before reading so a failure is not retried; with no stored data the list stays
         // empty.
         this.loaded = true;

         try {
            DataInputStream stream = Preferences.read(this.memoryName);
            if(stream != null) {
               this.readFrom(stream);
            }
         } catch (IOException e) {
            // On a read error the stored blob is overwritten with null and any entries already
            // read are dropped.
            Logger.logError("MEMORY", e);
            this.loaded = true;
            Platform.getInstance().getFileStore().saveBlob(null, this.memoryName);
            this.items.removeAllElements();
         }

      }
   }
}

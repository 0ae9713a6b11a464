/*
 * Checks two storage paths outside the emulator host, each supplied with emulator services built
 * from dynamic proxies. Setup registers an emulator whose record store manager keeps records in
 * memory, so a second RecordFileStore sees what the first wrote and flushed. The blob-folder test
 * registers a file connector and a file-system registry, both proxies over a table of folders, and
 * checks which folder URL FileStorage.findWritableRoot returns when the first root fails and the
 * second can't be written.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.util.MemoryRecordStoreManager;

/** The record store: records and blobs read back after it is opened again. */
public class PlatformTest {

  /**
   * RecordStore asks MIDletBridge's emulator for its record store manager: an emulator that
   * only answers that is enough for RMS outside the host.
   */
  @BeforeClass
  public static void setUpRecordStores() {
    // The in-memory manager lives as long as the JVM, which is what lets the reopened store in the
    // test below read the records back.
    final RecordStoreManager manager = new MemoryRecordStoreManager();
    MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(
        PlatformTest.class.getClassLoader(), new Class[] { MicroEmulator.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("checkPermission")) {
              // 1 is the MIDP value for a granted permission.
              return Integer.valueOf(1);
            }
            return method.getName().equals("getRecordStoreManager") ? manager : null;
          }
        });
    // The manager is initialised with the proxy emulator before that emulator is handed to
    // MIDletBridge for RecordStore to find.
    manager.init(emulator);
    MIDletBridge.setMicroEmulator(emulator);
  }

  @Test
  public void recordsAndBlobsReadBackAfterReopen() {
    FileStore store = new RecordFileStore();
    store.writeRecord("LAST_VERSION", new byte[] { 1, 2 });
    assertEquals(3, store.saveBlob(new byte[] { 7, 8, 9 }, "HOTKEYS0"));
    // A second save under the same name replaces the first: the reopened store loads {5}, not {7,
    // 8, 9}.
    store.saveBlob(new byte[] { 5 }, "HOTKEYS0");
    // The flush comes before a second store is opened on the same records.
    store.flush();

    FileStore reopened = new RecordFileStore();
    assertArrayEquals(new byte[] { 1, 2 }, reopened.readRecord("LAST_VERSION"));
    assertArrayEquals(new byte[] { 5 }, reopened.load("HOTKEYS0"));
    // Deleting by the prefix HOTKEYS removes HOTKEYS0, so it then loads as null.
    reopened.deleteBlobsByPrefix("HOTKEYS");
    assertNull(reopened.load("HOTKEYS0"));
  }

  /**
   * The blob folder on a phone whose card is absent (its root fails to open) and whose other root
   * can't be written: the search goes on to that root's folders. The phone's file API rejects a
   * URL with an empty folder name ("//"), as such APIs do.
   */
  @Test
  public void blobFolderIsFoundPastAnAbsentCardInAFolderOfAReadOnlyRoot() {
    // Maps each folder path to whether it can be written; the card root is absent from the table
    // because opening it throws.
    final Hashtable<String, Boolean> folders = new Hashtable<String, Boolean>(); // writable
    folders.put("phone/", Boolean.FALSE);
    folders.put("phone/music/", Boolean.TRUE);
    final Class[] connection = { FileConnection.class };
    final InvocationHandler files = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
        final String url = (String) args[0];
        final String path = url.substring("file:///".length());
        if (path.startsWith("card/")) {
          throw new IOException("no card");
        }
        if (path.indexOf("//") != -1) {
          throw new IllegalArgumentException(url);
        }
        return Proxy.newProxyInstance(getClass().getClassLoader(), connection,
            new InvocationHandler() {
              public Object invoke(Object c, Method m, Object[] a) {
                String name = m.getName();
                if (name.equals("availableSize")) {
                  // 4 << 20 reports 4194304 bytes free for every folder.
                  return Long.valueOf(4 << 20);
                } else if (name.equals("exists") || name.equals("isDirectory")) {
                  // A folder exists, and is a directory, only if the table has its path.
                  return Boolean.valueOf(folders.containsKey(path));
                } else if (name.equals("canWrite")) {
                  return Boolean.valueOf(Boolean.TRUE.equals(folders.get(path)));
                } else if (name.equals("getURL")) {
                  return url;
                } else if (name.equals("mkdir")) {
                  // mkdir records the new folder as writable, so a later exists or canWrite on it
                  // answers true.
                  folders.put(path, Boolean.TRUE);
                } else if (name.equals("list")) {
                  Vector<String> children = new Vector<String>();
                  for (String folder : folders.keySet()) {
                    // Lists every deeper path as a suffix, not only direct children: for phone/ it
                    // gives music/, and after a mkdir of phone/music/data/ also music/data/.
                    if (folder.startsWith(path) && folder.length() > path.length()) {
                      children.addElement(folder.substring(path.length()));
                    }
                  }
                  return children.elements();
                }
                return null;
              }
            });
      }
    };
    // Routes every file: URL opened through the connector to the handler above.
    ImplFactory.registerGCF("file", Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { ConnectorDelegate.class }, files));
    ImplFactory.register(FileSystemRegistryDelegate.class, Proxy.newProxyInstance(
        getClass().getClassLoader(),
        new Class[] { FileSystemRegistryDelegate.class, Implementation.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            // Every registry call returns the roots card/ then phone/, so the card is tried first.
            return Collections.enumeration(Arrays.asList("card/", "phone/"));
          }
        }));
    MIDlet midlet = new MIDlet() {
      protected void startApp() {
      }

      protected void pauseApp() {
      }

      protected void destroyApp(boolean unconditional) {
      }
    };
    assertEquals("file:///phone/music/data/", FileStorage.findWritableRoot(midlet, "data"));
  }
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** The record store: records and blobs read back after it is opened again. */
public class PlatformTest {

  /**
   * RecordStore asks MIDletBridge's emulator for its record store manager: an emulator that
   * only answers that is enough for RMS outside the host.
   */
  @BeforeClass
  public static void setUpRecordStores() {
    final RecordStoreManager manager = new MemoryRecordStoreManager();
    MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(
        PlatformTest.class.getClassLoader(), new Class[] { MicroEmulator.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getName().equals("getRecordStoreManager") ? manager : null;
          }
        });
    manager.init(emulator);
    MIDletBridge.setMicroEmulator(emulator);
  }

  @Test
  public void recordsAndBlobsReadBackAfterReopen() {
    FileStore store = new RecordFileStore();
    store.store("LAST_VERSION", new byte[] { 1, 2 });
    assertEquals(3, store.lengthOf(new byte[] { 7, 8, 9 }, "HOTKEYS0"));
    store.lengthOf(new byte[] { 5 }, "HOTKEYS0");
    store.flush();

    FileStore reopened = new RecordFileStore();
    assertArrayEquals(new byte[] { 1, 2 }, reopened.readBytes("LAST_VERSION"));
    assertArrayEquals(new byte[] { 5 }, reopened.load("HOTKEYS0"));
    reopened.remove("HOTKEYS");
    assertNull(reopened.load("HOTKEYS0"));
  }
}

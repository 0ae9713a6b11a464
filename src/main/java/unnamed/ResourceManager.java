package unnamed;

/**
 * What the device can afford for the map view, judged by its heap: the highest render stage
 * (0 to 2, 2 being full resolution), animation and the dropping of stale tiles.
 */
public final class ResourceManager {

  /** Heap from which a device renders the full stage and animates. */
  private static final long LARGE_HEAP = 4L * 1024 * 1024;

  private static ResourceManager instance;

  private final boolean largeHeap;

  private ResourceManager() {
    // Judged once, from the heap size at first use: 4,194,304 bytes or more counts as large.
    largeHeap = Runtime.getRuntime().totalMemory() >= LARGE_HEAP;
  }

  public static synchronized ResourceManager getInstance() {
    // Created lazily under the class lock.
    if (instance == null) {
      instance = new ResourceManager();
    }
    return instance;
  }

  /** The full stage, whatever the device. */
  public static int getDefaultMaxStage() {
    return 2;
  }

  public int getMaxStage() {
    // A small heap is capped at stage 1.
    return largeHeap ? 2 : 1;
  }

  public boolean isAnimated() {
    return largeHeap;
  }

  /** Stale tiles are dropped after a render above stage 0 on devices with a large heap. */
  public static boolean isSmoothing() {
    return getInstance().largeHeap;
  }
}

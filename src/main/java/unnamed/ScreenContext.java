package unnamed;

/**
 * The action name that rows built for a screen take as their context; a builder sets it for the
 * rows it makes and puts the previous one back.
 */
public final class ScreenContext {

  /**
   * One value for the whole program, with no lock; builders must restore it.
   */
  private static String current;

  public static String current() {
    return current;
  }

  public static void set(String context) {
    current = context;
  }
}

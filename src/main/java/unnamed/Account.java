package unnamed;

/**
 * The sign-in state of the program: LoginPanel asks the server (request 49) and sets it from the
 * answer.
 */
public final class Account {

  private static AccountInfo current;
  private static boolean signingIn;

  private Account() {
  }

  /** True once a sign-in request was answered with success. */
  public static synchronized boolean isSignedIn() {
    // Only a successful answer sets current, so a null here means signed out or not yet answered.
    return current != null;
  }

  /** True while a sign-in request waits for its answer. */
  public static synchronized boolean isSigningIn() {
    return signingIn;
  }

  /** The signed-in account, or null. */
  static synchronized AccountInfo getCurrent() {
    return current;
  }

  /**
   * Set when a request is sent; setCurrent clears it.
   */
  static synchronized void setSigningIn(boolean waiting) {
    signingIn = waiting;
  }

  /** Sets the account an answer gave; null signs out. */
  static synchronized void setCurrent(AccountInfo info) {
    current = info;
    // Any answer ends the wait, so isSigningIn turns false even when info is null.
    signingIn = false;
  }
}

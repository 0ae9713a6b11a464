package unnamed;

/**
 * The account a sign-in answered with.
 */
public final class AccountInfo {

  /** The name the account signs in with. */
  public final String accountId;

  /**
   * The id is kept as given; null is not checked.
   */
  public AccountInfo(String accountId) {
    this.accountId = accountId;
  }
}

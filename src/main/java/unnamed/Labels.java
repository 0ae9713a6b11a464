package unnamed;

/**
 * Labels of the start screen.
 */
public final class Labels {

  /** The footer under the start screen: the co-brand's text or logo. */
  public static final String footerFormat = Platform.getString(507);

  private Labels() {
  }
}

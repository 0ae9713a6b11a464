package unnamed;

/**
 * The sign-in screen of the LOGIN command: showing it sends the sign-in request (49), and the
 * answer (onResponse) sets Account and is shown.
 */
public final class LoginPanel extends AbstractScreen {

  public LoginPanel(NavigationController owner) {
    super(owner);
  }

  /**
   * Asks the server unless a request is already waiting or the account is signed in.
   */
  public void onActivate() {
    if (!Account.isSignedIn() && !Account.isSigningIn()) {
      // Set before the request is queued, so activating again while the answer is pending sends no
      // second request.
      Account.setSigningIn(true);
      AppState.getInstance().enqueue(SessionCore.createFrom(this));
    }
    super.onActivate();
  }

  /** The answer to request 49. */
  public void onResponse(SessionCore session) {
    // A failed answer leaves no current account.
    Account.setCurrent(session.isSuccessful() ? new AccountInfo(session.getUserName()) : null);
    // An inactive panel is not rebuilt here.
    if (active) {
      buildContent();
    }
  }

  public void buildContent() {
    this.container = this.fonts.createPane(true, true);
    this.commandSet = (ListContainer) this.container.getChild();
    BaseMenuScreen.addPlainText(this.commandSet, CommandSet.LOGIN.label, this.titleRenderer);
    String text;
    // A signed-in account wins; else Platform string 229 while a request waits, 192 otherwise.
    if (Account.isSignedIn()) {
      text = Account.getCurrent().accountId;
    } else if (Account.isSigningIn()) {
      text = Platform.getString(229);
    } else {
      text = Platform.getString(192);
    }
    BaseMenuScreen.addPlainText(this.commandSet, text, this.bodyRenderer);
    this.commandSet.selectFirstEnabled();
  }

  /** Back (8) closes the screen; other keys go to the text. */
  public int handleKey(TextRange event) {
    if (event.action == 8) {
      return 1;
    }
    this.commandSet.handleKey(event);
    // 4 keeps the screen, as in MapCallback.
    return 4;
  }
}

package unnamed;

/**
 * The search box shown at start and by the search command: a row that opens the text input and
 * the recent queries. Picking one sends the search; getResult tells how the box was left.
 */
public final class PrefetchTask extends AbstractScreen implements Navigator {

  /** True from sending a search until the box closes; the program does not exit meanwhile. */
  public boolean busy;
  private final Controller input;
  private String query;
  private Boolean result;

  public PrefetchTask(NavigationController owner, String query, SessionCore position) {
    super(owner);
    this.query = query;
    this.input = Platform.getInstance().createController(this, Platform.getString(241), Focus.SELECT, Focus.BACK);
  }

  /** TRUE when a search was sent, FALSE when the box was left with back, null otherwise. */
  public final Boolean getResult() {
    return result;
  }

  public final void reset() {
    query = null;
    result = null;
    busy = false;
  }

  /** Puts query in the box; with send it also remembers it and searches for it. */
  public final void start(String query, boolean send) {
    this.query = query;
    // An empty query only fills the box; nothing is remembered or sent.
    if (send && !StringUtil.isEmpty(query)) {
      // Remembered before the search goes out, so it shows among the recent rows next time.
      ObjectList.getOrCreate("queryMemory").addEntry(query);
      busy = true;
      result = Boolean.TRUE;
      owner.handleLink("search:", query, null);
    }
  }

  public final void buildContent() {
    // A rebuild ends the busy state.
    busy = false;
    this.container = this.fonts.createPane(true, true);
    this.commandSet = (ListContainer) this.container.getChild();
    BaseMenuScreen.addPlainText(this.commandSet, Platform.getString(241), this.titleRenderer);
    // Row 1, right after the title, is the input row, and handleKey opens the text input for it.
    // With no query it shows the title text.
    createField(StringUtil.isEmpty(query) ? Platform.getString(241) : query, 4);
    String[] recent = ObjectList.getOrCreate("queryMemory").toArray();
    for (int i = 0; i < recent.length; i++) {
      createField(recent[i], 4);
    }
    this.commandSet.updateBounds();
    this.commandSet.selectFirstEnabled();
  }

  public final int handleKey(TextRange event) {
    if (event.action == 8) {
      result = Boolean.FALSE;
      return 1;
    }
    if (event.action == 5) {
      result = null;
      return 1;
    }
    // Only -3 from the list acts on the selected row; any other answer keeps the box open.
    if (this.commandSet.handleKey(event) != -3) {
      return 3;
    }
    if (this.commandSet.indexOfChild(this.commandSet.getSelected()) == 1) {
      input.setText(query == null ? "" : query);
      input.show();
      return 3;
    }
    // Rows after the input row hold recent queries; picking one searches it at once.
    start(((TextWidget) this.commandSet.getSelected()).getText(), true);
    return 1;
  }

  /** The text input's answer: a non-empty text is searched for. */
  public final void onCommand(CommandSpec spec, Object source) {
    // Spaces are trimmed, so a blank text is ignored and the box stays open.
    if (spec.equals(Focus.SELECT) && !StringUtil.isEmpty(input.getText().trim())) {
      start(input.getText().trim(), true);
      owner.handleSelect();
    }
  }
}

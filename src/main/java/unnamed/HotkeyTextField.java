package unnamed;

/**
 * The query box of a search near a place: a row that opens the text input, then the recent
 * queries and the favourites. shortcut says what opened it ("m" the command, "o" a link, "c" the
 * state screen) and goes with the search.
 */
public final class HotkeyTextField extends AbstractScreen implements Navigator {

  public String shortcut;
  private final MenuScreen favourites;
  private final Controller input;
  private String text;
  private int selectedIndex = -1;
  private boolean cancelled = true;

  public HotkeyTextField(NavigationController owner, Config parent, boolean unused, MenuScreen favourites,
      OptionMenu commands) {
    super(owner);
    this.favourites = favourites;
    this.input = Platform.getInstance().createController(this, Platform.getString(241), Focus.SELECT, Focus.BACK);
  }

  public final String getText() {
    return text;
  }

  /** The favourite slot the query came from, or -1 for typed or recent text. */
  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  public final void buildContent() {
    this.cancelled = true;
    this.container = this.fonts.createPane(true, true);
    this.commandSet = (ListContainer) this.container.getChild();
    BaseMenuScreen.addPlainText(this.commandSet, Platform.getString(241), this.titleRenderer);
    createField(StringUtil.isEmpty(text) ? Platform.getString(241) : text, 4);
    String[] recent = ObjectList.getOrCreate("queryMemory").toArray();
    for (int i = 0; i < recent.length; i++) {
      createField(recent[i], 4);
    }
    CellRecord store = favourites.items;
    for (int slot = 0; slot < 9; slot++) {
      ActionTarget favourite = store.getHotkey(slot);
      if (favourite != null) {
        createField(favourite.getText(), 4);
      }
    }
    this.commandSet.updateBounds();
    this.commandSet.selectFirstEnabled();
  }

  public final int handleKey(TextRange event) {
    if (event.toEnd == 8) {
      return 1;
    }
    if (this.commandSet.getHitIndex(event) != -3) {
      return 3;
    }
    // Row 0 is the title and row 1 the text row; recent queries and favourites follow.
    int row = this.commandSet.indexOfChild(this.commandSet.getSelected()) - 1;
    if (row == 0) {
      input.setText(text == null ? "" : text);
      input.show();
      return 3;
    }
    String picked = ((TextWidget) this.commandSet.getSelected()).getText();
    int recentCount = ObjectList.getOrCreate("queryMemory").getCount();
    selectedIndex = -1;
    if (row > recentCount) {
      int seen = 0;
      for (int slot = 0; slot < 9; slot++) {
        if (favourites.items.getHotkey(slot) != null && ++seen == row - recentCount) {
          selectedIndex = slot;
        }
      }
    }
    text = picked;
    cancelled = false;
    return 1;
  }

  /** The text input's answer: a non-empty text confirms the search. */
  public final void onCommand(CommandSpec spec, Object source) {
    if (spec.equals(Focus.SELECT) && !StringUtil.isEmpty(input.getText().trim())) {
      text = input.getText().trim();
      selectedIndex = -1;
      cancelled = false;
      owner.handleSelect();
    }
  }
}

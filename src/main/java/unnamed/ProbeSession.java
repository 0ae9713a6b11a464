/*
 * Builds a menu screen for a source: a title, a line naming the source, two fixed choices, the
 * source's own options when it has any, a new-search choice, and a fourth choice unless the
 * platform is restricted. When an item is activated, handleKey reads the selected item's text and
 * records the result in mode, newSearchChosen or overrideName for the caller to read.
 * getDisplayName shows the chosen option name in place of the source name until another choice
 * clears it.
 */
package unnamed;

public final class ProbeSession extends AbstractScreen
{
  private static final String firstKey = Platform.getString(347);
  private static final String secondKey = Platform.getString(348);
  private static final String newSearchKey = Platform.getString(96);
  private static final String fourthKey = Platform.getString(224);
  public CharUtil source;
  private String overrideName;
  public int mode = 2;
  public boolean newSearchChosen = false;

  public byte state = 0;

  public ProbeSession(NavigationController controller, CharUtil source)
  {
    super(controller);
    this.source = source;
  }

  /**
   * The ACTIVE style is used only while state is 2 or 3; every other state, including the initial
   * 0, gives NORMAL.
   */
  public final CommandSpec getLeftCommand()
  {
    if ((this.state != 3) && (this.state != 2))
      return FocusStyles.NORMAL;
    return FocusStyles.ACTIVE;
  }

  public final String getDisplayName()
  {
    if (this.overrideName == null)
      return this.source.name;
    return this.overrideName;
  }

  public final void buildContent()
  {
    // commandSet must be taken from the new pane before any item is added, because each later step
    // appends to it.
    this.container = this.fonts.createPane(true, true);
    this.commandSet = ((ListContainer)this.container.getChild());

    BaseMenuScreen.addPlainText(this.commandSet, Platform.getString(241), this.titleRenderer);

    String name = this.source.name;
    String label = Platform.getString(358);
    BaseMenuScreen.addPlainText(this.commandSet, StringUtil.format(label, name), this.footerRenderer);

    createField(firstKey, 4);
    createField(secondKey, 4);

    if (this.source.hasOptions())
    {
      BaseMenuScreen.addPlainText(this.commandSet, Platform.getString(25), this.footerRenderer);

      String[] options = this.source.options;
      // Each option gets its own field. Its text is the caption that handleKey later compares, so
      // an option's text becomes overrideName when chosen.
      for (int i = 0; i < options.length; i++) {
        createField(options[i], 4);
      }
    }

    BaseMenuScreen.addPlainText(this.commandSet, Platform.getString(273), this.footerRenderer);

    createField(newSearchKey, 4);
    if (!Platform.isRestricted())
      createField(fourthKey, 4);

    this.commandSet.updateBounds();
    this.commandSet.selectFirstEnabled();
  }

  public final int handleKey(TextRange commandEvent)
  {
    if (commandEvent.action == 8)
      return 2;
    // A result of -3 means an item was activated; any other result leaves the fields unchanged and
    // returns 3.
    int hitTest = this.commandSet.handleKey(commandEvent);
    if (hitTest == -3)
    {
      this.caption = ((TextWidget)this.commandSet.getSelected()).getText();
      // The flags are cleared before matching so a choice made earlier does not carry over into
      // this one.
      this.newSearchChosen = false;
      this.overrideName = null;
      // The fixed captions are tested before the fallback, so an option whose text equals a fixed
      // caption is handled as that fixed choice.
      if (this.caption.equals(firstKey))
      {
        this.mode = 1;
        return 1;
      }

      if (this.caption.equals(secondKey))
      {
        this.mode = 0;
        return 1;
      }

      if (this.caption.equals(newSearchKey))
      {
        this.newSearchChosen = true;
        return 1;
      }

      if (this.caption.equals(fourthKey))
      {
        this.mode = 4;
        return 1;
      }

      // Anything else is one of the source's options: its text replaces the displayed name and
      // mode becomes 8.
      this.overrideName = this.caption;
      this.mode = 8;

      return 1;
    }

    return 3;
  }
}

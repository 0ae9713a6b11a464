package unnamed;

/**
 * Lists contact entries from the model, one block per source, with a phone line and an optional
 * link.
 */
public final class ContactScreen extends BaseScreen {

    public ContactScreen(Frame frame, Display2 handler) {
        super(frame, null);
        this.handler = handler;
    }

    public final Action getSecondaryCommand() {
        return Actions.select;
    }

    public final Action getBackCommand() {
        return !Platform.hasBackKey() ? Actions.back : null;
    }

    private int countCommands() {
        return commandList.getItemCount();
    }

    public final void setModel(Scrollable model) {
        this.model = model;
        super.update();
    }

    public final boolean handleBack(boolean fromKey) {
        return dispatchBack(menu);
    }

    public final void paint(CanvasPainter painter) {
        menu.draw(painter, 0, 0);
    }

    public final void onShow() {
        buildCommands();
    }

    public final void reload() {
        buildCommands();
    }

    public final void clearState() {
        menu = null;
        commandList = null;
    }

    private void buildCommands() {
        if (!active) {
            return;
        }
        menu = factory.createMenu(false, true);
        commandList = (Container) menu.getContent();
        // one block per source; entries sharing a source are shown once
        boolean sourceUsed[] = new boolean[model.getSourceCount()];
        BaseMapView.addPlainText(commandList, sectionTitle, boldFont);
        for (int ci = 0; ci < model.getEntryCount(); ci++) {
            int sourceIndex = model.getEntry(ci).getSourceIndex();
            Tile contact = model.getSource(sourceIndex);
            if (contact != null && !sourceUsed[sourceIndex]) {
                sourceUsed[sourceIndex] = true;
                String sourceLabel = LayoutMetrics.format(factory.sourceNames.get(
                        model.getEntry(ci).getTypeId()));
                TextRenderer labelFont = Platform.fitFont(plainFont, sourceLabel, 1, 1);
                String entry = (new StringBuffer()).append(sourceLabel).append(" ").append(contact.hostName).toString();
                commandList.appendChild(new TextItem(4, 0, countCommands(), labelFont, entry));
                if (!StringUtil.isEmpty(contact.key)) {
                    String phone = StringUtil.substitute(callPrefix, contact.key);
                    BaseMapView.addLabel(commandList, phone, false, factory.fieldStyle);
                }
                if (!StringUtil.isEmpty(contact.label)) {
                    String web = contact.label;
                    if (!StringUtil.isEmpty(web)) {
                        // Links without an "http:" prefix get one added; the check is
                        // case-insensitive, but "https:" addresses also gain the prefix.
                        if (!web.toLowerCase().startsWith("http:")) {
                            web = (new StringBuffer()).append("http://").append(web).toString();
                        }
                        String parts[] = BaseList.splitUrl(web);
                        Content link = new LinkLabel(4, 0, countCommands(), plainFont, parts[1], parts[0], 4);
                        link.selectable = true;
                        commandList.appendFocusable(link);
                    }
                }
                BaseMapView.addSpace(commandList, 4);
            }
        }

        commandList.relayout();
    }

    public final int handleKey(KeyEvent event) {
        if (event.keyCode == 8) {
            return 1;
        }
        if (event.keyCode == 7) {
            Content focused = menu.getContent().getFocusedChild();
            String fieldText = "";
            if (focused instanceof BaseWidget) {
                fieldText = ((BaseWidget) focused).getText();
            }
            Content selected = commandList.getFocusedChild();
            // Phone lines are recognised by the call prefix minus its last four characters, the
            // text before the substituted number.
            if (fieldText.startsWith(callPrefix.substring(0, callPrefix.length() - 4))) {
                DirectionsStepView.logAction("ac");
                handler.openUrl(
                    (new StringBuffer()).append("tel:").append(SearchResult.extractNumber(fieldText)).toString()
                );
            } else if (selected instanceof LinkLabel) {
                DirectionsStepView.logAction("al");
                handler.openUrl(((LinkLabel) selected).url);
            }
        }
        // Every key, including key 7, still reaches the menu, and the screen reports it as
        // handled.
        menu.dispatchKey(event);
        return 3;
    }

    private static final TextRenderer plainFont = PaintFactory.getFont(false);
    private static final TextRenderer boldFont  = PaintFactory.getDefaultFont();
    private static final String callPrefix      = Platform.getText(20);
    private static final String sectionTitle    = Platform.getText(5);
    private Focus menu;
    private Container commandList;
    private Display2 handler;
    private Scrollable model;
}

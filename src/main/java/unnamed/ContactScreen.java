/*
 * Lists contact details for the sources of a route model. For each step whose source has a
 * contact, shown once per source, it adds a label line, an optional phone option and an optional
 * web link. Pressing select on a phone line opens a "tel:" address, and on a link opens its url,
 * through the handler. The list is rebuilt on activation, on layout and when a new model is set.
 */
package unnamed;

public final class ContactScreen extends BaseScreen {

    public ContactScreen(NavigationController owner, SettingsStore handler) {
        super(owner, null);
        this.handler = handler;
    }

    public final CommandSpec getLeftCommand() {
        return Actions.select;
    }

    public final CommandSpec getRightCommand() {
        return !Platform.hasBackKey() ? Actions.back : null;
    }

    private int countCommands() {
        return commandList.getChildCount();
    }

    public final void setModel(Scrollable model) {
        // The rebuild happens only while the screen is active.
        this.model = model;
        onLayout();
    }

    public final boolean tickTimer(boolean fromKey) {
        return updateTime(menu);
    }

    public final void paintPage(CanvasPainter painter) {
        menu.paintClipped(painter, 0, 0);
    }

    public final void onActivate() {
        buildCommands();
    }

    public final void onLayout() {
        buildCommands();
    }

    public final void onDeactivate() {
        menu = null;
        commandList = null;
    }

    /**
     * The model must be a Route, because of the cast below, and every step's source index must be
     * below getAlertCount().
     */
    private void buildCommands() {
        if (!active) {
            return;
        }
        menu = fonts.createPane(false, true);
        commandList = (ListContainer) menu.getChild();
        // one block per source; entries sharing a source are shown once
        boolean sourceUsed[] = new boolean[model.getAlertCount()];
        BaseMenuScreen.addPlainText(commandList, sectionTitle, boldFont);
        for (int ci = 0; ci < model.getStepCount(); ci++) {
            int sourceIndex = model.getStep(ci).getAgencyIndex();
            SessionCore contact = model.getAlert(sourceIndex);
            if (contact != null && !sourceUsed[sourceIndex]) {
                sourceUsed[sourceIndex] = true;
                String sourceLabel = CharUtil.toText(((Route) model).cache.getChar(
                        model.getStep(ci).getIconId()));
                TextRenderer labelFont = Platform.fitRenderer(plainFont, sourceLabel, 1, 1);
                String entry = (new StringBuffer()).append(sourceLabel).append(" ").append(contact.hostName).toString();
                commandList.appendChild(new WrappedTextItem(4, 0, countCommands(), labelFont, entry));
                if (!StringUtil.isEmpty(contact.key)) {
                    // The phone line is built from the callPrefix template; handleKey recognises
                    // it again by the template's leading text.
                    String phone = StringUtil.format(callPrefix, contact.key);
                    BaseMenuScreen.addOption(commandList, phone, false, fonts.sheet);
                }
                if (!StringUtil.isEmpty(contact.label)) {
                    String web = contact.label;
                    if (!StringUtil.isEmpty(web)) {
                        // Links without an "http:" prefix get one added; the check is
                        // case-insensitive, and "https:" addresses keep theirs.
                        if (!web.toLowerCase().startsWith("http:") && !web.toLowerCase().startsWith("https:")) {
                            web = (new StringBuffer()).append("http://").append(web).toString();
                        }
                        String parts[] = BaseList.splitUrl(web);
                        Item link = new LinkLabel(4, 0, countCommands(), plainFont, parts[1], parts[0], 4);
                        link.shrinkToFit = true;
                        commandList.appendChild(link);
                    }
                }
                // A 4-pixel gap closes each source's block.
                BaseMenuScreen.addSpace(commandList, 4);
            }
        }

        commandList.updateBounds();
    }

    public final int handleKey(TextRange event) {
        // Action 8 returns at once, without reaching the menu.
        if (event.action == 8) {
            return 1;
        }
        if (event.action == 7) {
            Item focused = ((ListContainer) menu.getChild()).getSelected();
            String fieldText = "";
            if (focused instanceof BaseWidget) {
                fieldText = ((BaseWidget) focused).getLabel();
            }
            Item selected = commandList.getSelected();
            // A phone line is one that starts with callPrefix minus its last four characters. Its
            // digits are pulled out and opened as "tel:" plus the digits.
            if (fieldText.startsWith(callPrefix.substring(0, callPrefix.length() - 4))) {
                DirectionsStepView.logAction("ac");
                handler.openUrl(
                    (new StringBuffer()).append("tel:").append(SearchResult.extractDigits(fieldText)).toString()
                );
            } else if (selected instanceof LinkLabel) {
                DirectionsStepView.logAction("al");
                handler.openUrl(((LinkLabel) selected).url);
            }
        }
        // Select is still passed on to the menu after the handling above, and the result is always
        // 3.
        menu.handleKey(event);
        return 3;
    }

    private static final TextRenderer plainFont = StyleFactory.createPlainStyle(false);
    private static final TextRenderer boldFont  = StyleFactory.createBoldStyle();
    private static final String callPrefix      = Platform.getString(20);
    private static final String sectionTitle    = Platform.getString(5);
    private Pane menu;
    private ListContainer commandList;
    private SettingsStore handler;
    private Scrollable model;
}

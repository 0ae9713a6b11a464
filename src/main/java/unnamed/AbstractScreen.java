/*
 * Shows a screen whose content is a scrollable Pane that a subclass builds in buildContent. The
 * content is built on each layout, and on activation only while the screen is active. It is
 * dropped on deactivation, and painting and timer ticks are handed to the Pane.
 */
package unnamed;

public abstract class AbstractScreen extends BaseScreen {

    public final TextRenderer titleRenderer;
    public final TextRenderer bodyRenderer;
    public final TextRenderer footerRenderer;
    public Pane container;
    public ListContainer commandSet;
    public String caption;

    public abstract void buildContent();

    public CommandSpec getRightCommand() {
        // A Back soft command is offered only on devices without a hardware back key.
        return !Platform.hasBackKey() ? Actions.back : null;
    }

    public void onActivate() {
        if (active) {
            buildContent();
        }
    }

    public void onLayout() {
        buildContent();
    }

    public void onDeactivate() {
        // After this, paintPage and tickTimer need buildContent to run again before they are
        // called, since both use container.
        commandSet = null;
        container = null;
    }

    public AbstractScreen(NavigationController frame) {
        super(frame, null);
        titleRenderer  = StyleFactory.createBoldStyle();
        bodyRenderer   = StyleFactory.createPlainStyle(true);
        footerRenderer = StyleFactory.createGrayStyle(true);
    }

    public void paintPage(CanvasPainter painter) {
        container.paintClipped(painter, 0, 0);
    }

    public boolean tickTimer(boolean forced) {
        return updateTime(container);
    }

    public final TextWidget createField(String text, int action) {
        return BaseMenuScreen.addIndexedOption(commandSet, text, false, action, fonts.sheet);
    }
}

package unnamed;

/**
 * Screen whose content is rebuilt by buildContent on show and reload; container and commandSet are
 * null until a subclass builds them.
 */
public abstract class AbstractScreen extends BaseScreen {

    public final TextRenderer titleRenderer;
    public final TextRenderer bodyRenderer;
    public final TextRenderer footerRenderer;
    public Editor container;
    public Container commandSet;
    public String caption;

    public abstract void buildContent();

    public Action getBackCommand() {
        // A back action is offered only on devices lacking a hardware back key.
        return !Platform.hasBackKey() ? Actions.back : null;
    }

    /**
     * Skips building when the screen is not active, so paint must not run before a later reload
     * fills container.
     */
    public void onShow() {
        if (active) {
            buildContent();
        }
    }

    public void reload() {
        buildContent();
    }

    public void clearState() {
        commandSet = null;
        container = null;
    }

    public AbstractScreen(Frame frame) {
        super(frame, null);
        titleRenderer  = PaintFactory.getDefaultFont();
        bodyRenderer   = PaintFactory.getFont(true);
        footerRenderer = PaintFactory.getSmallFont(true);
    }

    public void paint(CanvasPainter painter) {
        container.draw(painter, 0, 0);
    }

    public boolean handleBack(boolean isLongPress) {
        return dispatchBack(container);
    }

    public final TextWidget createField(String key, int action) {
        return BaseMapView.addField(commandSet, key, false, action, factory.fieldStyle);
    }
}

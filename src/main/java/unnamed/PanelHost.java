package unnamed;

/**
 * Access to panels, the bindings and the layout data of the host screen.
 */
public interface PanelHost {

	public abstract Panel getRootPanel();

	public abstract Panel getActivePanel();

	public abstract void setActivePanel(Panel panel);

	public abstract void pushPanel(Panel panel);

	public abstract int getBinding(int i);

	public abstract Element lookup(AppState ui);

	public abstract MessageBuffer getLayoutInfo();

	public abstract Bytes[] getWidgets();
}

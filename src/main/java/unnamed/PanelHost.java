package unnamed;

/**
 * The endpoints and options of a route request: a route, or a request before it is sent.
 */
public interface PanelHost {

	public abstract Endpoint getRootPanel();

	public abstract Endpoint getActivePanel();

	public abstract MessageBuffer getPayload();
}

package unnamed;

/**
 * The endpoints and options of a route request: a route, or a request before it is sent.
 */
public interface PanelHost {

	public abstract Panel getFrom();

	public abstract Panel getTo();

	public abstract MessageBuffer getPayload();
}

package unnamed;

/**
 * The endpoints and options of a route request: a route, or a request before it is sent.
 */
public interface RouteRequest {

	public abstract Endpoint getFrom();

	public abstract Endpoint getTo();

	public abstract MessageBuffer getPayload();
}

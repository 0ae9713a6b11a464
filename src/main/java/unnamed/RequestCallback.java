package unnamed;

/**
 * Told by a DelayedRequest when its delay has passed.
 */
public interface RequestCallback {
  /**
   * The request is passed in, so one callback can serve several requests.
   */
  void dispatch(DelayedRequest target);
}

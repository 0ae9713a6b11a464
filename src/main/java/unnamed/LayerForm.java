package unnamed;

/**
 * A form that lists the layers of a route: closing it leaves the route it selected.
 */
public interface LayerForm {

  void close();

  Route getSelection();
}

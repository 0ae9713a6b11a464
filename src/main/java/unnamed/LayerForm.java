package unnamed;

/**
 * The favourites' overlay on the map (PlaceListPage), as going to a favourite place leaves it:
 * close drops its focus, and its selection is the favourites list the place was chosen in.
 */
public interface LayerForm {

  void close();

  MenuScreen getSelection();
}

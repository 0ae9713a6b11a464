package unnamed;

/**
 * A line of a route drawn on the map: its points, and its stop points with the colour of each.
 */
public interface TileGrid extends Measurable {
   Bytes[][] getGrid();

   int colorAt(int position);

   int size();

   int getPointCount();

   Bytes[] getLinePoints();

   Bytes[] getStopPoints();
}

package unnamed;

/**
 * A grid of GeoPoint cells with separate header and footer cells.
 */
public interface TileGrid extends Measurable {
   GeoPoint[][] getGrid();

   int indexAt(int position);

   int size();

   int getCapacity();

   GeoPoint[] getHeaderCells();

   GeoPoint[] getFooterCells();
}

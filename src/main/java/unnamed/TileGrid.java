package unnamed;

/**
 * A grid of Bytes cells with separate header and footer cells.
 */
public interface TileGrid extends Measurable {
   Bytes[][] getGrid();

   int indexAt(int position);

   int size();

   int getCapacity();

   Bytes[] getHeaderCells();

   Bytes[] getFooterCells();
}

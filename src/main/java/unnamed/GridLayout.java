package unnamed;

/**
 * Lays out its children in a grid of rows and columns.
 */
public final class GridLayout extends Widget {

  /**
   * Spacing between columns and rows.
   */
  private int spacing;

  /**
   * Limit for the number of columns.
   */
  private int columns;

  /**
   * The per-column width.
   */
  private int[] columnWidths;

  /**
   * The per-row height.
   */
  private int[] rowHeights;

  /**
   * The minimum column widths.
   */
  private int[] minColumnWidths;

  /**
   * The minimum row heights.
   */
  private int[] minRowHeights;

  /**
   * Compute the height that would be displayed if the grid were shown.
   */
  public final int getMaxHeight() {
    // Style 512 marks a height fixed from outside, so no preferred height is reported.
    if (!hasFlag(512)) {
      if (hasChildren()) {
        measureChildren();

        // an unbounded row makes the grid unbounded
        for (int i = 0; i < this.minRowHeights.length; i++) {
          // One unbounded row would overflow the sum, so the result is unbounded straight away.
          if (this.minRowHeights[i] == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
          }
        }

        final int rows = getRows();

        // Example: rows 10 and 20 with spacing 4 give 34.
        return TileRequest.sumRange(this.minRowHeights, 0, rows)
            + (this.spacing * (rows - 1));
      }

      // an empty grid has a zero height
      return 0;
    }

    return Integer.MAX_VALUE;
  }

  /**
   * Compute the width that would be displayed if the grid were shown.
   */
  public final int getMaxWidth() {
    if (!hasFlag(256)) {
      if (hasChildren()) {
        measureChildren();

        // an unbounded column makes the grid unbounded
        for (int i = 0; i < this.minColumnWidths.length; i++) {
          if (this.minColumnWidths[i] == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
          }
        }

        final int cols = getColumns();

        return TileRequest.sumRange(this.minColumnWidths, 0, cols)
            + (this.spacing * (cols - 1));
      }

      // an empty grid has a zero width
      return 0;
    }

    return Integer.MAX_VALUE;
  }

  /**
   * Collect the preferred sizes of the children per column and row.
   */
  private void measureChildren() {
    int count = getChildCount();
    int rows = getRows();
    int cols = getColumns();

    TileRequest.fillRange(this.minColumnWidths, 0, 0, cols);
    TileRequest.fillRange(this.minRowHeights, 0, 0, rows);

    for (int i = 0; i < count; i++) {
      Item child = getChild(i);
      // Children fill the rows in order: child i sits in row i / cols and column i % cols.
      int j = i / cols;
      int k = i % cols;

      this.minColumnWidths[k] = Math.max(this.minColumnWidths[k], child.getMaxWidth());
      this.minRowHeights[j] = Math.max(this.minRowHeights[j], child.getMaxHeight());
    }
  }

  /**
   * @return The number of rows.
   */
  private int getRows() {
    if (this.columns != 0) {
      // Round up: 5 children in 2 columns make 3 rows; a column limit of 0 means one row.
      return (getChildCount() + this.columns - 1) / this.columns;
    }

    return 1;
  }

  /**
   * @return The number of columns.
   */
  private int getColumns() {
    int count = getChildCount();

    if (this.columns != 0) {
      // Fewer children than the limit use only as many columns as there are children.
      return Math.min(count, this.columns);
    }

    return count;
  }


  /**
   * Create a grid with the given column limit; the first argument is not used.
   */
  private GridLayout(int spacing, int columns) {
    this.columns = columns;
  }

  /**
   * Lay the children out in the grid.
   */
  public final void onSizeChanged(int width, int height) {
    if (hasChildren()) {
      int count = getChildCount();
      int columns = getColumns();
      int rows = getRows();
      // The space left after the gaps is shared out evenly among the cells.
      int cellWidth = (width - (columns - 1) * this.spacing) / columns;
      int cellHeight = (height - (rows - 1) * this.spacing) / rows;

      boolean finiteWidth = hasFlag(256);
      boolean finiteHeight = hasFlag(512);

      // resolve all the children sizes and compute layout
      measureChildren();

      // prepare the offsets for post fixup
      TileRequest.fillRange(this.columnWidths, 0, 0, columns);
      TileRequest.fillRange(this.rowHeights, 0, 0, rows);

      for (int i = 0; i < count; i++) {
        Item child = getChild(i);
        int j = i / columns;
        int k = i % columns;

        // With a fixed size every cell gets its share; otherwise a cell gets no more than its
        // content prefers.
        int w = (finiteWidth) ? cellWidth : Math.min(cellWidth,
            this.minColumnWidths[k]);
        int h = (finiteHeight) ? cellHeight : Math.min(
            cellHeight, this.minRowHeights[j]);

        child.onSizeChanged(w, h);

        // fixup the sizes based on the child size
        if (!finiteWidth) {
          w = Math.min(w, child.width);
        }

        if (!finiteHeight) {
          h = Math.min(h, child.height);
        }

        // A column takes the widest cell in it and a row the tallest, so each child below fills a
        // whole cell.
        this.columnWidths[k] = Math.max(this.columnWidths[k], w);
        this.rowHeights[j] = Math.max(this.rowHeights[j], h);
      }

      // lay the items out in the grid
      for (int i = 0; i < count; i++) {
        Item child = getChild(i);
        int j = i / columns;
        int k = i % columns;

        child.setBounds(
            TileRequest.sumRange(this.columnWidths, 0, k)
                + (this.spacing * k),
            TileRequest.sumRange(this.rowHeights, 0, j)
                + (this.spacing * j), this.columnWidths[k],
            this.rowHeights[j]);
      }

      // recompute the widget size
      super
          .setSize(
              TileRequest.sumRange(this.columnWidths, 0, columns)
                  + (columns - 1) * this.spacing,
              TileRequest.sumRange(this.rowHeights, 0, rows)
                  + (rows - 1) * this.spacing);
    } else {
      // empty grid has no size
      super
          .setSize(
              Math.min(width, getMaxWidth()),
              Math.min(height, getMaxHeight()));
    }
  }

  /**
   * Handle the navigation.
   */
  public final int nextIndex(int action, int index) {
    final int rows = getRows();
    final int cols = getColumns();

    // A grid without children has 0 columns and no target.
    if (cols == 0) {
      return -1;
    }
    int row = index / cols;
    int col = index % cols;

    switch (action) {
    case 1:
      --row;
      break;
    case 2:
      ++row;
      break;
    case 3:
      --col;
      break;
    case 4:
      ++col;
      break;
    default:
      return -1;
    }

    if (isFlagSet(1)) {
      // The wrap flags are never set, so moving past an edge returns -1.
      row = (row + rows) % rows;
    }

    if (isFlagSet(2)) {
      col = (col + cols) % cols;
    }

    // the target must lie inside the grid
    if ((0 <= row) && (row < rows) && (0 <= col) && (col < cols)) {
      int target = (row * cols) + col;

      // make sure the target child is valid or is not the current item
      if (target < getChildCount() && target != index) {
        return target;
      }
    }

    return -1;
  }

  /**
   * Make sure the arrays can hold one more item.
   */
  public final boolean insertChild(Item child, int position) {
    int count = getChildCount() + 1;

    if ((this.columnWidths == null) || (this.columnWidths.length < count)) {
      // The arrays are doubled past the needed size to avoid growing them on every insert.
      columnWidths = new int[count * 2];
    }

    if ((this.rowHeights == null) || (this.rowHeights.length < count)) {
      rowHeights = new int[count * 2];
    }

    if ((this.minColumnWidths == null) || (this.minColumnWidths.length < count)) {
      minColumnWidths = new int[count * 2];
    }

    if ((this.minRowHeights == null) || (this.minRowHeights.length < count)) {
      minRowHeights = new int[count * 2];
    }

    return super.insertChild(child, position);
  }

  /**
   * Create a grid of at most columns columns (0: all children in one row) with the given spacing.
   */
  public static GridLayout create(int columns, int spacing) {
    GridLayout layout = new GridLayout(0, columns);
    layout.spacing = spacing;
    return layout;
  }

  public static GridLayout create(int columns) {
    return create(columns, 0);
  }

  /**
   * Create a single-column grid with the given spacing.
   */
  public static GridLayout withSpacing(int spacing) {
    // The first argument is not stored, so the spacing is set here.
    GridLayout layout = new GridLayout(0, 1);

    layout.spacing = spacing;
    return layout;
  }

  /**
   * @return True if the specified navigation flag is set; no flag is ever set.
   */
  private boolean isFlagSet(int flag) {
    return (0 & flag) != 0;
  }
}

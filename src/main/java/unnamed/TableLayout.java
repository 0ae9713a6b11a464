/*
 * Grid table box that turns an element tree into cell boxes and places them in rows and columns.
 * buildCells runs once in the constructor, filling contents with header boxes at the front and
 * counting them in headerCount. layoutGrid then maps cells to columns from rowspan and colspan,
 * sizes columns from each cell's minimum, content and preferred widths, and either stores the
 * table's min and max widths (measure) or positions every cell and header (layout). Per-column
 * remaining row spans are kept as chars in a StringBuffer, which advanceSpans counts down as each
 * row closes.
 */
package unnamed;

/**
 * Lays out a table as a grid of cell boxes; contents holds header boxes first, then cell boxes in
 * document order.
 */
public final class TableLayout extends BlockBox {
    /**
     * Clamp limits for the colspan and rowspan attributes; the row span cap stays below the
     * largest char because spans are stored as chars.
     */
    private static final int MAX_COL_SPAN = 1000;
    private static final int MAX_ROW_SPAN = 65534;

    /**
     * Number of header boxes at the start of contents; cell boxes begin at this index.
     */
    private int headerCount;
    
    public TableLayout( Element2 element ) {
        super( element, false );
        buildCells( element );
    }

    /**
     * Walks element children of type 1 depth-first. Style value 1214 makes a cell box that is
     * appended in order and not descended into; 1208 makes a box inserted after the headers found
     * so far, and its children are searched too; anything else is only searched.
     */
    private void buildCells( Element2 element ) {
       for ( int i = 0; i < element.childCount(); i++ ) {
           if ( element.childType( i ) == 1 ) {
               Element2 child = element.getChild( i );
               switch ( child.style.getEnum( 5 ) ) {
                 case 1214:
                   BlockBox cellBox = new BlockBox( child, new boolean[]{ false, true } );
                   contents.addElement( cellBox );
                 break;
                 
                 case 1208:
                   contents.insertElementAt( new BlockBox( child, false ), headerCount++ );
                   buildCells( child );
                 break;

                 default:
                   buildCells( child );
               }
           }
       }
   }

    /**
     * Measure-only pass with wrapping widths; sets cacheValid and leaves the result in minWidth
     * and maxWidth.
     */
    public final void measure( int widthLimit ) { 
      cacheValid = true; 
      layoutGrid( widthLimit, false, true );
    } 

   /**
    * Recomputes on the first call, on a width change, or whenever a cursor is passed, and then
    * moves the cursor down by the table height.
    */
   public final void layout( int availableWidth, Cursor cursor, boolean alwaysWrap ) {
        if ( !layoutDone || availableWidth != this.availableWidth || cursor != null ) {
            layoutDone = true;
            this.availableWidth = availableWidth;
            
            layoutGrid( availableWidth, alwaysWrap, false );
            
            if ( cursor != null ) {
                cursor.advance( height );
            }
       }
   }
   
   /**
    * Closes one row. Columns whose span count is 1 end here, and the row height is the largest
    * remaining need among them: child height minus the offset already covered by earlier rows.
    * Those children are stretched to fill and their slots cleared; every column with a count above
    * 0 is decremented and its offset grows by the row height. A two-row cell 50 high whose first
    * row was 20 has offset 20, so the second row needs 30.
    */
   private static int advanceSpans( BlockBox[] slots, StringBuffer spans, int[] offsets ) {
      int rowHeight = 0;

      for ( int i = 0; i < slots.length; ++i ) {
         char remaining = spans.charAt( i );
         BlockBox child = slots[ i ];

         if ( remaining == 0x01 ) {
            if ( child != null ) {
               rowHeight = Math.max( rowHeight, child.height - offsets[ i ] );
            }
         }
      }

      for ( int i = 0; i < slots.length; ++i ) {
          char remaining = spans.charAt( i );
          BlockBox child = slots[ i ];

          if ( remaining == 0x01 ) {
             if ( child != null ) {
                int oldHeight = child.height;
                child.height = rowHeight + offsets[ i ];

                // Realigns the content by the added height before growing the box by the same
                // amount.
                child.alignVertically( child.height - oldHeight );
                child.setHeight( child.getHeight() + child.height - oldHeight );

                slots[ i ] = null;
             }
          }

          if ( remaining > 0x00 ) {
             spans.setCharAt( i, (char) ( remaining - 0x01 ) );
             offsets[ i ] += rowHeight;
          }
       }

       return rowHeight;
    }


    /**
     * Runs in three stages: give each cell a row and start column, compute column widths, then,
     * unless measureOnly, distribute the width and place cells and headers.
     */
    private void layoutGrid( int availableWidth, boolean alwaysWrap, boolean measureOnly ) {
        StringBuffer spans = new StringBuffer();   
        
        Style style = node.style;
        // Each inset sums three style lengths for that side, resolved against the available width.
        int topInset = style.resolveLength( 38, availableWidth ) + style.resolveLength( 43, availableWidth ) + style.resolveLength( 24, availableWidth );
        int bottomInset = style.resolveLength( 40, availableWidth ) + style.resolveLength( 45, availableWidth ) + style.resolveLength( 26, availableWidth );
        int leftInset = style.resolveLength( 41, availableWidth ) + style.resolveLength( 46, availableWidth ) + style.resolveLength( 27, availableWidth );
        int rightInset = style.resolveLength( 39, availableWidth ) + style.resolveLength( 44, availableWidth ) + style.resolveLength( 25, availableWidth );

        int cellWidth;
        // Cell space is the width left after the insets, or the style's own length 52 when set; a
        // wrapping pass uses getMaxWidth instead.
        if ( !alwaysWrap ) {
            if ( !style.isLength( 52, true ) ) {
                cellWidth = availableWidth - rightInset - leftInset;
            } else {
                cellWidth = style.resolveLength( 52, availableWidth );
            }
        } else {
            cellWidth = getMaxWidth( availableWidth );
        }

        int cellCount = contents.size() - headerCount;
        
        int[] startColumns = new int[ cellCount ];
        int[] cellRows = new int[ cellCount ];
        
        Element2 rowParent = null;
        int[] colSpans = new int[ cellCount ];
        
        int row = 0;
        int nextRowStartCol = 0;
        
        int[] rowSpans = new int[ cellCount ];

        // Cells sharing a parent element form one row; a change of parent starts the next row.
        for( int x = 0; x < cellCount; x++ ) {
            BlockBox cellBox = (BlockBox) contents.elementAt( x + headerCount );
            Element2 cell = cellBox.node;
            
            if ( rowParent != null ) {
                if ( rowParent != cell.parent ) {
                    row++;
                    rowParent = cell.parent;
                    nextRowStartCol = 0;
                    
                    // Simulate the next row
                    for( int i = 0; i < spans.length(); i++ ) {
                        // Counting every spanned column down by one leaves columns still held by a
                        // rowspan from above nonzero, so the skip loop below steps past them.
                        char count = spans.charAt( i );
                        if ( count > 0x00 ) {
                            spans.setCharAt( i, (char) ( count - 0x01 ) );
                        }
                    }
                }
            } else {
                rowParent = cell.parent;
            }
            
            int startCol = nextRowStartCol; // Start checking for a cell from here
            
            // Move cell to the next place that isn't spanned
            while( startCol < spans.length() && spans.charAt( startCol ) > 0x00 ) {
                startCol++;
            }
            
            // Values below 1 become 1, then the caps apply; rowspan 0 becomes 1.
            int span = Math.min( Math.max( cell.getIntAttribute( "rowspan", 1 ), 1 ), MAX_ROW_SPAN );
            int colSpan = Math.min( Math.max( cell.getIntAttribute( "colspan", 1 ), 1 ), MAX_COL_SPAN );
            
            startColumns[ x ] = startCol;
            cellRows[ x ] = row;
            colSpans[ x ] = colSpan;
            rowSpans[ x ] = span;
            
            // Reserve space in the row and span spaces.
            for ( int i = spans.length(); i < startCol + colSpan; i++ ) {
                spans.append( (char) 0x01 );
            }
            // Each spanned column is marked with the cell's rowspan; the row change above counts
            // it down, so rowspan 2 blocks that column for exactly one following row.
            for ( int i = 0; i < colSpan; i++ ) {
                spans.setCharAt( startCol, (char) span );
                startCol++;
            }
            
            nextRowStartCol = startCol;
        }
        
        // One entry per column found above: minimum, content and preferred widths, and whether any
        // single-column cell in it has a length 52 of its own.
        int[] assignedMinWidths = new int[ spans.length() ];
        int[] maxContentWidths = new int[ spans.length() ];
        int[] preferredWidths = new int[ spans.length() ];
        boolean[] hasLayoutWidth = new boolean[ spans.length() ];
        
        // Calculate column widths
        for ( int x = 0; x < cellCount; x++ ) {
            if ( colSpans[ x ] == 0x01 ) { // NO span
                
                BlockBox cellBox = (BlockBox) contents.elementAt( x + headerCount );
                
                int firstColumn = startColumns[ x ];
                // Single-column cells raise their column's three widths to at least their own.
                assignedMinWidths[ firstColumn ] = Math.max( assignedMinWidths[ firstColumn ], cellBox.getMinWidth( cellWidth ) );              
                maxContentWidths[ firstColumn ] = Math.max( maxContentWidths[ firstColumn ], cellBox.computeOuterWidth( cellWidth ) );
                preferredWidths[ firstColumn ] = Math.max( preferredWidths[ firstColumn ], cellBox.getMaxWidth( cellWidth ) );
                
                Style cellStyle = cellBox.node.style;
                hasLayoutWidth[ firstColumn ] |= cellStyle.isLength( 52, false );
            }
        }
        
        // Handle spans
        for ( int x = 0; x < cellCount; x++ ) {
            BlockBox cellBox = (BlockBox) contents.elementAt( x + headerCount );
            
            if ( colSpans[ x ] > 0x01 ) { // Span
                int firstColumn = startColumns[ x ];
                // Columns without a fixed length share a spanning cell's shortfall; if every
                // spanned column is fixed, all of them share it.
                int noAutoSizeColumns = 0;
                int minSum = 0;
                int preferredSum = 0;
                
                for ( int y = 0; y < colSpans[ x ]; y++ ) {
                    minSum += assignedMinWidths[ firstColumn + y ];
                    preferredSum += preferredWidths[ firstColumn + y ];
                    if ( !hasLayoutWidth[ firstColumn + y ] ) {
                        noAutoSizeColumns++;
                    }
                }
                
                int boundWidthCount = noAutoSizeColumns;
                if ( boundWidthCount == 0x00 ) {      
                    boundWidthCount = colSpans[ x ];
                }
                
                // Ceiling division of what the cell needs beyond the columns' current sum, clamped
                // at 0: a minimum of 101 over columns summing 70, with two sharing columns, gives
                // (31 + 1) / 2 = 16 each.
                int perColMin = Math.max( ( cellBox.getMinWidth( cellWidth ) - minSum + boundWidthCount - 0x01 ) / boundWidthCount, 0x00 );
                int perColMax = Math.max( ( cellBox.getMaxWidth( cellWidth ) - preferredSum + boundWidthCount - 0x01 ) / boundWidthCount, 0x00 );
                for ( int y = 0; y < colSpans[ x ]; y++ ) {
                    if ( boundWidthCount == colSpans[ x ] || !hasLayoutWidth[ firstColumn + y ] ) {
                        assignedMinWidths[ firstColumn + y ] += perColMin;
                        preferredWidths[ firstColumn + y ] += perColMax;
                    }
                }
            }
       }

       // Calculate box dimensions
       int minWidth = 0x00;
       int contentWidth = 0x00;
       int preferredWidth = 0x00;
       // Totals are summed; content widths are raised to at least the minimum, and fixed columns
       // prefer their content width.
       for ( int i = 0; i < assignedMinWidths.length; ++i ) { 
            minWidth += assignedMinWidths[ i ];
            maxContentWidths[ i ] = Math.max( assignedMinWidths[ i ], maxContentWidths[ i ] );
            contentWidth += maxContentWidths[ i ];
            preferredWidths[ i ] = !hasLayoutWidth[ i ] ? preferredWidths[ i ] : maxContentWidths[ i ];
            preferredWidth += preferredWidths[ i ];
        }

        if ( !measureOnly ) {
            
            // Fair-distribution algorithm
            if ( preferredWidth < cellWidth ) {
                // When even the preferred widths fit, they become the starting widths instead of
                // the minimums.
                System.arraycopy( preferredWidths, 0x00, assignedMinWidths, 0x00, assignedMinWidths.length );
                minWidth = preferredWidth;
            }
            int usedWidth;
            // Extra space up to the content total is shared in proportion to each column's gap
            // between content and current width: with minWidth 100, contentWidth 200 and cellWidth
            // 150, extra is 50, and a column with gap 60 gets 60 * 50 / 100 = 30. Integer division
            // can leave usedWidth a little short.
            if ( cellWidth > minWidth && contentWidth > minWidth ) {
                int extraWidth = Math.min( cellWidth, contentWidth ) - minWidth;
                usedWidth = minWidth;
                for ( int z = 0x00; z < assignedMinWidths.length; ++z ) {
                    int share = ( maxContentWidths[ z ] - assignedMinWidths[ z ] ) * extraWidth / ( contentWidth - minWidth );
                    usedWidth += share;
                    assignedMinWidths[ z ] += share;
                }
             } else {
                usedWidth = minWidth;
             }
    
             // Space beyond the content total goes only to columns without a fixed length,
             // weighted by preferred width.
             if ( cellWidth > contentWidth && preferredWidth > minWidth ) {
                 int surplus = cellWidth - contentWidth;
                 for ( int y = 0x00; y < assignedMinWidths.length; ++y ) {
                     if ( !hasLayoutWidth[ y ] ) {
                         int bonus = preferredWidths[ y ] * surplus / preferredWidth;
                         usedWidth += bonus;
                         assignedMinWidths[ y ] += bonus;
                     }
                 }
             }
    
             // If the table style has its own length 52, whatever is still free is split evenly;
             // the remainder of the division stays unused.
             if ( style.isLength( 52, true ) && preferredWidth > 0x00 && cellWidth > usedWidth ) {
                 int perColumn = ( cellWidth - usedWidth ) / assignedMinWidths.length;
                 for ( int i = 0x00; i < assignedMinWidths.length; ++i ) {
                     assignedMinWidths[ i ] += perColumn;
                     usedWidth += perColumn;
                 }
             }
    
             width = usedWidth + leftInset + rightInset;
             marginLeft = style.resolveLength( 41, availableWidth );
             marginRight = style.resolveLength( 39, availableWidth );
    
             // With value 1001 on both margin properties and no wrapping, each margin takes half
             // the unused width, centring the table in the available width.
             if ( !alwaysWrap && style.getEnum( 41 ) == 1001 && style.getEnum( 39 ) == 1001 ) {
                 marginRight = ( availableWidth - leftInset - rightInset - usedWidth ) / 0x02;
                 marginLeft = marginRight;
    
                 width += marginLeft + marginRight;
             }
    
             // Placement pass: spans is reused to count down rows still covered by placed cells,
             // and layoutSlots holds the cell that started in each column.
             BlockBox[] layoutSlots = new BlockBox[ assignedMinWidths.length ];
             int cursorX = 0;
             int cellY = 0;
             int column = 0x00;
             int currentRow = 0x00;
             int[] rowOffsets = new int[ assignedMinWidths.length ];
             for ( int startCol = 0; startCol < spans.length(); ++startCol ) {
                 spans.setCharAt( startCol, (char) 0x00 );
             }
             int cellNumber = 0;
             cursorX += marginLeft;
             // Children are rebuilt on every pass: cells are added as they are placed, and headers
             // are inserted at the front afterwards.
             removeAllChildren();
    
             // Each row's height is stored as one char so the headers can be sized afterwards.
             StringBuffer rowHeights = new StringBuffer();
             while ( cellNumber < cellCount ) {
                 BlockBox cellBox = ( (BlockBox) contents.elementAt( cellNumber + headerCount ) );
                 addChild( cellBox );
    
                 // The previous row is closed before the first cell of a new row is placed, which
                 // fixes its height and moves cellY down.
                 if ( currentRow != cellRows[ cellNumber ] ) {
                     int rowHeight = advanceSpans( layoutSlots, spans, rowOffsets );
                     cellY += rowHeight;
                     rowHeights.append( (char) rowHeight );
                     cursorX = marginLeft;
                     currentRow = cellRows[ cellNumber ];
                     column = 0x00;
                 }
    
                 // Skips columns held by rowspans from earlier rows, adding their widths to
                 // cursorX.
                 while ( startColumns[ cellNumber ] > column ) {
                     cursorX += assignedMinWidths[ column++ ];
                 }
    
                 layoutSlots[ column ] = cellBox;
                 rowOffsets[ column ] = 0x00;
    
                 cellBox.setX( cursorX + leftInset );
                 int childWidth = 0x00;
                 cellBox.setY( cellY + topInset );
    
                 // Cell width is the sum of its columns, and each of those columns gets the cell's
                 // rowspan count.
                 for ( int colIndex = 0x00; colIndex < colSpans[ cellNumber ]; ++colIndex ) {
                     childWidth += assignedMinWidths[ column + colIndex ];
                     spans.setCharAt( column + colIndex, (char) rowSpans[ cellNumber ] );
                 }
                 cellBox.layout( childWidth, null, false );
    
                 column += colSpans[ cellNumber ];
                 cellNumber++;
                 cursorX += childWidth;
             }
    
             int rowY = 0x00;
             // Rows close only when a later row starts, so the last row is closed here.
             int rowHeight = advanceSpans( layoutSlots, spans, rowOffsets );
             rowHeights.append( (char) rowHeight );
    
             // Header y is stretched across the used width at the top of row y and gets that row's
             // height; inserting it at index y keeps the headers first among the children.
             for ( int y = 0x00; y < rowHeights.length(); ++y ) {
                 rowHeight = rowHeights.charAt( y );
                 if ( y < headerCount ) {
                     BlockBox headerBox = (BlockBox) contents.elementAt( y );
                     
                     headerBox.offsetX = 0x00;
                     headerBox.offsetY = 0x00;
                     headerBox.width = usedWidth;
                     headerBox.height = rowHeight;
                     headerBox.setBounds( 0x00, rowY, usedWidth, rowHeight );
                     insertChild( headerBox, y );
                 }
                 rowY += rowHeight;
             }
    
             height = rowY + topInset + bottomInset;
             setWidth( width );
             setHeight( height );
        } else {
            // Measuring keeps the sum of the minimums and of the preferred widths instead of
            // placing anything.
            this.minWidth = minWidth;
            this.maxWidth = preferredWidth;
        }
    }
}

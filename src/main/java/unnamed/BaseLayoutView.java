/*
 * Base for list screens that fill a ListContainer with labelled cells. Subclasses supply onLayout,
 * isRowVisible and createLayout, and the helpers here add heading, tag, masked key and per-row
 * cells, all sized with one plain text style. initScroller creates the controller; onDeactivate
 * drops the controller and both containers, and onActivate re-runs onLayout while keeping the
 * selection at the same child index. Painting and timer ticks both go to the focused container, so
 * it must be set before either is called.
 */
package unnamed;

public abstract class BaseLayoutView extends BaseScreen implements Navigator {
    /**
     * Cell text that isLabelCell matches and createKeyCell shows masked; loaded once for the
     * class.
     */
    private static final String specialLabel = Platform.getString(366);
    
    /**
     * Text written by createTagCell and compared by isTagCell.
     */
    private final String tag;
    /**
     * Title handed to the controller built in initScroller.
     */
    private final String inputTitle;

    /**
     * Set by initScroller and cleared by onDeactivate, so initScroller has to run again after a
     * deactivation.
     */
    public Controller scroller;
    /**
     * Container whose selected child index onActivate restores after onLayout; when null, that
     * step is skipped.
     */
    public ListContainer selected;
    public OutlinedContainer focused;
    private Platform platform;

    public final String labelText;
    public final String defaultLabel;
    
    /**
     * Plain style at the default size kind; its sample width sizes every cell made by createCell.
     */
    public final TextRenderer style;
    
    public abstract void onLayout();
    public abstract boolean isRowVisible( int row );
    public abstract ObjectList createLayout();

    public void paintPage( final CanvasPainter canvasPainter ) {
        this.focused.paintClipped( canvasPainter, 0, 0 );
    }
    
    /**
     * The forced flag is not used; the result is whatever updateTime reports for the focused
     * container.
     */
    public boolean tickTimer( final boolean forced ) {
        return this.updateTime( this.focused );
    }

    public BaseLayoutView( final NavigationController navigationController, final Config parent, final String tag, final String inputTitle, final String defaultName, final String nameText, final OptionMenu optionMenu ) {
        super( navigationController, parent );
        
        final Platform platform = Platform.getInstance();
        this.style = StyleFactory.createPlainStyle( true );
        
        this.tag = tag;
        this.inputTitle = inputTitle;
        this.platform = platform;
        this.defaultLabel = defaultName;
        this.labelText = nameText;
    }

    /**
     * Builds the controller with OK and CANCEL focus targets and a repeat delay of 200.
     */
    public void initScroller() {
       this.scroller = this.platform.createController( this, this.inputTitle, Focus.OK, Focus.CANCEL );
       this.scroller.setRepeatDelay( 200 );
    }

	public void onDeactivate() {
    	this.scroller = null;
    	this.selected = null;
    	this.focused = null;
    }

    /**
     * Width comes from the sample width measured with style, so all cells from this method share
     * one width.
     */
    public final TextWidget createCell( final ListContainer container, final String text, final boolean alignStart ) {
        return this.createSizedCell( container, text, alignStart, LinkLabel.measureSampleWidth( this.style ) );
    }

    public static boolean isLabelCell( final ListContainer listContainer ) {
        return BaseLayoutView.specialLabel.equals( BaseMenuScreen.getItemText( listContainer ) );
    }

    /**
     * Adds the option through BaseMenuScreen with this screen's font sheet; b carries the
     * alignStart value from createCell.
     */
    public final TextWidget createSizedCell( final ListContainer listContainer, final String text, final boolean b, final int n ) {
        return BaseMenuScreen.addIndexedOption( listContainer, text, b, n, this.fonts.sheet );
    }

    public final boolean isTagCell( final ListContainer listContainer ) {
        return this.tag.equals( BaseMenuScreen.getItemText( listContainer ) );
    }
    
    public static int getCellIndex( final ListContainer listContainer ) {
        return listContainer.getContentWidth();
    }

    public final void refreshNow() {
        this.onLayout();
    }

    /**
     * The selection is saved as an index before onLayout, so the child now at that index can be
     * scrolled into view afterwards; nothing happens while the screen is inactive.
     */
    public void onActivate() {
    	if ( this.active ) {
    		int selectedIndex = -1;
    		
            if ( this.selected != null ) {
                selectedIndex = this.selected.indexOfChild( this.selected.getSelected() );
            }
            
            this.onLayout();
            
            if ( selectedIndex != -1 ) {
                this.selected.scrollIntoView( this.selected.getChild( selectedIndex ) );
            }
        }
    }

	public final Item createTagCell( final ListContainer listContainer ) {
		return this.createCell( listContainer, this.tag, false );
	}

    /**
     * Shows the shared label masked with '*'.
     */
    public final Item createKeyCell( final ListContainer listContainer ) {
    	TextWidget cell = this.createCell( listContainer, BaseLayoutView.specialLabel, false );
    	cell.setMask( '*', true );
    	return cell;
    }

    /**
     * Heading is defaultLabel when createLayout yields no rows, otherwise labelText; then one cell
     * is added per row, aligned by isRowVisible for that row index. The last row's cell is
     * returned, or null when there are no rows, so three rows give three cells and the third is
     * returned.
     */
    public final Item createLabelCell( final ListContainer listContainer ) {
    	ObjectList layout = createLayout();
    	
        String[] rowLabels = layout.toArray();
        String text = ( layout.getCount() == 0 ) 
                ? defaultLabel
                : labelText;
        BaseMenuScreen.addHeading( listContainer, text );
        
        TextWidget cell = null;
        
        for ( int i = 0; i < rowLabels.length; ++i ) {
            cell = this.createCell( listContainer, rowLabels[ i ], this.isRowVisible( i ) );
        }
        
		return cell;
    }
}

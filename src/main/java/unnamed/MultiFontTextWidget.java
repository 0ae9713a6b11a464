package unnamed;

public class MultiFontTextWidget extends TextWidget {
    public final void refreshBounds( boolean color ) {
      updateHeight( color );
      super.refreshBounds( color );
    }

    public MultiFontTextWidget( int x, int y, int width, int height, int padding, TextRenderer font, String text, KeyHandler handler, int length, TextRenderer[] fonts, Image2 styles ) {
		super( x, y, width, height, padding, font, text, false, handler, length, fonts, styles );
		
		updateHeight( true );
    }
    
	/**
	 * With the flag set, each line has its own font, falling back to the default past the array;
	 * otherwise lines past lineLimit get null.
	 */
	public final TextRenderer getLineFont( int maxWidth, boolean linkCount ) {
       return ( linkCount ? ( maxWidth < fonts.length ? fonts[ maxWidth ] : style ) : ( maxWidth <= lineLimit ? super.getLineFont( maxWidth, linkCount ) : null ) );
    }
    
	/**
	 * Height is padding on both sides plus each line's font height, or lineLimit + 1 lines of the
	 * default font when the flag is clear.
	 */
	public void updateHeight( boolean color ) {
		int mcarea = getDefaultSpacing() * 2;
		
		if ( color ) {
			for ( int i = 0; i < lines.length; ++i ) {
				mcarea += getLineFont( i, color ).getLineHeight();
			}
		} else {
			mcarea += style.getLineHeight() * ( lineLimit + 1 );
		}	
		
		setHeight( mcarea );
	}
}

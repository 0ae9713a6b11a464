/*
 * Text widget whose height follows its per-line fonts. Focused, each line uses fonts[line], or
 * style past the array's end, and the height sums those line heights; unfocused, it holds
 * lineLimit + 1 lines of style. refreshBounds recomputes the height before the base class runs.
 */
package unnamed;

public class MultiFontTextWidget extends TextWidget {
    public final void refreshBounds( boolean focused ) {
      updateHeight( focused );
      super.refreshBounds( focused );
    }

    public MultiFontTextWidget( int x, int y, int width, int leftPadding, int rightPadding, TextRenderer font, String text, KeyHandler handler, int lineLimit, TextRenderer[] fonts, Image2 image ) {
		super( x, y, width, leftPadding, rightPadding, font, text, false, handler, lineLimit, fonts, image );
		
		updateHeight( true );
    }
    
	public final TextRenderer getLineFont( int line, boolean focused ) {
       return ( focused ? ( line < fonts.length ? fonts[ line ] : style ) : ( line <= lineLimit ? super.getLineFont( line, focused ) : null ) );
    }
    
	public void updateHeight( boolean focused ) {
		// Two default spacings are always added; spacing 2 with three focused lines of height 10
		// gives 34.
		int total = getDefaultSpacing() * 2;
		
		if ( focused ) {
			for ( int i = 0; i < lines.length; ++i ) {
				total += getLineFont( i, focused ).getLineHeight();
			}
		} else {
			total += style.getLineHeight() * ( lineLimit + 1 );
		}	
		
		setHeight( total );
	}
}

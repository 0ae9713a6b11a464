/*
 * Text-style factory that, when the screen is taller than eighteen lines of the small plain system
 * font, raises size flags 1 and 2 by one step before delegating.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class CompactStyleItem extends CanvasPainter
{
  private final boolean tallScreen;
  
  public CompactStyleItem(int height)
  {
    boolean tall = false;
    // Example: a 12-pixel font gives a 216-pixel threshold, so a height of 240 counts as tall.
    if (Font.getFont(0, 0, 8).getHeight() * 18 < height) {
      tall = true;
    }
    this.tallScreen = tall;
  }
  
  public final TextRenderer createTextRenderer(int sizeFlag, boolean colorEnabled, boolean alphaEnabled, int depth, boolean fixedPoint)
  {
    int size = sizeFlag;
    if (this.tallScreen) {
      switch (sizeFlag)
      {
      case 1: 
        size = 2;
        
        break;
      case 2: 
        size = 3;
        
        break;
      }
    }
    return super.createTextRenderer(size, colorEnabled, alphaEnabled, depth, fixedPoint);
  }
}

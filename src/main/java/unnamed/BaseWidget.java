/*
 * Keeps a text style, a label and left and right padding for a widget, with subclasses drawing the
 * label in setLabel; changing the left padding re-applies the current label only when the value
 * actually differs.
 */
package unnamed;

public abstract class BaseWidget
  extends Item
{
  public final TextRenderer style;
  public String label;
  public int leftPadding;
  public int rightPadding;
  
  public void setLabel(String label) {}
  
  public final void setLeftPadding(int leftPadding)
  {
    if (this.leftPadding != leftPadding)
    {
      this.leftPadding = leftPadding;
      setLabel(label);
    }
  }
  
  public BaseWidget(int x, int y, int width, int height, int leftPadding, int rightPadding, TextRenderer style)
  {
    super(x, y, width, height);
    this.style = style;
    this.leftPadding = leftPadding;
    this.rightPadding = rightPadding;
  }
  
  public int getAvailableWidth()
  {
    // Width 100 with paddings 4 and 6 leaves 88.
    return width - leftPadding - rightPadding - 2;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  public static int getDefaultSpacing()
  {
    return !Platform.isHighResolution() ? 2 : 8;
  }
}

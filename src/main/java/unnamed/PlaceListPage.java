/*
 * Shows search results as markers on a map, reading the list, the current position and a state
 * byte from the menu. Painting projects each result's point through the projector into the shared
 * point field before drawing its marker. Key presses and the map center move the selection, and
 * refreshCurrentItem follows each step.
 */
package unnamed;

public final class PlaceListPage
  extends BaseList implements LayerForm
{
  private static final String hotkeyLabel = Platform.getString(84);
  
  public final int getItemOffsetY(Describable item)
  {
    // Returns the negated height plus 2, so a 20-pixel icon starts 18 pixels above the projected
    // point.
    return 2 - getItemHeight(item);
  }
  
  public final int getItemOffsetX(Describable item)
  {
    return 1;
  }
  
  public final boolean isWalking()
  {
    return true;
  }
  
  public final String getHotkeyLabel()
  {
    return hotkeyLabel;
  }
  
  public final String getLabel()
  {
    return null;
  }
  
  public final void paintScrollIndicators(CanvasPainter painter) {}
  
  public final void paintItem(CanvasPainter g, Describable item, int x, int y, int index)
  {
    this.layout.paintMarker(g, item.getResultType(), x, y, index);
  }
  
  public PlaceListPage(SettingsStore controller, AppState mapView, AppState statusView, MenuScreen menu)
  {
    super(controller, mapView, statusView, null);
    this.menu = menu;
  }
  
  public final void close()
  {
    this.menu.writeByte((byte)0);
  }
  
  public final MenuScreen getSelection()
  {
    return (MenuScreen)this.menu;
  }
  
  public final void setMenu(Stream stream)
  {
    if (stream == null) {
      this.menu.setPosition(-1);
    }
  }
  
  public final Pane createEditor()
  {
    // '1' plus the current position
    char c = (char)('1' + this.menu.position());
    String str = !Platform.isTouchMode() ? Platform.getString(201) : Platform.getString(467);
    return buildOptions(str.replace('?', c));
  }
  
  public final boolean handleKey(TextRange event)
  {
    // Steps forward on action 8 or '#' only in state 2, and back on action 7 only in state 1;
    // anything else is left unhandled.
    if (((event.action != 8) && (event.getKeyChar() != '#')) || (this.menu.readByte() != 2))
    {
      if ((this.menu.readByte() != 0) && (event.action == 7) && (this.menu.readByte() == 1))
      {
        goPrevious();
        refreshCurrentItem();
        return true;
      }
      return false;
    }
    goNext();
    refreshCurrentItem();
    return true;
  }
  
  public final boolean getScrollY()
  {
    int index = findItemAt(this.projector.getCenter());
    if (index >= 0)
    {
      selectIndex(index);
      return true;
    }
    return false;
  }
  
  public final void updateLayout()
  {
    int index = findItemAt(this.projector.getCenter());
    // Keeps the selection only when the item under the map center is already the current one;
    // otherwise clears it with -1.
    if (index == this.menu.position()) {
      selectIndex(index);
    } else {
      selectIndex(-1);
    }
  }
  
  public final void paintAllItems(CanvasPainter g)
  {
    for (int i = 0; i < this.menu.size(); i++)
    {
      int index = this.menu.getIndexAt(i);
      SearchResult item = (SearchResult)this.menu.getElementAt(index);
      if (item != null)
      {
        this.projector.project(item.getPoint(), point);
        paintItem(g, item, point.x, point.y, index);
      }
    }
  }
  
  public final void paintFocusedItem(CanvasPainter g)
  {
    SearchResult item = (SearchResult)this.menu.current();
    if ((item != null) && (this.menu.readByte() == 1))
    {
      this.projector.project(item.getPoint(), point);
      paintItem(g, item, point.x, point.y, this.menu.position());
      // Adds a frame only for results whose type is not 0, and only in state 1.
      if (item.resultType != 0) {
        paintItemFrame(g, item);
      }
    }
  }
}

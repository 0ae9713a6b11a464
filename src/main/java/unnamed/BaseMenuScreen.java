/*
 * Keeps a Stream of results plus a mode byte (read with readByte and written by goNext,
 * goPrevious, goHome and resetFocusCommand as 1, 2, 3 and 0) and uses it to decide which list box
 * has focus, what gets painted and who receives keys and timer ticks. Each navigation call writes
 * the mode, then clearCurrent runs updateLayoutState. That step either restores the focus and
 * container pair saved for that mode, or calls the subclass resetPrimaryState or
 * resetSecondaryState and saves the new pair with cacheCurrent. Painting projects each result's
 * point through the projector into the shared point field. Subclasses supply setMenu,
 * createEditor, the item metrics and handleKey. Static helpers append widgets to a ListContainer
 * with shrinkToFit set.
 */
package unnamed;

public abstract class BaseMenuScreen implements ItemHost {
	/**
	 * Outline colours handed to the editor for marked search results in refreshCurrentItem.
	 */
	public static final int[] colors = {-14006936, -4860423, 12973567, -1571};
	
	public abstract String getLink();
	
	public abstract String getLabel();

	
	/**
	 * The bar row sits one button height above the screen height less the top margin, e.g. height
	 * 320, margin 10, button 40 gives 270.
	 */
	private int getScrollY() {
		return layout.screenHeight - (layout.topMargin + layout.getButtonHeight());	
	}
	private int getRightScrollX() {
		return getMidScrollX() - layout.getButtonWidth();
	}
	private int getMidScrollX() {
		return getLeftScrollX() - layout.getButtonWidth();
	}
	/**
	 * Starts at the screen width and steps left one button width for soft keys and another for
	 * touch mode; the mid and right positions each step one more button left. Example: width 240,
	 * button 40, both flags set gives 160, mid 120, right 80. leftBar is placed at the mid x and
	 * midBar at this left x.
	 */
	private int getLeftScrollX() {
		int x = layout.screenWidth;
		
		if(Platform.hasSoftKeys()) {
			x -= layout.getButtonWidth();
		}
		if(Platform.isTouchMode()) {
			x -= layout.getButtonWidth();
		}
		
		return x;
	}
	
	/**
	 * This only repositions the bars, so call it after the layout metrics change.
	 * The bars are null without soft keys, so this guard must match the one in the constructor.
	 */
	public final void placeScrollBars() {
		if(Platform.hasSoftKeys()) {
			leftBar.setBounds(getMidScrollX(), getScrollY(), layout.getButtonWidth(), layout.getButtonHeight());
			rightBar.setBounds(getRightScrollX(), getScrollY(), layout.getButtonWidth(), layout.getButtonHeight());
			
			// midBar exists only in touch mode, matching the constructor's condition.
			if(Platform.isTouchMode()) {
				midBar.setBounds(getLeftScrollX(), getScrollY(), layout.getButtonWidth(), layout.getButtonHeight());
			}
				
		}
	}
	
	public static boolean hasNoSoftKeys() {
		if(Platform.hasSoftKeys()) {
			return false;
		}

		return true;
	}
	
	/**
	 * Plain negation of hasFocusedItem; paintItems uses it to show the scroll bars only while no
	 * list box has focus.
	 */
	public final boolean isNotFocused() {
		if(hasFocusedItem()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A null container gives width 0, whereas getContainerWidth dereferences its argument and
	 * needs it non-null.
	 */
	public static int getWidthOf(ListContainer c) {
		if(c != null) {
			return c.getWidth();
		}
		return 0;
	}
	
	public static int getContainerWidth(ListContainer c) {
		return c.getWidth();
	}
	
	/**
	 * True whenever any stream is set, whatever its mode.
	 */
	public boolean hasItem() {
		if(menu != null) {
			return true;
		}
		return false;
	}

	/**
	 * Focus counts only in modes 2 and 3, and only once select or updateLayoutState has filled
	 * both container and focus.
	 */
	public final boolean hasFocusedItem() {
		if((menu != null) && (container != null) && (focus != null)) {
			if((menu.readByte() == 2) || (menu.readByte() == 3)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasExtraRows() {
		return false;
	}
	
	/**
	 * Modes 1 and 2 show the current result on the view; paintItems uses this to call
	 * paintFocusedItem.
	 */
	public final boolean isSelectable() {

		if(menu != null) {
			if((menu.readByte() == 1)
					|| (menu.readByte() == 2)) {
				return true;
			}
		}
		return false;

	}
	
	/**
	 * The link is always recorded on display.lastLink; only in mode 2, and only when it has none
	 * of the three listed prefixes, does the screen switch to mode 1 and rebuild the editor for
	 * the current result.
	 */
	public void openLink() {
		String link = getLink();
		
		if(link != null) {
			display.lastLink = link;

			if((menu.readByte() == 2) && !link.startsWith("http:") 
					&& !link.startsWith("tel:") && !link.startsWith("gmm:")) {
				goNext();
				refreshCurrentItem();
			}
		}
	}

	/**
	 * Saved focus pairs belong to the old stream, so they are dropped only when the stream really
	 * changes before the subclass installs it.
	 */
	public final void replaceMenu(Stream menu) {
		if(menu != this.menu) {
			clearCachedItems();
		}

		setMenu(menu);
	}
	
	/**
	 * Draws nothing while the display is inactive. The focused map item comes first, scroll bars
	 * only when no list box has focus, and the ticker and focus box last so they lie on top. In
	 * mode 2 with focus, both the map item and the focus box are drawn.
	 */
	public final void paintItems(CanvasPainter painter) {
		if(!display.isActive()) return;

		if(isSelectable()) {
			paintFocusedItem(painter);
		}	
		if(isNotFocused()) {
			paintScrollIndicators(painter);
		}
		if(hasFocusedItem()) {
			paintTicker(painter);
			focus.paintClipped(painter, 0, 0);
		}
	}
	
	public void paintTicker(CanvasPainter painter) {		
		if(Platform.isTouchMode()) {
			// The ticker is placed just below the focus box, spans the full screen width and is
			// one button high.
			if((menu.readByte() == 3) || (menu.readByte() == 2)) {
				//Paint as ticker					
				ticker.setLocation(focus.posX, focus.posY + focus.height);
				ticker.setSize(layout.screenWidth, layout.getButtonHeight());
				ticker.paintClipped(painter, 0, 0);	
			}
		}
	}
	public void paintScrollIndicators(CanvasPainter painter) {		
		if(!Platform.hasSoftKeys()) {
			return;
		}

		// rightBar is lit when the position is past the first item or the mode is 0; leftBar while
		// the position is before the last index. For size 5 at position 4, leftBar is off; for an
		// empty stream, 0 < -1 fails, so it is off.
		rightBar.enabled = (menu.position() > 0) || (menu.readByte() == 0);
	 	leftBar.enabled  = menu.position() < (menu.size() - 1); // enable if not last item in a list...

		leftBar.paintClipped(painter, 0, 0);
		rightBar.paintClipped(painter, 0, 0);

		if(Platform.isTouchMode()) {
			
			midBar.enabled = true;
			midBar.paintClipped(painter, 0, 0);			
		}
	}
	
	/**
	 * Each call builds a fresh plain style, so helper-built items do not share a renderer.
	 */
	private static TextRenderer createPaint() {
		return StyleFactory.createPlainStyle(true);
	}
	
	public static void addItem(ListContainer c, Item item){
		addItemOptional(c, item, false);
	}

	/**
	 * Marks the item to shrink to its content before appending it.
	 */
	private static void addItemOptional(ListContainer c, Item item, boolean isExtra) {
		item.shrinkToFit = true;
		c.appendChild(item);
	}

	public static WrappedTextItem addHeading(ListContainer listContainer, String text) {
		return addPlainText(listContainer, text, StyleFactory.createPlainStyle(true));
	}

	/////////////////////////////////////////////

	public final TextRenderer label;
	public final TextRenderer textPaint;
	public final ButtonWidget ticker;
	public final TextRenderer fillPaint;
	
	/**
	 * These three bar widgets and the ticker are null unless the platform has soft keys; every use
	 * must sit behind a hasSoftKeys check.
	 */
	public final ButtonWidget leftBar;
	public final ButtonWidget rightBar;
	public final ButtonWidget midBar;
	
	/**
	 * Read from the platform's NextKey and PrevKey settings, falling back to fixed defaults.
	 */
	public final int nextKeyCode;
	public final int prevKeyCode;
	public final LayoutMetrics layout;
	
	public final SettingsStore display;
	public final Alignment listener;

	public final AppState auxProjector;
	public final AppState projector;
	
	/**
	 * The stream whose mode byte drives focus, painting and key routing; many methods assume it is
	 * non-null.
	 */
	public Stream menu;
	public Pane editor;
	/**
	 * focus is the focused box and container is the list holding it; both are set together by
	 * select and cleared together.
	 */
	public OutlinedContainer focus;
	public ListContainer container;
	/**
	 * Cleared by goNext and goPrevious.
	 */
	public boolean scrolling;
	
	//The last focused item ///////////////////
	public OutlinedContainer cachedItem;
	public ListContainer cachedContainer;
	
	/**
	 * Pair saved in mode 2 together with the stream position; it is restored only while the
	 * position still equals lastIndex.
	 */
	public int lastIndex;
	public OutlinedContainer lastItem;
	public ListContainer lastContainer;
	///////////////////////////////////////////
	
	public final Point point = new Point();
	
	public abstract int getItemWidth(Describable result);
	public abstract int getItemHeight(Describable result);
	public abstract int getItemOffsetY(Describable result);

	/**
	 * Returns -1 with no focus or no child; otherwise the index of the child widget's selected
	 * item inside container, as found by CharUtil.indexOfItem.
	 */
	public final int getFocusedOffset() {
		int offset = -1;
		
		if((focus != null) && (focus.getChild() != null)) {
			Item item = ((Widget) focus.getChild()).getSelected(); 
			offset = CharUtil.indexOfItem(container, item);
		}
		
		return offset;
	}

	/**
	 * Gives an empty string for no selection or a wrapped text item, a LinkLabel's labelText, a
	 * BaseWidget's label, and empty for any other type. The child is cast to Widget, so a focus
	 * without a child would fail here.
	 */
	public final String getFocusedText() {
		String link = "";
		
		if(focus != null) {
			Item item = ((Widget) focus.getChild()).getSelected();
			
			if((item == null) || (item instanceof WrappedTextItem)) { 
				return link;
			}
			if(item instanceof LinkLabel) {
				link = ((LinkLabel)item).labelText;
			}
			else {
				if(item instanceof BaseWidget) {
					link = ((BaseWidget)item).getLabel();
				}
			}
		}
		
		return link;
	}
	
	/**
	 * Null unless the selected item is a TextWidget.
	 */
	public static String getItemText(ListContainer listContainer) {
		String data = null;
		final Item item = getItemContent(listContainer);

		if(item != null) {
			if(item instanceof TextWidget) {
				data = ((TextWidget)item).getText();
			}
		}
		
		return data;
	}
	
	/**
	 * The selected item, or null when the container is null or has nothing selected.
	 */
	public static Item getItemContent(ListContainer listContainer) {
		Item item = null;
		
		if(listContainer != null) {
			item = listContainer.getSelected();
			
			if(item != null) {
				return item;
			}
		}

		return item;
	}
	
	public BaseMenuScreen(SettingsStore display, AppState projector, AppState auxProjector, Alignment listener) {
		this.display = display;
		this.projector = projector;
		this.auxProjector = auxProjector;
		// layout must be assigned before the bars are built, because the position helpers read it.
		this.layout = LayoutMetrics.getInstance();
		this.listener = listener;
		Platform platform = Platform.getInstance();
		this.nextKeyCode = platform.getInt("NextKey", 54);
		this.prevKeyCode = platform.getInt("PrevKey", 52);
				
		this.label = StyleFactory.createPlainStyle(true);
		this.textPaint = StyleFactory.createPlainStyle(true);
		this.fillPaint = StyleFactory.createGrayStyle(true);
		
		//Right scroll indicators...
		if(Platform.hasSoftKeys()) {
			// The bar positions are computed once here and again in placeScrollBars. All four
			// widgets exist only when the platform has soft keys.
			rightBar = new ButtonWidget(getRightScrollX(), getScrollY(), '\uED35','\uED36');
			leftBar = new ButtonWidget(getMidScrollX(), getScrollY(), '\uED33','\uED34');
			midBar = Platform.isTouchMode() ? new ButtonWidget(getLeftScrollX(), getScrollY(), '\uED37','\uED38') : null;
			ticker = new ButtonWidget(0, 0, 0, 0, Platform.getString(364));
		}
		else {
			ticker = null;
			midBar = null;
			leftBar = null;
			rightBar = null;
		}
	}

	/**
	 * The LEFT command is offered only while a list box has focus.
	 */
	public CommandSpec getLeftCommand() {
		if(hasFocusedItem()) {
			return Commands.LEFT;
		}
		
		return null;
	}
	
	/**
	 * RIGHT is offered only on platforms without soft keys, and only while focused; subclasses may
	 * override it, which the fire-key redirect in handleKeyEvent relies on.
	 */
	public CommandSpec getRightCommand() {
		if(!Platform.hasSoftKeys() && hasFocusedItem()) {
			return Commands.RIGHT;
		}
		
		return null;
	}		

	/**
	 * Any nonzero mode exposes the stream's current element; mode 0 or no stream gives null.
	 */
	public final Describable getFocusedItem() {
		if((menu != null) && (menu.readByte() != 0)) {
			return menu.current();
		}
		return null;
	}
	
	/**
	 * Writes mode 0 but leaves focus, container and editor untouched until the next refresh.
	 */
	public final void resetFocusCommand() {
		if(menu != null) {
			menu.writeByte((byte) 0);
		}
	}
	
	/**
	 * The text wraps 12 pixels narrower than the list and is wrapped in a FocusableBox so the row
	 * can take focus.
	 */
	public final FocusableBox addLabelItem(String text, ListContainer c) {
		WrappedTextItem item = new WrappedTextItem(0, 0, getWidthOf(c) - 12, label, text);
		item.color = -16621882;
		return addComponent(item, c);
	}
	
	public final WrappedTextItem addText(String textToPaint, ListContainer itemList) {
		return addTextWithPaint(label, textToPaint, itemList);
	}
	
	/**
	 * addTextToList returns null for empty text, so this and addText may return null.
	 */
	public final WrappedTextItem addTextWithPaint(TextRenderer paint, String textToPaint, ListContainer itemList) {
		return addTextToList(paint, textToPaint, itemList, getWidthOf(itemList));
	}
	

	/**
	 * The column argument is the sample width measured with a fresh plain style.
	 */
	public static TextWidget addOption(ListContainer container, String title, boolean value, KeyHandler handler) {
		return addIndexedOption(container, title, value, LinkLabel.measureSampleWidth(StyleFactory.createPlainStyle(true)), handler);
	}

	/** A row after the others that takes focus, as the option rows do; choosing it ends the form. */
	public static TextWidget addFooterText(ListContainer container, String text) {
		return addOption(container, text, false, CharUtil.getDefault().sheet);
	}

	/**
	 * The width is set after appending so the box spans the container's width.
	 */
	public static CheckBox2 addCheckBox(ListContainer listContainer, String text) {
		TextRenderer paint = createPaint();
		CheckBox2 checkBox = new CheckBox2(paint, text);
		checkBox.textColor = -14006936;
		checkBox.shrinkToFit = true;
		addItem(listContainer, checkBox);
		checkBox.setWidth(listContainer.getWidth());
		return checkBox;
	}
	
	public static CheckBox addRadioButton(ListContainer listContainer, String title, Controller group, TextRenderer paint) {
		CheckBox radioButton = new CheckBox(paint, title, group);
		radioButton.textColor = -14006936;
		addItem(listContainer, radioButton);
		radioButton.setWidth(listContainer.getWidth());
		return radioButton;
	}

	/**
	 * A divider whose height is the requested gap.
	 */
	public static void addSpace(ListContainer listContainer, int height) {
		addItem(listContainer, new Divider(true, 0xffffff, height));
	}
	public static Divider addDivider(ListContainer listContainer) {
		Divider divider = new Divider(true, -1184275, 2);
		addItem(listContainer, divider);
		return divider;
	}
	
	public static WrappedTextItem addStyledText(ListContainer listContainer, String text, int color, TextRenderer paint) {
		final WrappedTextItem item = addPlainText(listContainer, text, paint);
		item.color = color;
		return item;
	}

	/**
	 * Starts 4 pixels in from the left and keeps the caller's visibility flag.
	 */
	public static WrappedTextItem addWrappedText(ListContainer listContainer, String text, int color, TextRenderer paint, boolean visible) {
		final WrappedTextItem item = new WrappedTextItem(4, 0, getContainerWidth(listContainer), paint, text, visible);
		item.color = color;		
		addItem(listContainer, item);
		return item;
	}

	public static TextWidget addCheckOption(ListContainer container, String title, boolean value, TextRenderer paint, KeyHandler handler) {
		final TextWidget option = new TextWidget(4, 0, getContainerWidth(container), LinkLabel.measureSampleWidth(paint), 0, paint, title, value, handler);
		addItem(container, option);
		return option;
	}

	/**
	 * The int argument goes in the same constructor slot that addCheckOption fills with a measured
	 * sample width.
	 */
	public static TextWidget addIndexedOption(ListContainer container, String text, boolean value, int index, KeyHandler handler) {
		final TextWidget option = new TextWidget(4, 0, getContainerWidth(container), index, 0, createPaint(), text, value, handler);
		addItem(container, option);
		return option;
	}
	
	public static Toggle addButton(ListContainer listContainer, String title) {
		Toggle item = new Toggle(0, 0, title, createPaint(), 1, getContainerWidth(listContainer));
		addItemOptional(listContainer, item, true);
		return item;
	}
	/**
	 * Same as addComponentRight except that a null list yields width 0 here; note the reversed
	 * argument order.
	 */
	public static FocusableBox addComponent(Item component, ListContainer listContainer) {
		FocusableBox focusableBox = new FocusableBox(0, 0, getWidthOf(listContainer), component);
		focusableBox.shrinkToFit = true;
		listContainer.appendChild(focusableBox);
		return focusableBox;
	}

	public static FocusableBox addComponentRight(ListContainer listContainer, Item component) {
		FocusableBox focusableBox = new FocusableBox(0, 0, getContainerWidth(listContainer), component);
		focusableBox.shrinkToFit = true;
		listContainer.appendChild(focusableBox);
		return focusableBox;
	}

	/**
	 * Uses the currently focused container, which is null whenever nothing has focus.
	 */
	public final Divider addContainerSeparator() {
		return addSeparator(container);
	}

	public static Divider addSeparator(ListContainer listContainer) {
		Divider divider = new Divider(0, 0, getWidthOf(listContainer), true, -1184275, 2);
		divider.shrinkToFit = true;
		listContainer.appendChild(divider);
		return divider;		
	}

	public static WrappedTextItem addPlainText(ListContainer listContainer, String text, TextRenderer paint) {
		// The text colour is copied from the renderer so the item matches its style.
		WrappedTextItem textItem = new WrappedTextItem(0, 0, getContainerWidth(listContainer) - 0, Integer.MAX_VALUE, paint, text);
		textItem.color = paint.getTextColor();
		textItem.shrinkToFit = true;		
		addItemOptional(listContainer, textItem, true);
		return textItem;
	}

	/**
	 * Empty text appends nothing and returns null; any Widget can receive the item.
	 */
	public static WrappedTextItem addTextToList(TextRenderer paint, String text, Widget list, int width) {
		if(!StringUtil.isEmpty(text)) {
			WrappedTextItem textItem = new WrappedTextItem(0, 0, width, paint, text);
			textItem.shrinkToFit = true;
			textItem.color = paint.getTextColor();
			list.appendChild(textItem);
			return textItem;
		}
		
		return null;
	}

	
	/**
	 * A null or empty href appends nothing and returns null.
	 */
	public final LinkLabel addLink(String href, String labelText, ListContainer listContainer) {
		if((href == null) || (href.length() == 0)) {
			return null;
		}
			
		LinkLabel link = new LinkLabel(4, 0, getWidthOf(listContainer), label, href, labelText, 4);
		link.shrinkToFit = true;
		listContainer.appendChild(link);
		return link;
	}

	public final TextWidget addActionItem(final String label, final ListContainer listContainer) {
		// The parameter label shadows the field, so this.label is the renderer and label is the
		// text.
		final TextWidget widget = new TextWidget(4, 0, getWidthOf(listContainer), LinkLabel.measureSampleWidth(this.label) , 0, this.label, label, false, CharUtil.getDefault().sheet);
		widget.shrinkToFit = true;
		listContainer.appendChild(widget);
		return widget;
	}

	public final TextWidget addActionItemAt(final String label, final ListContainer listContainer, int position) {
		final TextWidget widget = addActionItem(label, listContainer);
		// The position becomes extra left padding after the item is appended.
		widget.setLeftPadding(position);
		return widget;
	}


	public Stream getMenu() {
		return menu;
	}
	
	public final void refreshLayout() {
		this.updateLayout();
	}
	
	public abstract void updateLayout();
	
	/**
	 * Caches are cleared first so that refreshCurrentItem cannot restore stale boxes and must
	 * rebuild through resetPrimaryState or resetSecondaryState; the bars are then repositioned for
	 * the current metrics.
	 */
	public final void resetState() {
		clearCachedItems();

		refreshCurrentItem();
		
		placeScrollBars();
	}
	
	/**
	 * Switches to mode 1 and rebuilds the editor for the current result.
	 */
	public void reloadItems() {
		goNext();
		refreshCurrentItem();
	}
	
	/**
	 * Writing the mode before clearCurrent lets updateLayoutState restore the pair saved for mode
	 * 3.
	 */
	public void goHome() {
		menu.writeByte((byte) 3);
		clearCurrent();
	}
	
	private void clearCurrent() {
		focus = null;
		container = null;
		updateLayoutState();
	}
	
	public void goPrevious() {
		menu.writeByte((byte) 2);
		clearCurrent();
		scrolling = false;
	}
	
	public final void goNext() {
		menu.writeByte((byte) 1);
		clearCurrent();
		scrolling = false;
	}
	
	/**
	 * lastIndex is left as is, but with lastItem null a later mode-2 restore cannot succeed.
	 */
	private void clearCachedItems() {
		cachedContainer = null;
		cachedItem = null;
		lastContainer = null;
		lastItem = null;
	}

	/**
	 * replaceMenu(null) drops the caches and hands null to setMenu; zeroing lastFrameTime makes
	 * the next tick only record the time.
	 */
	public void release() {
		replaceMenu(null);
		editor = null;
		container = null;
		focus = null;
		lastFrameTime = 0L;
	}
	
	public void paintOverlay(CanvasPainter painter) {
	}

	/**
	 * Hook run by select after focus and container change.
	 */
	public void onSelectionChanged() {
		
	}


	/**
	 * Codes 1 to 3 map to next, previous and home; any other code is ignored.
	 */
	public final void dispatchAction(byte actionCode) {		
		switch(actionCode) {
			case 1: {//Next
				goNext();
				return;
			}
			case 2: {//Previous
				goPrevious();
				return;
			}
			case 3: {
				goHome();
				return;
			}
		}
	}
	
	/**
	 * Both arguments must be non-null; otherwise nothing changes and false tells updateLayoutState
	 * to rebuild.
	 */
	public boolean select(final OutlinedContainer item, final ListContainer container) {		
		if((item != null) && (container != null)) {
			focus = item;
			this.container = container;

			onSelectionChanged();

			return true;
		}	
		
		return false;
	}
	
	/**
	 * In any nonzero mode a new editor is created for the current result, with the colours outline
	 * when that result is marked. With no current result the editor, focus, container and frame
	 * time are all cleared. Either way the focus for the mode is then restored or rebuilt.
	 */
	public void refreshCurrentItem() {
		if(menu != null) {
			Describable item = getFocusedItem();

			boolean panesVisible = false;
			if(item != null) {
				editor = createEditor();
				panesVisible = true;
				
				if((item instanceof SearchResult) && ((SearchResult)item).isMarked()) {
					editor.setOutline(colors);
				}
			}
			
			if(!panesVisible) {
				editor = null;
				focus = null;
				container = null;
				lastFrameTime = 0;
			}
			updateLayoutState();
		}
	}
	
	/**
	 * Drops the mode-2 pair unless the mode is 2, and the mode-3 pair unless it is 3, so a pair
	 * survives only in its own mode.
	 */
	public void updateState() {
		if(menu != null) {
			if(menu.readByte() != 2) {
				lastContainer = null;
				lastItem = null;
			}
			
			if(menu.readByte() != 3) {
				cachedContainer = null;
				cachedItem = null;
			}
		}

	}

	
	public abstract void setMenu(Stream menu);
	public abstract Pane createEditor();
	
	/**
	 * Mode 2 saves the position together with the pair; mode 3 saves only the pair; other modes
	 * change nothing.
	 */
	public final void cacheCurrent() {
		switch(menu.readByte()) {
			case 2: {
				lastIndex = menu.position();
				lastContainer = container;
				lastItem = focus;
				
				break;
			}
			case 3: {
				cachedContainer = container;
				cachedItem = focus;
				return;
			}
		}
	}

	/**
	 * With extra rows, caches are always cleared, which forces a rebuild. Mode 3 restores the
	 * cached pair or calls resetPrimaryState. Mode 2 restores the last pair only if the position
	 * is unchanged, e.g. lastIndex 2 with the position now 3 calls resetSecondaryState; the
	 * rebuilt pair is then saved. Other modes drop focus.
	 */
	private void updateLayoutState() {
		if(menu == null) {
			return;
		}
				
		if(hasExtraRows()) {
			clearCachedItems();
		}
		
		if(menu.readByte() == 3) {
			if(!select(cachedItem, cachedContainer)) {
				// Force layout...
				resetPrimaryState();	
				cacheCurrent();
			}		
		}
		else {
			if(menu.readByte() == 2) {
				
				// Restore the last seen item unless the position changed...
				if((menu.position() != lastIndex) 
						|| !select(lastItem, lastContainer)) {
					// Force layout...
					resetSecondaryState();					
					cacheCurrent();
				}				
			}
			else {
				container = null;
				focus = null;
				return;
			}
		}
	}
	
	public abstract void resetPrimaryState();
	
	public abstract void resetSecondaryState();
	
	
	public abstract int getItemOffsetX(Describable result);
	
	/**
	 * Focus is cleared before the refresh so no box from the old position survives; the stream
	 * must accept the index.
	 */
	public final void selectIndex(int index) {
		menu.setPosition(index);
		container = null;
		focus = null;
		refreshCurrentItem();
	}


	/**
	 * A tel: link logs the position and, for search results, the timestamp, but returns false so
	 * the caller keeps handling it. A goto: link parses parameters as the index, and
	 * Integer.parseInt throws on non-numeric text. Both checks need a non-null hyperReference.
	 */
	public final boolean handleSpecialLink(String hyperReference, String parameters) {
		if(menu != null) {
			if(hyperReference.startsWith("tel:")) {
				Describable desc = menu.current();
				long id = -1;

				if(desc instanceof SearchResult) {
					id = ((SearchResult)desc).getTimestamp();
				}

				String position = String.valueOf(menu.position());
				Logger.log((short) 1, position, id != -1 ? "" + id : "");
			}
			else {
				if(hyperReference.startsWith("goto:")) {
					selectIndex(Integer.parseInt(parameters));
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The node is cast to SearchResult, so callers must pass one. An unmarked thumbnail is centred
	 * on cx with its bottom at cy, e.g. 20×16 at (100, 50) is drawn at (90, 34). A marked one
	 * draws the marker, then the image inset by 6 and 2. Without a thumbnail, only the marker is
	 * drawn.
	 */
	public void paintItem(CanvasPainter painter, Describable node, int cx, int cy, int index) {
		//Icon...
		if(((SearchResult)node).hasThumbnail()) {				
			//Draw icon
			final SearchResult result = (SearchResult)node;
			if(result.hasThumbnail()) {
				final Image2 image = result.thumbnail;

				if(!result.isMarked()) {
					if(result.hasThumbnail()) {
						painter.drawImageAt(image, cx - (image.getWidth() / 2), cy - image.getHeight());
					}
				}
				else {
					layout.paintMarker(painter, result.resultType, cx, cy, 0);
					painter.drawImageAt(image, cx - layout.markerWidth(result.resultType) + 6, cy - layout.markerHeight(result.resultType) + 2);						
				}
			}
			
			return;
		}
		layout.paintMarker(painter, node.getResultType(), cx, cy, index);
	}
	/**
	 * Zero means no earlier tick, so the next tick only records the time.
	 */
	private long lastFrameTime;
	
	/**
	 * The focus box is animated while focused, or the editor in mode 1; otherwise nothing happens.
	 * Later ticks pass the elapsed milliseconds, e.g. 1000 then 1040 gives tick(40), and ask for a
	 * repaint only if the item reports a dirty rect.
	 */
	public final boolean tickTimer() {
		Item focusable;
		if(hasFocusedItem()) {
			if(focus != null) {
				focusable = focus;
			}
			else {
				return false;
			}
		}
		else {
			if((menu != null) && (menu.readByte() == 1) && (editor != null)) {
				focusable = editor;
			}
			else {
				return false;
			}
		}
	
		long currentFrameTime = System.currentTimeMillis();
		
		boolean wantsToRepaint = false;
		if(lastFrameTime != 0) {// Skipped on the first timer event...
			focusable.tick((int) (currentFrameTime - lastFrameTime));
			wantsToRepaint = focusable.takeCachedRect() != null;
		}
			
		lastFrameTime = currentFrameTime;
		
		return wantsToRepaint;
	}
	
	public final boolean handleKeyEvent(TextRange key) {
		
		// trace values record how far key handling got.
		SettingsStore.trace = 100;
		if(hasFocusedItem()) {
			SettingsStore.trace = 101;
			int code = focus.handleKey(key);

			// -2 means the focus consumed the key; for a HorizontalPicker with action 3 or 4 the
			// chosen index is logged with the position.
			if(code == -2) {
				SettingsStore.trace = 102;
				if((focus instanceof HorizontalPicker) && ((key.action == 4) || (key.action == 3))) {
					SettingsStore.trace = 103;
					int selected = ((HorizontalPicker)focus).selectedIndex;
					Logger.log((short) 5, "t" + selected, String.valueOf(menu.position())); 
				
				}
				
				return true;
			}

			if(code == -3) {
				SettingsStore.trace = 104;
				openLink();
				return true;
			}

			// Action 8 is checked only when the focus did not return -2 or -3.
			if(key.action == 8) {
				SettingsStore.trace = 105;
				reloadItems();
				return true;
			}
		}
		else {
			if(menu != null) {
				if(menu.readByte() == 1) {
					SettingsStore.trace = 106;
					if(editor != null) {
						// Any result other than -1 means the editor consumed the key.
						if(editor.handleKey(key) != -1) {
							return true;
						}
					}																
				}
			}
		}
		
		if(Platform.hasSoftKeys()) {
			// Redirect fire-key events to soft keys...
			if(key.action == 6) {
				// The fire key is replaced by a synthetic key only when a subclass's right command
				// is one of the two fire commands.
				if(Commands.FIRE_PRIMARY.equals(getRightCommand())
						|| Commands.FIRE_SECONDARY.equals(getRightCommand())) {
					return handleKey(new TextRange('#', '#', 13, false));
				}
			}
		}
		
		SettingsStore.trace = 107;
		return handleKey(key);
	}
	
	public abstract boolean handleKey(TextRange key);
	
	public void paintFocusedItem(CanvasPainter painter) {
		// The current element is cast to SearchResult; drawing happens only in mode 1 and only for
		// results with a point.
		SearchResult result = (SearchResult) menu.current();
		
		if(result != null) {
			Bytes box = result.getPoint();
						
			if((menu.readByte() == 1) && (box != null)) {
				projector.project(box, point);
				paintItem(painter, result, point.x, point.y, menu.position());
				
				// The frame and editor are drawn only for results of nonzero type or marked ones.
				if((result.resultType != 0) || result.isMarked()) {
					paintItemFrame(painter, result);
				}
			}
		}
	}	
	
	/**
	 * The first pass draws path markers for results without thumbnails, or of type 12, unless
	 * markers are hidden. The second pass draws every nonzero-type result over them. Both walk
	 * display order through getIndexAt.
	 */
	public void paintAllItems(CanvasPainter painter) {	
		//Path items...
		if(!display.markersHidden) {
			for(int i = 0; i < menu.size() ; i++) {
				SearchResult result = (SearchResult) menu.getElementAt(menu.getIndexAt(i));
				
				if(result != null) {
					if(!result.hasThumbnail() || (result.resultType == 12)) {
						Bytes box = result.getPoint();
						
						if(box != null) {
							projector.project(box, point);
							layout.paintPathMarker(painter, result.resultType, point.x, point.y);
						}
					}
				}
			}
		}
		
		//Paint marked items last...
		for(int i = 0; i < menu.size() ; i++) {
			int index = menu.getIndexAt(i);
			
			Describable result = menu.getElementAt(index);
			
			if((result != null) && (result.getResultType() != 0)) {
				Bytes box = result.getPoint();
				
				if(box != null) {
					projector.project(box, point);
					paintItem(painter, result, point.x, point.y, index);
				}
			}
		}
	}
	
		

	/**
	 * Route streams shift the hit test down by half the type-3 marker height. The current item is
	 * tested first so it wins overlaps; next come point hits by raw index, then type-2 edge and
	 * type-3 line geometries; -1 means no hit.
	 */
	public final int findItemAt(Bytes boundingBox) {
		int margin = 0;
		
		if(menu instanceof Route) { //Tweak hit marker detection offset...
			margin += (layout.markerHeight((byte) 3) / 2);
		}

		int scrollPosition = menu.position();

		if((scrollPosition < 0) || !isItemUnderCursor(menu.getElementAt(scrollPosition), boundingBox, margin)) {			
			//First, check the item positions...
			for(int i = 0; i < menu.size(); i++) {
				Describable item = menu.getElementAt(i);
				
				if(isItemUnderCursor(item, boundingBox, margin)) {
					return i;
				}
			}

			//Then check the item geometries...
			for(int i = 0; i < menu.size(); i++) {
				Describable candidate = menu.getElementAt(i);
				
				boolean isUnderCursor = false;
				
				if((candidate != null) && (candidate instanceof SearchResult)) {
					SearchResult node = (SearchResult) candidate;
					Element target = projector.getViewport();
					Geometry geoRef = node.geometry;

					if(geoRef != null) {
						if(geoRef.getType() == 2) {
							isUnderCursor = EdgeNode.contains(listener.getGeometryCache().project((EdgeNode) geoRef, target), boundingBox, target);
						}
						else {
							if(geoRef.getType() == 3) {
								isUnderCursor = LineGeometry.containsPoint(listener.getGeometryCache().project((LineGeometry)geoRef, target), boundingBox, target);
							}
						}
					}
				}
				
				if(isUnderCursor) {
					return i;
				}
			}

		} else {
			return scrollPosition;
		}
		return -1;
	}

	/**
	 * Deltas are in viewport pixels, with the margin taken from deltaY. Marked items are hit up
	 * and left of their point within the marker size; thumbnails use a box centred on the point.
	 * Others use a horizontally centred box above the point, with 20 px of slack in touch mode,
	 * e.g. width 30 and height 20 allow |dx| ≤ 35 and -40 ≤ dy ≤ 0.
	 */
	private boolean isItemUnderCursor(Describable item, Bytes cursorBox, int margin) {
		if(item != null) {
			Bytes itemBox = item.getPoint();

			if(itemBox != null) {
				Element target = projector.getViewport();

				final int deltaX = cursorBox.toPixelX(target) - itemBox.toPixelX(target);
				final int deltaY = cursorBox.toPixelY(target) - itemBox.toPixelY(target) - margin;					

				if((item instanceof SearchResult) && ((SearchResult)item).isMarked()) {
					
					//Marker extends left and up from its position...
					if((deltaX >= - layout.markerWidth(item.getResultType()))
							&& (deltaX <= 0)) {
						if(deltaY >= - layout.markerHeight(item.getResultType())
								&& (deltaY <= 0)) {
							return true;
						}
					}
				}
				else {
					if((item instanceof SearchResult) && ((SearchResult)item).hasThumbnail()) {
						if((Math.abs(deltaX) <= getItemWidth(item) / 2)
								&& (Math.abs(deltaY) <= getItemHeight(item) / 2)) {
							return true;
						}
					}
					else {
						int extra = 0;
						
						if(Platform.isTouchMode()) {
							extra = 20;
						}
						//Use giving item box size...
						if((Math.abs(deltaX) <= getItemWidth(item) / 2 + extra)
								&& (deltaY >= - getItemHeight(item) - extra)) {
							if(deltaY <= 0) {							
								return true;//Center horizontally, item above its position
							}
						}
					}
				}
			}
		}
	
		return false;	
	}

	/**
	 * Edge and line geometries anchor at the projector's centre and others at their point; a
	 * SearchResult without geometry draws nothing. The editor is placed at the projected point
	 * plus the subclass offsets and painted with a horizontal offset of (screenWidth − width)/2,
	 * e.g. 240 and 200 give 20. The editor must be non-null.
	 */
	public final void paintItemFrame(CanvasPainter painter, Describable node) {
		Bytes selectionBox = null;
		
		if(node instanceof SearchResult) {
			Geometry geometry = ((SearchResult)node).geometry;
			
			if(geometry == null) {
	 
			}
			else {
				if((geometry.getType() == 2) || (geometry.getType() == 3)) {
					selectionBox = projector.getCenter();
				}
				else {
					selectionBox = node.getPoint();  	
				}
			}
		}
		else {
			selectionBox = node.getPoint();
		}
		
		if(selectionBox != null) {
			projector.project(selectionBox, point);
			
			editor.setLocation(point.x + getItemOffsetX(node), point.y + getItemOffsetY(node));
			
			int x = (layout.screenWidth - editor.width) / 2;
			editor.paintClipped(painter, x, 0);
		}
	}
	
}

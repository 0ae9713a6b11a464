/*
 * Draws a row of tabs, one per Controller in items, above a bordered body whose single child is
 * the selected Controller's content. Key actions 3 and 4 change selectedIndex. updateScroll then
 * swaps the child, computes a target scroll position and picks which edge brackets to show. tick
 * animates a fixed-point offset toward that target, and onDraw uses the offset to place the tabs.
 * setItems must supply at least one item before setSelectedIndex is called, since updateScroll
 * reads the selected item.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class HorizontalPicker extends OutlinedContainer {
	/**
	 * Edge colour sets that replace the outline while a tab's border is drawn; onDraw reads
	 * entries 0 to 2, one per border row.
	 */
	private static final int[] normalColors =
	{
		0xFF2A4568, 0x999C9F, 0x999C9F, 0x999C9F
	};
	private static final int[] highlightColors =
	{
		0xFF2A4568, 0x025EC6, 0x025EC6, 0x025EC6
	};
	/**
	 * Corner pixels per tab, one inner array per pixel row; entries of 16777215 are skipped by
	 * onDraw and the rest are drawn mirrored at both top corners.
	 */
	private static final int[][] selectedCorners =
	{
		{
			16777215, 16777215, 16777215
		},
		{
			16777215, 16777215, OutlinedContainer.palette[0]
		},
		{
			16777215, OutlinedContainer.palette[0], OutlinedContainer.palette[1]
		}
	};
	private static final int[][] normalCorners =
	{
		{
			16777215, 16777215, 16777215
		},
		{
			16777215, 16777215, HorizontalPicker.normalColors[0]
		},
		{
			16777215, HorizontalPicker.normalColors[0], HorizontalPicker.normalColors[1]
		}
	};
	private static final int[][] highlightCorners =
	{
		{
			16777215, 16777215, 16777215
		},
		{
			16777215, 16777215, HorizontalPicker.highlightColors[0]
		},
		{
			16777215, HorizontalPicker.highlightColors[0], HorizontalPicker.highlightColors[1]
		}
	};
	private final int innerSize;
	/**
	 * Height of the tab row: line height plus the outline on both sides.
	 */
	private final int itemExtent;
	public final TextRenderer textStyle;
	private boolean showArrows;
	/**
	 * Current horizontal offset in BlockBox fixed point, moved toward scrollPosition by tick.
	 */
	private int scrollOffset;
	/**
	 * Target offset in pixels, zero or negative, set by updateScroll.
	 */
	private int scrollPosition;
	/**
	 * Edge bracket choice from updateScroll: 0 draws the right one only, 1 the left one only, 2
	 * both and 3 none.
	 */
	private int arrowMode;
	private int highlightIndex;
	public int selectedIndex;
	private Vector items;

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
		updateScroll();
	}

	public final int getPriority() {
		return 750;
	}

	public final int getHeight() {
		return this.height - OutlinedContainer.lastIndex * 2 - this.itemExtent;
	}

	public final int getOffsetY() {
		return OutlinedContainer.lastIndex + this.itemExtent;
	}

	public final Item getSelectedComponent() {
		return ((Controller) this.items.elementAt(this.selectedIndex)).content;
	}

	public final Item getChild() {
		return this.getChildCount() > 0 ? this.getChild(0) : null;
	}

	private void paintArrow(CanvasPainter painter, int x, int y, boolean left) {
		// A true argument picks the right-hand edge, placing the box, which is innerSize/2 + 4
		// wide, so that it ends at the picker's right side; otherwise the box sits at x.
		if (!left) {
			this.paintBracket(painter, x, y, left);
		} else {
			this.paintBracket(painter, x + this.width - this.innerSize / 2 - 2 - 2, y, left);
		}
	}

	public final void tick(int delta) {
		super.tick(delta);
		// Each tick moves the offset one step toward the target and lays out the children again;
		// nothing happens once the two match.
		int targetScroll = BlockBox.toFixed(this.scrollPosition);
		if (this.scrollOffset != targetScroll) {
			this.scrollOffset = BlockBox.animateValue(this.scrollOffset, targetScroll, delta);
			this.updateBounds();
		}
	}

	private void activateSelected() {
		Item item = this.getChild();
		if (item != null) {
			Item subItem = item.findFocused();
			if (subItem == null) {
				item.requestFocus();
			} else {
				subItem.requestFocus();
			}

		}
	}

	public final Vector getItems() {
		// Returns a copy, so callers can change the list without affecting the picker.
		Vector vector = new Vector();
		Enumeration enumeration = this.items.elements();

		while (enumeration.hasMoreElements()) {
			vector.addElement(enumeration.nextElement());
		}

		return vector;
	}

	public final void setItems(Vector items) {
		// Copied for the same reason; selectedIndex is not adjusted, so it must still be valid for
		// the new list before the next updateScroll.
		Vector vector = new Vector();
		Enumeration enumeration = items.elements();

		while (enumeration.hasMoreElements()) {
			vector.addElement(enumeration.nextElement());
		}

		this.items = vector;
	}

	public HorizontalPicker(int x, int y, int width, int height, TextRenderer tabStyle, boolean showArrow) {
		super(x, y, width, height);
		this.scrollOffset = 0;
		this.scrollPosition = 0;
		this.highlightIndex = -1;
		this.textStyle = tabStyle;
		this.itemExtent = tabStyle.getLineHeight() + OutlinedContainer.lastIndex * 2;
		this.innerSize = this.itemExtent - 4;
		this.items = new Vector();
		this.showArrows = showArrow;
	}

	private int getItemWidth(int i) {
		// Tab width is the label plus the outline on both sides and 4 pixels of padding, plus 8
		// for the inner arrows; a 40-pixel label with lastIndex 3 gives 50, or 58 with arrows.
		return ((Controller) this.items.elementAt(i)).getWidth() + OutlinedContainer.lastIndex * 2 + 4 + (this.showArrows ? 8 : 0);
	}

	public final int handleKey(TextRange nav) {
		int result = super.handleKey(nav);
		// Only actions the base class left unhandled (-1) are considered; actions 3 and 4 report
		// -2 even at either end where the index does not move, and other actions return -1.
		if (result == -1) {
			switch (nav.action) {
				case 3:
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
						this.updateScroll();
						this.activateSelected();
					}
					break;
				case 4:
					if (this.selectedIndex < this.items.size() - 1) {
						++this.selectedIndex;
						this.updateScroll();
						this.activateSelected();
					}
					break;
				default:
					return result;
			}

			result = -2;
		}

		return result;
	}

	private void updateScroll() {
		Item selectItem = ((Controller) this.items.elementAt(this.selectedIndex)).content;
		this.removeAllChildren();
		this.appendChild(selectItem);

		int allWidth;
		int allWidthSelection;
		int allWidthSelectionHalf;

		// First pass: allWidth sums every tab plus a 4-pixel gap, while allWidthSelection sums
		// only the tabs before the selected one.
		for (allWidth = 0, allWidthSelection = 0, allWidthSelectionHalf = 0; allWidthSelectionHalf < this.items.size(); ++allWidthSelectionHalf) {
			if (allWidthSelectionHalf < this.selectedIndex) {
				allWidthSelection += 4 + this.getItemWidth(allWidthSelectionHalf);
			}

			allWidth += 4 + this.getItemWidth(allWidthSelectionHalf);
		}

		allWidth -= 4;
		allWidthSelectionHalf = this.width / 2;
		// Doubling the lead-in, adding the selected width and then halving gives the selected
		// tab's centre: three 50-pixel tabs with index 1 give (54+50+54)/2 = 79.
		allWidthSelection = allWidthSelection + this.getItemWidth(this.selectedIndex) + allWidthSelection;
		int center = allWidthSelection / 2;
		int newScrollPosition;
		// Wider content scrolls to centre the selected tab, clamped at both ends; with width 100
		// and total 158, index 0 stays at 0 (mode 0), index 1 scrolls 29 (mode 2) and index 2
		// scrolls to the end at 58 (mode 1).
		if (allWidth >= this.width) {
			if (center + allWidthSelectionHalf < allWidth) {
				newScrollPosition = Math.max(0, center - allWidthSelectionHalf);
				if (newScrollPosition != 0) {
					this.arrowMode = 2;
				} else {
					this.arrowMode = 0;
				}
			} else {
				newScrollPosition = allWidth - this.width;
				this.arrowMode = 1;
			}

			allWidthSelection = 0;

			for (int i = 0; i < this.items.size(); ++i) {
				int itemWidth = this.getItemWidth(i);
				if (newScrollPosition >= allWidthSelection && newScrollPosition < allWidthSelection + itemWidth + 4) {
					this.scrollPosition = -newScrollPosition;
					break;
				}

				allWidthSelection = allWidthSelection + itemWidth + 4;
			}
		} else {
			this.scrollPosition = 0;
			this.arrowMode = 3;
		}

		this.updateBounds();
	}

	public final void onDraw(CanvasPainter painter, int originx, int originy) {
		int ox = painter.getClipX();
		int oy = painter.getClipY();
		int ow = painter.getClipWidth();
		int oh = painter.getClipHeight();
		// Drawing is clipped to the picker plus one pixel for the right and bottom borders; the
		// caller's clip is restored before the children draw.
		painter.clipTo(originx, originy, this.width + 1, this.height + 1);
		painter.setColor(this.outline[OutlinedContainer.lastIndex]);
		painter.fillRectangle(originx, originy + this.itemExtent, this.width, this.height - this.itemExtent);

		for (int y = 0; y < OutlinedContainer.lastIndex; ++y) {
			painter.setColor(this.outline[y]);
			painter.drawRectangle(originx + y, originy + y + this.itemExtent, this.width - y * 2, this.height - this.itemExtent - y * 2);
		}

		int x = originx + BlockBox.fromFixed(this.scrollOffset);

		int i;
		for (i = 0; i < this.items.size(); ++i) {
			int[][] cornerColors;
			int[] edgeColors;
			int itemWidth = this.getItemWidth(i);
			if (i == this.selectedIndex) {
				painter.setColor(-1);
				cornerColors = HorizontalPicker.selectedCorners;
				edgeColors = this.outline;
			} else if (i == this.highlightIndex) {
				painter.setColor(155334);
				cornerColors = HorizontalPicker.highlightCorners;
				edgeColors = HorizontalPicker.highlightColors;
			} else {
				painter.setColor(10067103);
				cornerColors = HorizontalPicker.normalCorners;
				edgeColors = HorizontalPicker.normalColors;
			}

			painter.fillRectangle(x, originy + OutlinedContainer.lastIndex, itemWidth, this.itemExtent - OutlinedContainer.lastIndex);
			// Only the selected tab gets a vertical gradient over its upper half; the others are
			// filled solid up to the top.
			if (i == this.selectedIndex) {
				BlockBox.paintVerticalGradient(painter, 10067103, -1, x + OutlinedContainer.lastIndex, originy, itemWidth - OutlinedContainer.lastIndex * 2, this.itemExtent / 2);
			} else {
				painter.fillRectangle(x + OutlinedContainer.lastIndex, originy, itemWidth - OutlinedContainer.lastIndex * 2, this.itemExtent);
			}

			// The outline colours are swapped in temporarily for this tab's edges and
			// restored after its border is drawn.
			int[] oldOutline = this.outline;

			int row;
			for (setOutline(edgeColors), row = 0; row < 3; ++row) {
				int startY;
				int endY;
				for (startY = 0; startY < 3; ++startY) {
					endY = cornerColors[row][startY];
					if (endY != 16777215) {
						painter.setColor(endY);
						painter.fillRectangle(x + startY, originy + row, 1, 1);
						painter.fillRectangle(x + itemWidth - startY, originy + row, 1, 1);
					}
				}

				painter.setColor(this.outline[row]);
				startY = originy + OutlinedContainer.lastIndex;
				// The selected tab's side edges stop 3 minus the row short of the bottom instead
				// of 4, so they reach down into the body outline.
				endY = i == this.selectedIndex ? 3 - row : 4;
				painter.drawLineSegment(x + row, startY, x + row, startY + this.itemExtent - endY);
				painter.drawLineSegment(x + OutlinedContainer.lastIndex, originy + row, x + itemWidth - OutlinedContainer.lastIndex, originy + row);
				painter.drawLineSegment(x + itemWidth - row, startY, x + itemWidth - row, startY + this.itemExtent - endY);
			}

			// Paints over the body's top outline under the selected tab, so the tab and the body
			// read as one shape.
			if (i == this.selectedIndex) {
				painter.setColor(-1);
				painter.fillRectangle(x + OutlinedContainer.lastIndex, originy + this.itemExtent, itemWidth - OutlinedContainer.lastIndex * 2 + 1, OutlinedContainer.lastIndex);
			}

			setOutline(oldOutline);
			painter.setColor(i == this.selectedIndex ? 13955839 : 11123394);
			painter.fillRectangle(x + OutlinedContainer.lastIndex, originy + 1, itemWidth - OutlinedContainer.lastIndex * 2, 1);
			this.textStyle.setTextColor(i == this.selectedIndex ? -16777216 : -1184275);
			// Centres the label: a 58-pixel tab with a 40-pixel label starts it 9 pixels in.
			int itemXOffset = (itemWidth - ((Controller) this.items.elementAt(i)).getWidth()) / 2;
			painter.setTextRenderer(this.textStyle);
			((Controller) this.items.elementAt(i)).paint(painter, x + itemXOffset, originy + 4);
			if (this.showArrows) {
				if (i > 0 && i == this.selectedIndex) {
					this.paintNavArrow(painter, x, originy + this.itemExtent, itemWidth, false);
				}

				if (i + 1 < this.items.size() && i == this.selectedIndex) {
					this.paintNavArrow(painter, x, originy + this.itemExtent, itemWidth, true);
				}
			}

			x = x + itemWidth + 4;
		}

		switch (this.arrowMode) {
			case 0:
				this.paintArrow(painter, originx, originy, true);
				break;
			case 1:
				this.paintArrow(painter, originx, originy, false);
				break;
			case 2:
				this.paintArrow(painter, originx, originy, true);
				this.paintArrow(painter, originx, originy, false);
			case 3:
			default:
				break;
		}

		painter.setClip(ox, oy, ow, oh);
		super.onDraw(painter, originx, originy);
	}

	/**
	 * Draws a box innerSize/2 + 4 wide and innerSize + 4 tall, then a triangle of vertical
	 * segments reaching i pixels either side of the middle; when rightward, the segments start at
	 * the right and grow leftward, so the point faces right.
	 */
	private void paintBracket(CanvasPainter painter, int x, int y, boolean rightward) {
		painter.setColor(-1);
		painter.fillRectangle(x, y, this.innerSize / 2 + 4, this.innerSize + 4);
		painter.setColor(-16777216);
		painter.drawRectangle(x, y, this.innerSize / 2 + 4, this.innerSize + 4);
		painter.setColor(this.outline[1]);
		painter.drawRectangle(x + 1, y + 1, this.innerSize / 2 + 4 - 2, this.innerSize + 4 - 2);
		x += 2;
		painter.setColor(-14006936);
		y += this.innerSize / 2 + 2;

		for (int i = 0; i < this.innerSize / 2 - 1; ++i) {
			painter.drawLineSegment(x + (rightward ? -i : i) + (rightward ? this.innerSize / 2 : 0), y + i, x + (rightward ? -i : i) + (rightward ? this.innerSize / 2 : 0), y - i);
		}

	}

	private void paintNavArrow(CanvasPainter painter, int x, int y, int boxWidth, boolean rightward) {
		painter.setColor(-16777216);
		// The tip sits 2 pixels inside the tab's outline on the chosen side and half a line height
		// plus the outline above y; the three segments widen away from it.
		x = rightward ? x + boxWidth - OutlinedContainer.lastIndex - 2 : x + OutlinedContainer.lastIndex + 2;
		y -= this.textStyle.getLineHeight() / 2 + OutlinedContainer.lastIndex;

		for (int i = 0; i < 3; ++i) {
			painter.drawLineSegment(x + (rightward ? -i : i), y + i, x + (rightward ? -i : i), y - i);
		}

	}
}

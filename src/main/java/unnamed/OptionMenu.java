/*
 * Builds and maintains the application's options menu. The constructor fixes the ordered list of
 * active options from the experiment group, touch mode and feature checks. rebuildPanel turns that
 * list into a drawn ChoiceBox sized to the screen, unless the platform uses a native menu; in that
 * case options are added to and removed from the canvas as commands instead. Three pairs of
 * options (directions and route steps, satellite and map, show and hide traffic) share one place,
 * and applyOption shows only the member that the SettingsStore prefers. handleKey sends keys to
 * the visible panel and passes a chosen item to the controller.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class OptionMenu {
	/**
	 * Ordered menu contents; this order is both the panel's item order and the order in which
	 * commands are added to the canvas.
	 */
	private final Vector activeOptions;
	/**
	 * Commands removed from the canvas at the start of each Focus.MENU change, after which the
	 * vector is emptied; no method of this class adds to it.
	 */
	private final Vector pendingOptions;
	private final SettingsStore controller;
	private final Config canvas;
	private final SessionCore position;
	public static final CommandSpec helpOption;
	public static final CommandSpec searchOption;
	public static final CommandSpec signInOption;
	public static final CommandSpec directionsOption;
	public static final CommandSpec routeStepsOption;
	public static final CommandSpec clearMapOption;
	public static final CommandSpec satelliteOption;
	public static final CommandSpec mapOption;
	public static final CommandSpec favouritesOption;
	public static final CommandSpec shortcutsOption;
	public static final CommandSpec optionK;
	public static final CommandSpec optionL;
	public static final CommandSpec aboutOption;
	public static final CommandSpec showTrafficOption;
	public static final CommandSpec hideTrafficOption;
	public static final CommandSpec exitOption;
	public static CommandSpec myLocationOption;
	private static final String optionKeyA;
	private static final String optionKeyB;
	private static final String helpLabel;
	private static final String aboutLabel;
	private static final String showTrafficLabel;
	private static final String hideTrafficLabel;
	private static final String exitLabel;
	private static final String myLocationLabel;
	private static final String searchLabel;
	private static final String signInLabel;
	private static final String directionsLabel;
	private static final String routeStepsLabel;
	private static final String clearMapLabel;
	private static final String satelliteLabel;
	private static final String mapLabel;
	private static final String favouritesLabel;
	private static final String shortcutsLabel;
	/**
	 * Null until rebuildPanel runs, and set back to null by rebuildPanel when the native menu is
	 * in use.
	 */
	private ChoiceBox optionPanel;
	/**
	 * Maps an option label to a numeric id; warnDuplicate uses it to report the id a label already
	 * has.
	 */
	private static final Hashtable optionIds;
	private static final int defaultType;
	/**
	 * Maps an option to the key character shown beside it in the panel; the map stays empty in
	 * touch mode.
	 */
	private static final Hashtable keyShortcuts;

	/**
	 * Shows mapOption in place of satelliteOption when the controller prefers it, and satelliteOption otherwise.
	 */
	public final void refreshSatelliteOption() {
		applyOption(controller.prefersMapOption(), mapOption, satelliteOption);
	}

	public final void refreshDirectionsOption() {
		applyOption(controller.prefersRouteStepsOption(), routeStepsOption, directionsOption);
	}

	public final void refreshTrafficOption() {
		applyOption(controller.prefersHideTrafficOption(), hideTrafficOption, showTrafficOption);
	}

	/**
	 * The order of insertion is the order the panel lists the options in. The experiment group
	 * places searchOption before or after my location, and picks its label.
	 */
	public OptionMenu(SettingsStore controller, Config canvas, boolean showSatellite, SessionCore position) {
		activeOptions = new Vector();
		pendingOptions = new Vector(1);
		this.controller = controller;
		this.canvas = canvas;
		this.position = position;
		if (CellRecord.isGroupOne() || CellRecord.isGroupThree()) {
			activeOptions.addElement(searchOption);
		}
		if (position.hasSource() && !Platform.isTouchMode()) {
			activeOptions.addElement(myLocationOption);
		}
		if (CellRecord.isGroupZero() || CellRecord.isGroupTwo()) {
			activeOptions.addElement(searchOption);
		}
		if (CellRecord.isAvailable()) {
			activeOptions.addElement(signInOption);
		}
		if (CellRecord.isAllowed()) {
			activeOptions.addElement(directionsOption);
		}
		// clearMapOption, favouritesOption, helpOption and exitOption are added unconditionally,
		// and exitOption is always last in the list.
		activeOptions.addElement(clearMapOption);
		if (showSatellite) {
			activeOptions.addElement(satelliteOption);
		}
		activeOptions.addElement(favouritesOption);
		if (!Platform.isTouchMode()) {
			activeOptions.addElement(shortcutsOption);
		}
		activeOptions.addElement(helpOption);
		if (SessionCore.isDisabled()) {
			activeOptions.addElement(aboutOption);
		}
		activeOptions.addElement(exitOption);
	}

	/**
	 * Recreates optionPanel from activeOptions and keeps the old panel's visibility and selection.
	 * In touch mode it tries the fonts created with 3, 2 and 1 in that order and takes the first
	 * whose total height fits. For example, with 10 options, line height 20 and padding 13, it
	 * needs (20+13)*10+8 = 338 to be below availableHeight.
	 */
	public final void rebuildPanel() {
		if (Platform.nativeMenu) {
			optionPanel = null;
			return;
		}
		FontFactory fontFactory = Platform.getInstance().getFontFactory();
		CharUtil bounds = CharUtil.getDefault();
		int anchorFlags;
		if (Platform.isTouchMode()) {
			anchorFlags = 32 | (Platform.mirrored ? 4 : 1);
		} else {
			anchorFlags = 32 | (Platform.mirrored ? 1 : 4);
		}
		int availableHeight = bounds.bottom - bounds.top;
		int itemPadding = 4;
		TextRenderer itemFont = fontFactory.createTextRenderer(1, false, false, 0, false);
		if (Platform.isTouchMode()) {
			TextRenderer fonts[] = {
				fontFactory.createTextRenderer(3, false, false, 0, false), fontFactory.createTextRenderer(2, false, false, 0, false), fontFactory.createTextRenderer(1, false, false, 0, false)
			};
			if (Platform.needsLargeTargets()) {
				itemPadding += 9;
			}
			// Pick the largest font whose items still fit; falls back to the smallest
			for (int fontIndex = 0; fontIndex < fonts.length; fontIndex++) {
				itemFont = fonts[fontIndex];
				if ((itemFont.getLineHeight() + itemPadding) * activeOptions.size() + 8 < availableHeight) {
					break;
				}
			}

		}
		// Shrinks the padding when the list would overflow. For example, with availableHeight 300,
		// 12 options of height 22 and padding 4, totalSpacing = 300-(264+8) = 28, and the padding
		// becomes min(4, 28/12=2) = 2. A negative totalSpacing clamps the padding to 0. The
		// division relies on the list being non-empty, which the options added unconditionally in
		// the constructor ensure.
		int contentHeight = itemFont.getLineHeight() * activeOptions.size();
		int totalSpacing = availableHeight - (contentHeight + itemPadding * 2);
		itemPadding = Math.min(itemPadding, Math.max(totalSpacing / activeOptions.size(), 0));
		boolean wasOpen = false;
		int selectedIndex = 0;
		// Reads visibility and selection before the old panel is replaced, so a rebuild while the
		// menu is open keeps it open at the same item.
		if (optionPanel != null) {
			wasOpen = optionPanel.visible;
			selectedIndex = optionPanel.selectedIndex;
		}
		int separatorWidth = bounds.sheet.getAdvanceWidth('\uED3E') + 4;
		int panelOffsetX;
		// The x offset is sideOffset on one side and 0 on the other. Touch mode uses the opposite
		// side from key mode, and mirroring swaps both cases.
		if (!Platform.isTouchMode()) {
			if (Platform.mirrored) {
				panelOffsetX = 0;
			} else {
				panelOffsetX = bounds.sideOffset;
			}
		} else if (Platform.mirrored) {
			panelOffsetX = bounds.sideOffset;
		} else {
			panelOffsetX = 0;
		}
		optionPanel = new ChoiceBox(null, null, itemFont, availableHeight, panelOffsetX, anchorFlags, itemPadding, separatorWidth);
		for (int optionIndex = 0; optionIndex < activeOptions.size(); optionIndex++) {
			CommandSpec optionCmd = getOption(optionIndex);
			// The shortcut is null for any option missing from keyShortcuts, and always null in
			// touch mode.
			Character shortcut = (Character) keyShortcuts.get(optionCmd);
			optionPanel.insertItem(optionCmd, shortcut, optionIndex);
		}

		optionPanel.setVisible(wasOpen);
		optionPanel.select(selectedIndex);
		optionPanel.selectedTextColor = 0xff2a4568;
		// The new panel holds the default member of each pair as stored in activeOptions. These
		// calls swap in the member the controller prefers and set whether clear map is enabled.
		refreshDirectionsOption();
		refreshSatelliteOption();
		refreshClearMapOption();
	}

	/**
	 * For Focus.MENU this drops the previous pending commands and adds each active option to the
	 * canvas. The paired options go through their refresh methods instead, so only the currently
	 * chosen member of each pair is added.
	 */
	public final void onOptionChanged(CommandSpec option) {
		if (option == Focus.MENU) {
			for (int groupIndex = 0; groupIndex < pendingOptions.size(); groupIndex++) {
				canvas.removeCommandItem((CommandSpec) pendingOptions.elementAt(groupIndex));
			}

			pendingOptions.removeAllElements();
			for (int optionIndex = 0; optionIndex < activeOptions.size(); optionIndex++) {
				CommandSpec groupOption = getOption(optionIndex);
				if (groupOption.equals(directionsOption)) {
					refreshDirectionsOption();
				} else if (groupOption.equals(satelliteOption)) {
					refreshSatelliteOption();
				} else if (groupOption.equals(showTrafficOption)) {
					refreshTrafficOption();
				} else {
					canvas.addCommandItem(groupOption);
				}
			}

		} else {
			canvas.addCommandItem(option);
		}
	}

	/**
	 * Also removes routeStepsOption, mapOption and hideTrafficOption, which applyOption may have added alongside the
	 * active options.
	 */
	public final void releaseOption(CommandSpec option) {
		if (option == Focus.MENU) {
			for (int groupIndex = 0; groupIndex < activeOptions.size(); groupIndex++) {
				canvas.removeCommandItem(getOption(groupIndex));
			}

			canvas.removeCommandItem(routeStepsOption);
			canvas.removeCommandItem(mapOption);
			canvas.removeCommandItem(hideTrafficOption);
		} else {
			canvas.removeCommandItem(option);
		}
	}

	/**
	 * On the native path, both members are removed from the canvas before the chosen one is added,
	 * so a change of preference does not leave the old member beside the new one. On the panel
	 * path, whichever member is present is replaced in place. For example, useFirst true for the
	 * satellite pair puts mapOption where satelliteOption was.
	 */
	private void applyOption(boolean useFirst, CommandSpec firstOption, CommandSpec secondOption) {
		CommandSpec selectedOption;
		if (!useFirst) {
			selectedOption = secondOption;
		} else {
			selectedOption = firstOption;
		}
		if (Platform.nativeMenu) {
			canvas.removeCommandItem(firstOption);
			canvas.removeCommandItem(secondOption);
			canvas.addCommandItem(selectedOption);
		} else if (useFirst) {
			optionPanel.replaceItem(secondOption, firstOption);
		} else {
			optionPanel.replaceItem(firstOption, secondOption);
		}
	}

	/**
	 * Does nothing with the native menu. Otherwise it enables or disables clearMapOption on the
	 * panel according to the controller.
	 */
	public final void refreshClearMapOption() {
		if (Platform.nativeMenu) {
			return;
		}
		if (controller.isClearMapEnabled()) {
			optionPanel.enableItem(clearMapOption);
		} else {
			optionPanel.disableItem(clearMapOption);
		}
	}

	/**
	 * Keeps myLocationOption first in the list exactly when position has a source, and rebuilds
	 * only when membership changes. The panel is shown afterward either way.
	 */
	public final void syncMyLocationOption() {
		if (position.hasSource()) {
			if (!activeOptions.contains(myLocationOption)) {
				activeOptions.insertElementAt(myLocationOption, 0);
				rebuildPanel();
			}
		} else if (activeOptions.contains(myLocationOption)) {
			activeOptions.removeElement(myLocationOption);
			rebuildPanel();
		}
		if (optionPanel != null) {
			optionPanel.setVisible(true);
		}
	}

	/**
	 * Returns false only when no panel is showing, which leaves the key for other handlers.
	 */
	public final boolean handleKey(TextRange keyEvent) {
		if (optionPanel != null && optionPanel.visible) {
			// Key code 8 closes the panel without choosing anything. A result of -3 from the panel
			// means an item was chosen and is passed to controller. While the panel is visible,
			// every key is consumed.
			if (keyEvent.action == 8) {
				clearPanel();
				Logger.log((short) 16, "m", Logger.join(new String[] {
					"a=c", "i="
				}));
				return true;
			}
			if (optionPanel.handleKey(keyEvent) == -3) {
				controller.handleSelection(optionPanel.selectedItem());
				clearPanel();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks up the option's label in optionIds and, when the label has an id, logs that id under
	 * "a=s". A label with no entry logs nothing.
	 */
	public static void warnDuplicate(CommandSpec option) {
		String key = option.label;
		Object previous = optionIds.get(key);
		if (previous != null) {
			Logger.log((short) 16, "m", Logger.join(new String[] {
				"a=s", (new StringBuffer()).append("i=").append(previous).toString()
			}));
		}
	}

	public final void paint(CanvasPainter painter) {
		if (isPanelActive()) {
			optionPanel.paintClipped(painter, 0, 0);
		}
	}

	/**
	 * Hides the panel and resets the selection to the first item, so the next opening starts at
	 * the top; a later rebuildPanel carries that selection over.
	 */
	public final void clearPanel() {
		if (optionPanel != null) {
			optionPanel.setVisible(false);
			optionPanel.select(0);
		}
	}

	public final boolean isPanelActive() {
		return optionPanel != null && optionPanel.visible;
	}

	public final void refreshAll() {
		if (!Platform.nativeMenu) {
			rebuildPanel();
		}
	}

	private CommandSpec getOption(int index) {
		return (CommandSpec) activeOptions.elementAt(index);
	}

	static {
		// The labels are loaded first because each CommandSpec.create call below receives its
		// label. The search label's string depends on the experiment group.
		searchLabel = Platform.getString(CellRecord.isGroupTwo() || CellRecord.isGroupThree() ? 349 : 354);
		signInLabel = Platform.getString(176);
		directionsLabel = Platform.getString(340);
		routeStepsLabel = Platform.getString(235);
		clearMapLabel = Platform.getString(34);
		satelliteLabel = Platform.getString(379);
		mapLabel = Platform.getString(194);
		favouritesLabel = Platform.getString(102);
		shortcutsLabel = Platform.getString(506);
		optionKeyA = Platform.getString(116);
		optionKeyB = Platform.getString(277);
		helpLabel = Platform.getString(190);
		aboutLabel = Platform.getString(16);
		showTrafficLabel = Platform.getString(382);
		hideTrafficLabel = Platform.getString(385);
		exitLabel = Platform.getString(0);
		// The myLocation label gets CharUtil's text for 'L' appended only when the native menu is
		// off.
		myLocationLabel = StringUtil.concat(Platform.getString(104), Platform.nativeMenu ? "" : CharUtil.toText('L'));
		// optionIds is keyed by label string, so two options whose labels resolve to the same
		// string share one entry, and the later put wins.
		optionIds = new Hashtable();
		optionIds.put(searchLabel, new Integer(1));
		optionIds.put(signInLabel, new Integer(2));
		optionIds.put(directionsLabel, new Integer(3));
		optionIds.put(routeStepsLabel, new Integer(27));
		optionIds.put(satelliteLabel, new Integer(28));
		optionIds.put(mapLabel, new Integer(29));
		optionIds.put(clearMapLabel, new Integer(5));
		optionIds.put(favouritesLabel, new Integer(14));
		optionIds.put(myLocationLabel, new Integer(17));
		optionIds.put(helpLabel, new Integer(19));
		optionIds.put(shortcutsLabel, new Integer(20));
		optionIds.put(optionKeyB, new Integer(21));
		optionIds.put(exitLabel, new Integer(22));
		optionIds.put(showTrafficLabel, new Integer(23));
		optionIds.put(hideTrafficLabel, new Integer(24));
		optionIds.put(optionKeyA, new Integer(25));
		optionIds.put(aboutLabel, new Integer(26));
		defaultType = CommandSpec.TYPE_SCREEN;
		// Paired options share the third create argument (9 for directions and route steps, 15 for
		// satellite and map). searchOption uses TYPE_OK outside touch mode and TYPE_SCREEN in it.
		myLocationOption = CommandSpec.create(myLocationLabel, defaultType, 3);
		searchOption = CommandSpec.create(searchLabel, !Platform.isTouchMode() ? CommandSpec.TYPE_OK : CommandSpec.TYPE_SCREEN, 5);
		signInOption = CommandSpec.create(signInLabel, defaultType, 7);
		directionsOption = CommandSpec.create(directionsLabel, defaultType, 9);
		routeStepsOption = CommandSpec.create(routeStepsLabel, defaultType, 9);
		clearMapOption = CommandSpec.create(clearMapLabel, defaultType, 11);
		satelliteOption = CommandSpec.create(satelliteLabel, defaultType, 15);
		mapOption = CommandSpec.create(mapLabel, defaultType, 15);
		favouritesOption = CommandSpec.create(favouritesLabel, defaultType, 20);
		shortcutsOption = CommandSpec.create(shortcutsLabel, defaultType, 25);
		optionK = CommandSpec.create(optionKeyA, defaultType, 27);
		optionL = CommandSpec.create(optionKeyB, defaultType, 30);
		helpOption = CommandSpec.create(helpLabel, CommandSpec.TYPE_HELP, 35);
		aboutOption = CommandSpec.create(aboutLabel, defaultType, 40);
		CommandSpec.create("Debug", defaultType, 45);
		showTrafficOption = CommandSpec.create(showTrafficLabel, defaultType, 48);
		hideTrafficOption = CommandSpec.create(hideTrafficLabel, defaultType, 49);
		exitOption = CommandSpec.create(exitLabel, CommandSpec.TYPE_EXIT, 50);
		keyShortcuts = new Hashtable();
		if (!Platform.isTouchMode()) {
			keyShortcuts.put(directionsOption, new Character('2'));
			keyShortcuts.put(myLocationOption, new Character('0'));
			keyShortcuts.put(favouritesOption, new Character('*'));
			keyShortcuts.put(satelliteOption, new Character('7'));
		}
	}
}

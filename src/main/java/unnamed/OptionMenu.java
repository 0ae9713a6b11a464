package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class OptionMenu {
	private final Vector activeOptions;
	private final Vector pendingOptions;
	private final MainController settings;
	private final Config listener;
	private final Position modeSettings;
	public static final CommandSpec optionM;
	public static final CommandSpec optionB;
	public static final CommandSpec optionC;
	public static final CommandSpec optionD;
	public static final CommandSpec optionE;
	public static final CommandSpec optionF;
	public static final CommandSpec optionG;
	public static final CommandSpec optionH;
	public static final CommandSpec optionI;
	public static final CommandSpec optionJ;
	public static final CommandSpec optionK;
	public static final CommandSpec optionL;
	public static final CommandSpec optionN;
	public static final CommandSpec optionO;
	public static final CommandSpec optionP;
	public static final CommandSpec optionQ;
	public static CommandSpec extraOption;
	private static final String optionKeyA;
	private static final String optionKeyB;
	private static final String optionKeyC;
	private static final String optionKeyD;
	private static final String optionKeyE;
	private static final String optionKeyF;
	private static final String optionKeyG;
	private static final String optionKeyH;
	private static final String optionKeyR;
	private static final String optionKeyS;
	private static final String optionKeyT;
	private static final String optionKeyU;
	private static final String optionKeyV;
	private static final String optionKeyW;
	private static final String optionKeyX;
	private static final String optionKeyY;
	private static final String optionKeyZ;
	private ChoiceBox optionPanel;
	private static final Hashtable optionIds;
	private static final int defaultGroup;
	private static final Hashtable keyShortcuts;

	/**
	 * Shows optionH in place of optionG when the settings prefer it, and optionG otherwise.
	 */
	public final void refreshOptionG() {
		applyOption(settings.prefersOptionH(), optionH, optionG);
	}

	public final void refreshOptionE() {
		applyOption(settings.prefersOptionE(), optionE, optionD);
	}

	public final void refreshSelection() {
		applyOption(settings.prefersOptionP(), optionP, optionO);
	}

	/**
	 * The order of insertion is the order the panel lists the options in. The experiment group
	 * places optionB (search) before or after my location, and picks its label.
	 */
	public OptionMenu(MainController settings, Config listener, boolean showExtended, Position modeSettings) {
		activeOptions = new Vector();
		pendingOptions = new Vector(1);
		this.settings = settings;
		this.listener = listener;
		this.modeSettings = modeSettings;
		if (CellRecord.isGroupOne() || CellRecord.isGroupThree()) {
			activeOptions.addElement(optionB);
		}
		if (modeSettings.hasEntry() && !Platform.isTouchMode()) {
			activeOptions.addElement(extraOption);
		}
		if (CellRecord.isGroupZero() || CellRecord.isGroupTwo()) {
			activeOptions.addElement(optionB);
		}
		if (CellRecord.isAvailable()) {
			activeOptions.addElement(optionC);
		}
		if (CellRecord.isAllowed()) {
			activeOptions.addElement(optionD);
		}
		activeOptions.addElement(optionF);
		if (showExtended) {
			activeOptions.addElement(optionG);
		}
		activeOptions.addElement(optionI);
		if (!Platform.isTouchMode()) {
			activeOptions.addElement(optionJ);
		}
		activeOptions.addElement(optionM);
		if (Position.isDisabled()) {
			activeOptions.addElement(optionN);
		}
		activeOptions.addElement(optionQ);
	}

	/**
	 * With a native menu there is no panel. Otherwise the panel is rebuilt from activeOptions and
	 * keeps the previous panel's visibility and selection.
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
			// Adds the side flag to 32, with 1 and 4 swapped between touch and key modes and again
			// when the layout is mirrored.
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
				// Total height is (font height + padding) per item plus 8. For example, 10 items
				// at height 20 with padding 13 need 338, which must be below availableHeight.
				if ((itemFont.getHeight2() + itemPadding) * activeOptions.size() + 8 < availableHeight) {
					break;
				}
			}

		}
		int contentHeight = itemFont.getHeight2() * activeOptions.size();
		int totalSpacing = availableHeight - (contentHeight + itemPadding * 2);
		// Per-item padding is capped by the space left over after the items and the two outer
		// paddings, divided by the item count. It never goes below 0. An empty activeOptions would
		// divide by zero here.
		itemPadding = Math.min(itemPadding, Math.max(totalSpacing / activeOptions.size(), 0));
		boolean wasOpen = false;
		int selectedIndex = 0;
		if (optionPanel != null) {
			wasOpen = optionPanel.visible;
			selectedIndex = optionPanel.selectedIndex;
		}
		int separatorWidth = bounds.sheet.getAdvanceWidth('\uED3E') + 4;
		int panelOffsetX;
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
			Character shortcut = (Character) keyShortcuts.get(optionCmd);
			optionPanel.insertItem(optionCmd, shortcut, optionIndex);
		}

		optionPanel.setVisible(wasOpen);
		optionPanel.select(selectedIndex);
		optionPanel.cursorColor = 0xff2a4568;
		// The toggling pairs are refreshed after the panel is filled, because replaceItem needs
		// the items to be present already.
		refreshOptionE();
		refreshOptionG();
		updateButtons();
	}

	/**
	 * For menuCommand this drops the previous pending commands and adds each active option to the
	 * listener. The paired options go through their refresh methods instead, so only the currently
	 * chosen member of each pair is added.
	 */
	public final void onOptionChanged(CommandSpec option) {
		if (option == Focus.menuCommand) {
			for (int groupIndex = 0; groupIndex < pendingOptions.size(); groupIndex++) {
				listener.removeCommandItem((CommandSpec) pendingOptions.elementAt(groupIndex));
			}

			pendingOptions.removeAllElements();
			for (int optionIndex = 0; optionIndex < activeOptions.size(); optionIndex++) {
				CommandSpec groupOption = getOption(optionIndex);
				if (groupOption.equals(optionD)) {
					refreshOptionE();
				} else if (groupOption.equals(optionG)) {
					refreshOptionG();
				} else if (groupOption.equals(optionO)) {
					refreshSelection();
				} else {
					listener.addCommandItem(groupOption);
				}
			}

		} else {
			listener.addCommandItem(option);
		}
	}

	/**
	 * Also removes optionE, optionH and optionP, which applyOption may have added alongside the
	 * active options.
	 */
	public final void releaseOption(CommandSpec option) {
		if (option == Focus.menuCommand) {
			for (int groupIndex = 0; groupIndex < activeOptions.size(); groupIndex++) {
				listener.removeCommandItem(getOption(groupIndex));
			}

			listener.removeCommandItem(optionE);
			listener.removeCommandItem(optionH);
			listener.removeCommandItem(optionP);
		} else {
			listener.removeCommandItem(option);
		}
	}

	/**
	 * With a native menu both commands of the pair are removed and only the chosen one is added
	 * back. With the panel, the other item is swapped in place, so the item's position is kept.
	 */
	private void applyOption(boolean useFirst, CommandSpec firstOption, CommandSpec secondOption) {
		CommandSpec selectedOption;
		if (!useFirst) {
			selectedOption = secondOption;
		} else {
			selectedOption = firstOption;
		}
		if (Platform.nativeMenu) {
			listener.removeCommandItem(firstOption);
			listener.removeCommandItem(secondOption);
			listener.addCommandItem(selectedOption);
		} else if (useFirst) {
			optionPanel.replaceItem(secondOption, firstOption);
		} else {
			optionPanel.replaceItem(firstOption, secondOption);
		}
	}

	public final void updateButtons() {
		if (Platform.nativeMenu) {
			return;
		}
		if (settings.isOptionFEnabled()) {
			optionPanel.enableItem(optionF);
		} else {
			optionPanel.disableItem(optionF);
		}
	}

	/**
	 * Keeps extraOption first in the list exactly when modeSettings has an entry, and rebuilds
	 * only when membership changes. The panel is shown afterward either way.
	 */
	public final void syncExtraOption() {
		if (modeSettings.hasEntry()) {
			if (!activeOptions.contains(extraOption)) {
				activeOptions.insertElementAt(extraOption, 0);
				rebuildPanel();
			}
		} else if (activeOptions.contains(extraOption)) {
			activeOptions.removeElement(extraOption);
			rebuildPanel();
		}
		if (optionPanel != null) {
			optionPanel.setVisible(true);
		}
	}

	public final boolean handleKey(TextRange keyEvent) {
		if (optionPanel != null && optionPanel.visible) {
			// Key code 8 closes the panel without choosing anything. A result of -3 from the panel
			// means an item was chosen and is passed to settings. While the panel is visible,
			// every key is consumed.
			if (keyEvent.toEnd == 8) {
				clearPanel();
				Logger.log((short) 16, "m", Logger.join(new String[] {
					"a=c", "i="
				}));
				return true;
			}
			if (optionPanel.getHitIndex(keyEvent) == -3) {
				settings.handleSelection(optionPanel.selectedItem());
				clearPanel();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs the id registered for the option's label, if one exists; it changes nothing.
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
		// These labels key optionIds and build the CommandSpecs below, so they must be assigned
		// first.
		optionKeyR = Platform.getString(CellRecord.isGroupTwo() || CellRecord.isGroupThree() ? 349 : 354);
		optionKeyS = Platform.getString(176);
		optionKeyT = Platform.getString(340);
		optionKeyU = Platform.getString(235);
		optionKeyV = Platform.getString(34);
		optionKeyW = Platform.getString(379);
		optionKeyX = Platform.getString(194);
		optionKeyY = Platform.getString(102);
		optionKeyZ = Platform.getString(506);
		optionKeyA = Platform.getString(116);
		optionKeyB = Platform.getString(277);
		optionKeyC = Platform.getString(190);
		optionKeyD = Platform.getString(16);
		optionKeyE = Platform.getString(382);
		optionKeyF = Platform.getString(385);
		optionKeyG = Platform.getString(0);
		optionKeyH = StringUtil.concat(Platform.getString(104), Platform.nativeMenu ? "" : CharUtil.toText('L'));
		optionIds = new Hashtable();
		optionIds.put(optionKeyR, new Integer(1));
		optionIds.put(optionKeyS, new Integer(2));
		optionIds.put(optionKeyT, new Integer(3));
		optionIds.put(optionKeyU, new Integer(27));
		optionIds.put(optionKeyW, new Integer(28));
		optionIds.put(optionKeyX, new Integer(29));
		optionIds.put(optionKeyV, new Integer(5));
		optionIds.put(optionKeyY, new Integer(14));
		optionIds.put(optionKeyH, new Integer(17));
		optionIds.put(optionKeyC, new Integer(19));
		optionIds.put(optionKeyZ, new Integer(20));
		optionIds.put(optionKeyB, new Integer(21));
		optionIds.put(optionKeyG, new Integer(22));
		optionIds.put(optionKeyE, new Integer(23));
		optionIds.put(optionKeyF, new Integer(24));
		optionIds.put(optionKeyA, new Integer(25));
		optionIds.put(optionKeyD, new Integer(26));
		defaultGroup = CommandSpec.TYPE_DEFAULT;
		extraOption = CommandSpec.create(optionKeyH, defaultGroup, 3);
		optionB = CommandSpec.create(optionKeyR, !Platform.isTouchMode() ? CommandSpec.TYPE_PRIMARY : CommandSpec.TYPE_DEFAULT, 5);
		optionC = CommandSpec.create(optionKeyS, defaultGroup, 7);
		optionD = CommandSpec.create(optionKeyT, defaultGroup, 9);
		optionE = CommandSpec.create(optionKeyU, defaultGroup, 9);
		optionF = CommandSpec.create(optionKeyV, defaultGroup, 11);
		optionG = CommandSpec.create(optionKeyW, defaultGroup, 15);
		optionH = CommandSpec.create(optionKeyX, defaultGroup, 15);
		optionI = CommandSpec.create(optionKeyY, defaultGroup, 20);
		optionJ = CommandSpec.create(optionKeyZ, defaultGroup, 25);
		optionK = CommandSpec.create(optionKeyA, defaultGroup, 27);
		optionL = CommandSpec.create(optionKeyB, defaultGroup, 30);
		optionM = CommandSpec.create(optionKeyC, CommandSpec.TYPE_SECONDARY, 35);
		optionN = CommandSpec.create(optionKeyD, defaultGroup, 40);
		CommandSpec.create("Debug", defaultGroup, 45);
		optionO = CommandSpec.create(optionKeyE, defaultGroup, 48);
		optionP = CommandSpec.create(optionKeyF, defaultGroup, 49);
		optionQ = CommandSpec.create(optionKeyG, CommandSpec.TYPE_TERTIARY, 50);
		// Keypad shortcuts are registered only outside touch mode; rebuildPanel passes null for
		// any other option.
		keyShortcuts = new Hashtable();
		if (!Platform.isTouchMode()) {
			keyShortcuts.put(optionD, new Character('2'));
			keyShortcuts.put(extraOption, new Character('0'));
			keyShortcuts.put(optionI, new Character('*'));
			keyShortcuts.put(optionG, new Character('7'));
		}
	}
}

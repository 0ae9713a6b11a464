/*
 * Base list entry that holds display text and an optional hotkey slot: a CellRecord store plus an
 * index, where noIndex (-1) means no slot. It also serves as a Runnable timer that calls back into
 * a Platform client. hasHotkey returns false here, so giveSlotTo does nothing and getActionName
 * takes its second string unless a subclass overrides hasHotkey. getTypeTag maps known subclasses
 * to short tags and returns an empty string for any other type.
 */
package unnamed;

import java.io.IOException;

public class ActionTarget implements Runnable, ListEntry {
	public String text;
	public CellRecord hotkeyStore;
	public int index;
	public static int noIndex;
	private Platform client;

	/**
	 * Puts the entry back in the same unset state the no-argument constructor creates.
	 */
	public final void reset() {
		index = noIndex;
		hotkeyStore = null;
	}

	public final void setHotkeySlot(int slot, CellRecord store) {
		index = slot;
		hotkeyStore = store;
	}

	/**
	 * Puts elem in this entry's favourite slot. Copies the hotkeyStore and index first, so setHotkey
	 * still gets the original pair after clearHotkey has reset them.
	 */
	public final void giveSlotTo(ActionTarget elem) {
		if (hasHotkey()) {
			CellRecord l = hotkeyStore;
			int i = index;
			hotkeyStore.clearHotkey(index);
			l.setHotkey(elem, i);
		}
	}

	public String getActionName() {
		if (hasHotkey()) {
			return Platform.getString(84);
		} else {
			return Platform.getString(344);
		}
	}

	public String getText() {
		if (text == null) {
			return "";
		} else {
			return text;
		}
	}

	// Waits 30 seconds, then notifies the client unless interrupted
	public void run() {
		try {
			synchronized (this) {
				wait(0x7530L);
				client.handleTimeout();
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
		}
	}

	public final String getTypeTag() {
		if (this instanceof SearchResult) {
			return "p";
		}
		if (this instanceof Directions) {
			return "dd";
		}
		if (this instanceof ContentEntry) {
			return "dt";
		}
		if (this instanceof ToggleLink) {
			return "dw";
		} else {
			return "";
		}
	}

	public boolean hasHotkey() {
		return false;
	}

	public ActionTarget() {
		text = "";
		index = noIndex;
	}

	/**
	 * Leaves text null and index 0, unlike the no-argument constructor; getText still returns an
	 * empty string for the null text.
	 */
	public ActionTarget(boolean flag) {
	}

	public ActionTarget(Platform client) {
		this.client = client;
	}

	public void setText(String text) {
		this.text = text;
	}

	static {
		noIndex = -1;
	}
}

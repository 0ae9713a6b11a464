package unnamed;

import java.io.IOException;

public class ActionTarget implements Runnable, ListEntry {
	public String text;
	public CellRecord listener;
	public int index;
	public static int noIndex;
	private Platform client;

	public final void reset() {
		index = noIndex;
		listener = null;
	}

	public final void setListener(int pIndex, CellRecord l) {
		index = pIndex;
		listener = l;
	}

	/**
	 * Puts elem in this entry's favourite slot. Copies the listener and index first, so setHotkey
	 * still gets the original pair after clearHotkey has reset them.
	 */
	public final void fire(ActionTarget elem) {
		if (isInteractive()) {
			CellRecord l = listener;
			int i = index;
			listener.clearHotkey(index);
			l.setHotkey(elem, i);
		}
	}

	public String getActionName() {
		if (isInteractive()) {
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

	/**
	 * Returns the tag for the first matching subclass, and an empty string when none match.
	 */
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

	public boolean isInteractive() {
		return false;
	}

	public ActionTarget() {
		text = "";
		index = noIndex;
	}

	/**
	 * Leaves text null and index 0; getText still returns an empty string for a null text.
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

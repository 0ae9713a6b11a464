package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class ContentEntry extends Route {

	public ContentEntry(PanelHost panelHost, IconCache iC) {
		super(panelHost, iC);
	}
	
	public ContentEntry(IconCache iC) {
		super(iC);
	}

	public final int getTypeCode() {
		return 3;
	}

	/**
	 * A refreshable pane gives an empty label unless showAll is set. A cancelled pane gives 'e', a
	 * pane that has not failed gives its icon char, and a failed one gives a fixed glyph.
	 */
	public final String getLabel(final int paneIndex, final IconCache iC, final boolean showAll) {
		MapLayer mArea = (MapLayer) getPane(paneIndex);
		if (mArea.isRefreshable() && !showAll) {
			return "";
		} else if (mArea.isCancelled() == true) {
			return CharUtil.asString('e');
		} else if (mArea.isFailed() == false) {
			return CharUtil.asString(iC.getChar(getIconId(paneIndex)));
		} else {
			return CharUtil.asString('\ued17');
		}
	}

	public final String getText(int paneIndex, IconCache icons) {
		return getLabel(paneIndex, icons, true);
	}

	public final int getDefaultIndex() {
		return -1;
	}
	
	public final ContentEntry copy() {
		// The range is copied only with a selection, since it belongs to that selection.
		ContentEntry copy = new ContentEntry(getPanelHost(), iconCache);
		copy.date = date;
		copy.dateFlags = dateFlags;
		copy.tag = tag;
		if (hasSelection()) {
			copy.setSelection(getSelection());
			copy.setRange(rangeStart, rangeEnd);			
		}
		return copy;
	}
	
	// Writes the entry as a length-prefixed message.
	public final void writeTo(DataOutput output) throws IOException {
		MessageBuffer data   = createMessage(1);
		// A raw date read earlier is written back as it is. Otherwise a date is encoded as seconds
		// with the local offset in minutes.
		if (rawDate  == null) {
			if (date != null) {
				MessageBuffer timestamp = new MessageBuffer(MessageSchema.TIMESTAMP);
				timestamp.setInt(2, TimeFormat.getLocalOffset() / 60000);
				timestamp.set(1, date.getTime() / 1000);
				data.set(3, timestamp);
				data.setInt(4, dateFlags);
			}
		} else {
			data.set(3,          rawDate);
			data.setInt(4, rawDateFlags);
		}
		data.set(6, getContent());
		if (flags != 0) data.setInt(8, flags);
		// The length prefix lets a reader find where each entry ends.
		output.writeInt(data.size());
		data.writeTo((OutputStream)output);			
	}

	
}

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

	/** The most trips asked. */
	public final int getType() {
		return 3;
	}

	/**
	 * A refreshable pane gives an empty label unless showAll is set. A cancelled pane gives 'e', a
	 * pane that has not failed gives its icon char, and a failed one gives a fixed glyph.
	 */
	public final String getLabel(final int paneIndex, final IconCache iC, final boolean showAll) {
		MapLayer mArea = (MapLayer) getElementAt(paneIndex);
		if (mArea.isRefreshable() && !showAll) {
			return "";
		} else if (mArea.isCancelled() == true) {
			return CharUtil.toText('e');
		} else if (mArea.isFailed() == false) {
			return CharUtil.toText(iC.getChar(getStepTime(paneIndex)));
		} else {
			return CharUtil.toText('\ued17');
		}
	}

	public final String getStepLabel(int paneIndex, IconCache icons) {
		return getLabel(paneIndex, icons, true);
	}

	/** No trip is selected until one is chosen in the overview. */
	public final int getFlags() {
		return -1;
	}
	
	public final ContentEntry copy() {
		// The range is copied only with a selection, since it belongs to that selection.
		ContentEntry copy = new ContentEntry(this, cache);
		copy.departureTime = departureTime;
		copy.flags = flags;
		copy.tag = tag;
		if (selectedStep >= 0) {
			copy.setActiveStep(selectedStep);
			copy.setPosition(selectedIndex);
		}
		return copy;
	}
	
	/**
	 * The time (seconds since the epoch) the earlier (direction -1) or later (1) trips are asked
	 * for: a minute before the first trip's last ride arrives, or a minute after the last trip's
	 * first ride leaves.
	 */
	public final long getPageTime(int direction) {
		CellRecord trip = steps[direction < 0 ? 0 : stepCount - 1];
		long time = System.currentTimeMillis() / 1000;
		for (int i = 0; i < trip.getStepLegCount(); i++) {
			MessageBuffer at = direction < 0 ? trip.getStepLeg(i).getProtoChild9()
					: trip.getStepLeg(i).getProtoChild8();
			if (at != null) {
				time = at.getLong(1);
				if (direction > 0)
					break;
			}
		}
		return time + (direction < 0 ? -60 : 60);
	}

	// Writes the entry as a length-prefixed message.
	public final void writeTo(DataOutput output) throws IOException {
		MessageBuffer data   = toStepProto(1);
		// A raw date read earlier is written back as it is. Otherwise a date is encoded as seconds
		// with the local offset in minutes.
		if (timeInfo  == null) {
			if (departureTime != null) {
				MessageBuffer timestamp = new MessageBuffer(MessageSchema.TIMESTAMP);
				timestamp.setInt(2, TimeFormat.getLocalOffset() / 60000);
				timestamp.setLong(1, departureTime.getTime() / 1000);
				data.setMessage(3, timestamp);
				data.setInt(4, flags);
			}
		} else {
			data.setMessage(3,          timeInfo);
			data.setInt(4, timeOffset);
		}
		data.setString(6, getText());
		if (flags != 0) data.setInt(8, flags);
		// The length prefix lets a reader find where each entry ends.
		output.writeInt(data.getSerializedSize());
		data.writeTo((OutputStream)output);			
	}

	
}

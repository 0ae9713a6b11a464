package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class ContentEntry extends Route {

	public ContentEntry(PanelHost panelHost, IconCache icons) {
		super(panelHost, icons);
	}
	
	public ContentEntry(IconCache icons) {
		super(icons);
	}

	/** The most trips asked. */
	public final int getMaxTrips() {
		return 3;
	}

	/**
	 * A refreshable pane gives an empty label unless showAll is set. A cancelled pane gives 'e', a
	 * pane that has not failed gives its icon char, and a failed one gives a fixed glyph.
	 */
	public final String getLabel(final int stepIndex, final IconCache icons, final boolean showAll) {
		MapLayer step = (MapLayer) getElementAt(stepIndex);
		if (step.hidesIcon() && !showAll) {
			return "";
		} else if (step.takesEndMarker() == true) {
			return CharUtil.toText('e');
		} else if (step.lacksIcon() == false) {
			return CharUtil.toText(icons.getChar(getStepIconId(stepIndex)));
		} else {
			return CharUtil.toText('\ued17');
		}
	}

	public final String getStepLabel(int stepIndex, IconCache icons) {
		return getLabel(stepIndex, icons, true);
	}

	/** No trip is selected until one is chosen in the overview. */
	public final int getInitialTrip() {
		return -1;
	}
	
	public final ContentEntry copy() {
		// The range is copied only with a selection, since it belongs to that selection.
		ContentEntry copy = new ContentEntry(this, cache);
		copy.departureTime = departureTime;
		copy.timeMode = timeMode;
		copy.tag = tag;
		if (selectedTrip >= 0) {
			copy.setActiveTrip(selectedTrip);
			copy.setPosition(selectedIndex);
		}
		return copy;
	}
	
	/** A request of the trips before or after those shown: a copy of type 6. */
	public final ContentEntry createVariant() {
		ContentEntry variant = copy();
		variant.type = 6;
		return variant;
	}

	// Writes the entry as a length-prefixed message.
	public final void writeTo(DataOutput output) throws IOException {
		MessageBuffer data   = toRequestProto(1);
		// A raw date read earlier is written back as it is. Otherwise a date is encoded as seconds
		// with the local offset in minutes.
		if (askedTime  == null) {
			if (departureTime != null) {
				MessageBuffer timestamp = new MessageBuffer(MessageSchema.TIMESTAMP);
				timestamp.setInt(2, TimeFormat.getLocalOffset() / 60000);
				timestamp.setLong(1, departureTime.getTime() / 1000);
				data.setMessage(3, timestamp);
				data.setInt(4, timeMode);
			}
		} else {
			data.setMessage(3,          askedTime);
			data.setInt(4, askedTimeMode);
		}
		data.setString(6, getText());
		if (timeMode != 0) data.setInt(8, timeMode);
		// a type 6 request sends back the mark of the first trip (direction -1) or of the last
		if (type == 6) {
			data.setInt(7, type);
			data.setInt(12, direction);
			MessageBuffer leg = direction < 0 ? previousLeg : nextLeg;
			if (leg != null) data.setMessage(13, leg);
		}
		// The length prefix lets a reader find where each entry ends.
		output.writeInt(data.getSerializedSize());
		data.writeTo((OutputStream)output);			
	}

	
}

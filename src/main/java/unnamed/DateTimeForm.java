/*
 * Serves several roles, picked by constructor. As a date-time picker, showScreen builds an LCDUI
 * form with one DateField and two commands on first use and remembers the screen it replaced;
 * commandAction returns to that screen and forwards the matching action to the navigator. As a
 * request and reply, writeTo serialises a point-info request from source and three int fields, and
 * readFrom parses the reply into CellRecord entries, sets loaded and notifies changeListener. run
 * opens a MapLayer from the same fields. getSource builds cell info from system properties.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DateTimeForm implements SourceProvider, Persistable, Runnable, CommandListener
{

	public int getKind()
	{
		return 50;
	}

	public int getRecordCount()
	{
		// records stays null until readFrom parses a type-0 reply, so the count is 0 before that.
		return records == null ? 0 : records.length;
	}

	public boolean readFrom(DataInput input)
	{
		MessageBuffer proto = SearchResult.readProto(MessageSchema.POINT_INFO_REPLY, input);
		recordType = proto.getInt(1);
		// Only type 0 fills records; any other type leaves records as they were but still sets
		// loaded and notifies the listener.
		switch (recordType)
		{
		case 0:
			// Each repeated field-2 message becomes one CellRecord: the id comes from field 1 of
			// its nested field-1 message, and two strings are read after field 2 at positions 0
			// and 1.
			int cells = proto.getCount(2);
			records = new CellRecord[cells];
			for (int i = 0; i < cells; i++)
			{
				MessageBuffer cell = proto.getMessageAt(2, i);
				int id = cell.getMessage(1).getInt(1);
				String firstText = SearchResult.readStringAfter(2, 0, cell);
				String secondText = SearchResult.readStringAfter(2, 1, cell);
				records[i] = new CellRecord(id, new String[] { firstText, secondText });
			}

			break;
		}
		loaded = true;

        if (changeListener != null)
            changeListener.refresh();

		return true;
	}

	public void showScreen()
	{
		Displayable oldscreen = display.getCurrent();
		// A second showScreen while the form is current keeps the earlier screen, so commandAction
		// never returns to the form itself.
		if (oldscreen != form)
		{
			previousScreen = oldscreen;
		}
		// This stamp starts the one-second window in which commandAction ignores commands.
		lastCommandTime = System.currentTimeMillis();

		// The form is built once and then reused, so title and commands are fixed at first show;
		// later date or mode changes reach the field through setDate and setInputMode.
		if (form == null)
		{
			form = new Form(title);
			dateField = new DateField("", inputMode);
			dateField.setDate(date);
			form.append(dateField);
			form.addCommand(leftCommand);
			form.addCommand(rightCommand);
			form.setCommandListener(this);
		}

		display.setCurrent(form);
	}

	public void run()
	{
		CellInfo cellinfo = CellInfo.current();

		TimedRecord timedrecord = TimedRecord.getInstance();

		// A MapLayer is opened only when the cell info is set, the timed record is empty, or a
		// session model was given.
		if (cellinfo.isSet() || timedrecord.isEmpty() || model != null)
		{
			MapLayer layer = new MapLayer(source, cellIndex, cellCount, cellinfo, timedrecord, model, title,
					recordType, loaded, null);
			AppState.getInstance().show(layer);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// The test is strict: if shown at 5000 ms, a command at 6000 is ignored and one at 6001 is
		// handled.
		if (System.currentTimeMillis() > lastCommandTime + 1000L)
		{
			display.setCurrent(previousScreen);

			CommandSpec spec;

			// Any command other than the right one counts as the left action; only it takes the
			// date picked, so a cancel keeps the earlier one.
			if (command != rightCommand)
			{
				date = dateField.getDate();
				spec = leftAction;
			} else
			{
				spec = rightAction;
			}
			navigator.onCommand(spec, this);
		}
	}

	public final CellInfo getSource()
	{

		// A CELLID system property other than -1 gives the cell; otherwise no cell is known.
		int cid = Preferences.getIntProperty("CELLID", 10);
		if (cid != -1)
		{
			int lac = Preferences.getIntProperty("LAC", 10);
			int mcc = Preferences.getIntProperty("MCC", 10);
			int mnc = Preferences.getIntProperty("MNC", 10);

			return CellInfo.createNow(null, -1, cid, lac, -1, mnc, mcc, -1, -1, -1);
		} else
		{
			return CellInfo.defaultVersion();
		}
	}

	public DateTimeForm(Display display, Navigator navigator, String title, CommandSpec leftAction, CommandSpec rightAction)
	{
		date = new Date();
		this.display = display;
		this.navigator = navigator;
		this.title = title;
		this.leftAction = leftAction;
		this.rightAction = rightAction;
		// DATE_TIME makes the field edit both date and time.
		inputMode = DateField.DATE_TIME;

		// Labels and priorities come from the two specs. commandAction tells the commands apart by
		// the identity of rightCommand.
		leftCommand = new Command(leftAction.label, Command.OK, leftAction.priority);
		rightCommand = new Command(rightAction.label, Command.CANCEL, rightAction.priority);
	}

	public DateTimeForm(SessionCore sessionModel, Bytes point, int index, int count, String formTitle, int type, boolean loaded)
	{
		model = sessionModel;
		source = point;
		cellIndex = index;
		cellCount = count;
		title = formTitle;
		recordType = type;
		this.loaded = loaded;
	}

	public DateTimeForm(Bytes center, int width, int height, int zoom)
	{
		source = center;
		// This constructor reuses inputMode as width, cellCount as height and cellIndex as zoom;
		// writeTo passes them to buildPointEntry in that order.
		inputMode = width;
		cellCount = height;
		cellIndex = zoom;
	}

	public void writeTo(DataOutput output)
	{
		try
		{
			MessageBuffer datarecord = new MessageBuffer(MessageSchema.POINT_INFO_REQUEST);
			datarecord.setMessage(1, CellRecord.pointToProto(source));
			datarecord.setMessage(3, CellRecord.buildPointEntry(source, inputMode, cellCount, cellIndex));
			datarecord.setBoolean(4, false);
			// The serialised size is written as an int before the message bytes, so a reader knows
			// how many bytes follow.
			output.writeInt(datarecord.getSerializedSize());
			// The DataOutput must also be an OutputStream, such as DataOutputStream; otherwise the
			// cast fails and the exception is rethrown below.
			datarecord.writeTo((OutputStream) output);
		} catch (Throwable thrown)
		{
			// Any failure, including an IOException, leaves unchecked, since writeTo declares no
			// exceptions.
			throw sneakyThrow(thrown);
		}
	}

	public void setInputMode(int mode)
	{
		inputMode = mode;
		// dateField exists only after showScreen; before that the stored value is picked up when
		// the field is created.
		if (dateField != null)
		{
			dateField.setInputMode(inputMode);
		}
	}

	public void setDate(Date newDate)
	{
		date = newDate;
		if (dateField != null)
		{
			dateField.setDate(date);
		}
	}

	public CellRecord getRecord(int i)
	{
		// An out-of-range index gives null, but records must already be set by a type-0 readFrom.
		return i < 0 || i >= records.length ? null : records[i];
	}

	public Date getDate()
	{
		return date;
	}

	public DateTimeForm()
	{
	}

	public boolean isVisible()
	{
		return true;
	}

	public boolean isEnabled()
	{
		return true;
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private SessionCore model;

	private int cellCount;

	private int cellIndex;

	private Bytes source;

	private String title;

	private int inputMode;

	private CellRecord records[];

	private int recordType;

	private Form form;

	private Display display;

	private DateField dateField;

	private Date date;

	private Displayable previousScreen;

	private Navigator navigator;

	private long lastCommandTime;

	private CommandSpec leftAction;

	private CommandSpec rightAction;

	private Command leftCommand;

	private Command rightCommand;

    /**
     * Notified at the end of every readFrom, after records and loaded are updated.
     */
    public LoadListener changeListener;

	public boolean loaded;
}

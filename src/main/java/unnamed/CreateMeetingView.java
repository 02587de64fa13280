/*
 * Form for a new meeting request. setValue takes the calendar model, builds the fields, the send
 * button and a close command, and registers this view as listener. Pressing send turns the fields
 * into a MessageInfo for MailManager and then routes back to the model's view, as the close
 * command does.
 */
package unnamed;

import com.melreno.mail.Address;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * New meeting for today: invitees, subject, start and end time and notes; send hands it to the
 * engine as a meeting request and returns by the model's route.
 */
public class CreateMeetingView extends CommandListScreen implements ButtonClickListener {

	private CalendarModel model;
	private ApplicationController host;
	private TextEditor toField;
	private TextEditor subjectField;
	private TimeEditor startField;
	private TimeEditor endField;
	private TextEditor bodyField;
	private ImageCommandItem sendButton;
	private Command4 closeCommand;

	public CreateMeetingView() {
		super(Translations.getString(2));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
	}

	/**
	 * Builds a fresh set of fields on each call; start and end default to 09:00 and 10:00.
	 */
	public void setValue(Object value) {
		if (!(value instanceof CalendarModel)) {
			throw new IllegalArgumentException();
		}
		model = (CalendarModel) value;
		toField = new TextEditor(Translations.getString(291), "", 500, TextField.EMAILADDR, Theme.panel136);
		subjectField = new TextEditor(Translations.getString(153), "", 100, TextField.ANY, Theme.panel136);
		startField = new TimeEditor(9, 0, Theme.panel165);
		endField = new TimeEditor(10, 0, Theme.panel165);
		bodyField = new TextEditor("", "", 100000, TextField.ANY, Theme.panel134);
		addItem(toField);
		addItem(subjectField);
		addItem(startField);
		addItem(endField);
		addItem(bodyField);
		sendButton = new ImageCommandItem(Translations.getString(331), this, Theme.panel176);
		addItem(sendButton);
		// Command type 7 is Command.EXIT in LCDUI.
		closeCommand = new Command4(Translations.getString(275), 7, 500);
		onItemAdded(closeCommand);
		setListener(this);
	}

	public void clearValue() {
		// The send button is destroyed and cleared here, so a later setValue creates a new one.
		super.clearValue();
		if (sendButton != null) {
			sendButton.destroy();
			sendButton = null;
		}
	}

	public void dispatchCommand(Command4 command, ContentListener screen) {
		if (command == closeCommand) {
			host.handleRoute(model.view);
		} else {
			super.dispatchCommand(command, screen);
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		MessageInfo meeting = new MessageInfo();
		// As the invitation reads it: from is the title, subject the location, the dates start and end.
		meeting.from = subjectField.getString();
		meeting.toAddresses = new Vector();
		// Invitees are comma separated, trimmed and stripped of empty pieces: "a@x, ,b@y" gives
		// two addresses, each with an empty display name.
		Vector invitees = StringUtil3.splitToVector(toField.getString(), ',');
		for (int i = 0; i < invitees.size(); i++) {
			String address = ((String) invitees.elementAt(i)).trim();
			if (address.length() > 0) {
				meeting.toAddresses.addElement(new Address(address, ""));
			}
		}
		meeting.ccAddresses = new Vector();
		meeting.bccAddresses = new Vector();
		meeting.subject = "";
		meeting.dateSent = today(startField);
		meeting.dateReceived = today(endField);
		meeting.body = bodyField.getString();
		MailManager.getInstance().sendMeetingRequest(meeting);
		host.handleRoute(model.view);
	}

	/**
	 * Keeps the current date and sets only the time, with seconds and milliseconds zeroed: an
	 * editor at 9:00 gives today at 09:00:00.000 in the default time zone.
	 */
	private static Date today(TimeEditor time) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, time.getHours());
		c.set(Calendar.MINUTE, time.getMinutes());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}

package unnamed;

/**
 * Editor of a time of day, kept as "HH:mm" text; text that does not read as a time gives 0.
 */
public final class TimeEditor extends TextEditor {

	public TimeEditor(int hours, int minutes, PropertyMap style) {
		// A maximum of 5 characters fits "HH:mm".
		super(null, "", 5, 0, style);
		setTime(hours, minutes);
	}

	public final int getHours() {
		return readPart(true);
	}

	public final int getMinutes() {
		return readPart(false);
	}

	public final void setHours(int hours) {
		// The current minutes are read first, so unreadable minutes become 00.
		setTime(hours, getMinutes());
	}

	public final void setMinutes(int minutes) {
		setTime(getHours(), minutes);
	}

	private void setTime(int hours, int minutes) {
		// Pads to two digits: 9 and 5 give "09:05". Values are not range-checked.
		setString((hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes);
	}

	private int readPart(boolean hours) {
		String text = getString();
		int colon = text.indexOf(':');
		try {
			// With no colon, hours read as 0 and minutes parse the whole text.
			return Integer.parseInt((hours ? text.substring(0, colon) : text.substring(colon + 1)).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

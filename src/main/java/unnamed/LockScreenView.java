/*
 * Shows the lock screen: setDisplay supplies the controller and setValue supplies the LockEvent
 * and builds the prompt, password field and unlock button, so both must come before a click, which
 * checks the password and picks a route.
 */
package unnamed;

/**
 * Asks for the password; a match unlocks, a miss clears the field, and too many misses lead to the
 * cancel route.
 */
public class LockScreenView extends CommandListScreen implements ButtonClickListener {

	private LockEvent model;
	private TextEditor passwordField;
	private ImageCommandItem unlockButton;
	private ApplicationController host;

	public LockScreenView() {
		super(Translations.getString(2));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
	}

	public void setValue(Object value) {
		// Any other model is refused with an IllegalArgumentException.
		if (!(value instanceof LockEvent)) {
			throw new IllegalArgumentException();
		}
		model = (LockEvent) value;
		passwordField = new TextEditor("", "", 100, 65536, Theme.panel142);
		addItem(new TextItem("", Translations.getString(0xde)));
		addItem(passwordField);
		unlockButton = new ImageCommandItem(Translations.getString(5), this, Theme.panel176);
		addItem(unlockButton);
	}

	public void clearValue() {
		super.clearValue();
		if (unlockButton != null) {
			unlockButton.destroy();
			unlockButton = null;
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		try {
			// A match unlocks through okTarget and a miss empties the field for a retry; an
			// ErrorCodesException from the check goes to cancelTarget instead.
			if (model.manager.validatePassword(passwordField.getString(), true)) {
				host.handleRoute(model.okTarget);
			} else {
				passwordField.setString("");
			}
		} catch (ErrorCodesException e) {
			host.handleRoute(model.cancelTarget);
		}
	}
}

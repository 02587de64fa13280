/*
 * setValue takes a RemoteWipeEvent and adds a message and two buttons to the screen. A button
 * click sends the host to the event's okTarget or cancelTarget, and clearValue destroys the
 * buttons.
 */
package unnamed;

/**
 * Asks the user to confirm the wipe the server requested.
 */
public class RemoteWipeView extends CommandListScreen implements ButtonClickListener {

	private RemoteWipeEvent model;
	private ImageCommandItem okButton;
	private ImageCommandItem cancelButton;
	/**
	 * Set by setDisplay. It must be set before any click, or onButtonClicked throws
	 * NullPointerException.
	 */
	private ApplicationController host;

	public RemoteWipeView() {
		super(Translations.getString(773));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
	}

	public void setValue(Object value) {
		if (!(value instanceof RemoteWipeEvent)) {
			throw new IllegalArgumentException();
		}
		model = (RemoteWipeEvent) value;
		addItem(new TextItem("", Translations.getString(553)));
		okButton = new ImageCommandItem(Translations.getString(393), this, Theme.panel176);
		addItem(okButton);
		cancelButton = new ImageCommandItem(Translations.getString(366), this, Theme.panel176);
		addItem(cancelButton);
	}

	public void clearValue() {
		super.clearValue();
		// Both buttons are created together, so testing okButton covers cancelButton, and a second
		// clearValue call does nothing.
		if (okButton != null) {
			okButton.destroy();
			cancelButton.destroy();
			okButton = null;
			cancelButton = null;
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		// Any button other than okButton takes the cancel route.
		host.handleRoute(button == okButton ? model.okTarget : model.cancelTarget);
	}
}

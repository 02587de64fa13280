/*
 * Fills the screen from an ErrorEvent. It shows the exception's message, or its toString when the
 * message is null, and adds a button only when the event carries a route. A click routes through
 * the event's own navigator, so navigator must be set whenever route is; setDisplay stores
 * nothing.
 */
package unnamed;

/**
 * Shows an error; when the event names a route, one button labelled with its message takes it.
 */
public class ErrorView extends CommandListScreen implements ButtonClickListener {

	private ErrorEvent model;
	private ImageCommandItem routeButton;

	public ErrorView() {
		super(Translations.getString(739));
	}

	public void setDisplay(ApplicationController host) {
	}

	public void setValue(Object value) {
		if (!(value instanceof ErrorEvent)) {
			throw new IllegalArgumentException();
		}
		model = (ErrorEvent) value;
		String text = model.error.getMessage();
		addItem(new TextItem("", text != null ? text : model.error.toString()));
		if (model.route != null) {
			routeButton = new ImageCommandItem(model.message, this, Theme.panel176);
			addItem(routeButton);
		}
	}

	public void clearValue() {
		super.clearValue();
		if (routeButton != null) {
			routeButton.destroy();
			routeButton = null;
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		model.navigator.handleRoute(model.route);
	}
}

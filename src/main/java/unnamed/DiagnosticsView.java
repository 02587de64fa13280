/*
 * Builds a screen from a DiagnosticsViewModel with three parts: a one-option choice holding the
 * diagnostics switch, the log path as text, and an apply button when the model asks for one, plus
 * an OK command. setDisplay must come before any command or click, because both routes go through
 * the stored host. Apply copies the choice into the model and then routes. OK routes without
 * saving the choice.
 */
package unnamed;

/**
 * Diagnostics switch with the log path; OK leaves, apply stores the switch through the apply route.
 */
public class DiagnosticsView extends CommandListScreen implements ButtonClickListener {

	private DiagnosticsViewModel model;
	private ChoiceGroup2 enabledChoice;
	private ImageCommandItem applyButton;
	private Command4 okCommand;
	private ApplicationController host;

	public DiagnosticsView() {
		super(Translations.getString(2));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
	}

	public void setValue(Object value) {
		if (!(value instanceof DiagnosticsViewModel)) {
			throw new IllegalArgumentException();
		}
		model = (DiagnosticsViewModel) value;
		enabledChoice = new ChoiceGroup2("", 2, Theme.panel164);
		enabledChoice.append(Translations.getString(0x11e), null, Theme.panel161);
		// The single flag mirrors the model's current switch, so the choice opens on the stored
		// state.
		enabledChoice.setSelectedFlags(new boolean[] { model.isDiagnosticsEnabled() });
		addItem(enabledChoice);
		addItem(new TextItem("", String.valueOf(model.logPath)));
		if (model.showApply) {
			applyButton = new ImageCommandItem(model.applyLabel, this, Theme.panel176);
			addItem(applyButton);
		}
		okCommand = new Command4(model.okLabel, 7, 100);
		onItemAdded(okCommand);
		setListener(this);
	}

	public void clearValue() {
		super.clearValue();
		if (applyButton != null) {
			applyButton.destroy();
			applyButton = null;
		}
	}

	public void dispatchCommand(Command4 command, ContentListener screen) {
		if (command == okCommand) {
			host.handleRoute(model.okScreen);
		} else {
			super.dispatchCommand(command, screen);
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		model.setDiagnosticsEnabled(enabledChoice.isSelected(0));
		host.handleRoute(model.applyScreen);
	}
}

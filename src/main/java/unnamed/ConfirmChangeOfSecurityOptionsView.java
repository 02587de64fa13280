/*
 * Shows why the security options must change and offers the matching buttons. setDisplay creates
 * the three buttons and the option container and must run before setValue, which rebuilds the
 * screen from the model each time. buildItems lists a message for each known policy error code.
 * Codes 10 and 11 leave only the OK button. Otherwise the change and cancel buttons are shown.
 * Both OK and change route to okTarget, and cancel routes to cancelTarget.
 */
package unnamed;

public class ConfirmChangeOfSecurityOptionsView extends CommandListScreen implements ButtonClickListener {

	private ConfirmChangeOfSecurityOptionsModel model;
	private Container optionGroup;
	private ImageCommandItem okButton;
	private ImageCommandItem changeButton;
	private ImageCommandItem cancelButton;
	private ApplicationController host;

	public ConfirmChangeOfSecurityOptionsView() {
		super(Translations.getString(773));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;

		this.okButton = new ImageCommandItem(Translations.getString(393), this, Theme.panel176);

		this.changeButton = new ImageCommandItem(Translations.getString(392), this, Theme.panel176);
		this.cancelButton = new ImageCommandItem(Translations.getString(366), this, Theme.panel176);

		// the options are kept in a separate container
		this.optionGroup = new Container(false, Theme.panel131);

		setListener(this);
	}

	/**
	 * Destroys all three buttons. A later setValue would add the destroyed instances again unless
	 * setDisplay recreates them.
	 */
	public void clearValue() {
		super.clearValue();
		okButton.destroy();
		changeButton.destroy();
		cancelButton.destroy();
	}

	/**
	 * A null value rebuilds the layout from the model already set. It throws only when no model
	 * has ever been given.
	 */
	public void setValue(Object value) {
		if (value != null) {
			if (!(value instanceof ConfirmChangeOfSecurityOptionsModel)) {
				throw new IllegalArgumentException("model is of invalid type for ConfirmChangeOfSecurityOptionsView");
			}
			this.model = (ConfirmChangeOfSecurityOptionsModel) value;
		}

		if (this.model == null) {
			throw new IllegalArgumentException("There is no model for ConfirmChangeOfSecurityOptionsView");
		}

		buildItems();
	}

	private void buildItems() {
		// Both the screen and the container are emptied first, because the same button instances
		// are added again on every rebuild.
		this.deleteAll();
		optionGroup.clear();

		this.addItem(new TextItem("", Translations.getString(584)));

		String statusText = null;
		boolean canHide = true;
		ErrorCodesException policy = model.policy;
		if (policy != null) {
			statusText = Translations.getString(576) + "\n";
			// Example: codes {5, 10} with usesPassword true give text 576, then 554, then 440, one
			// per line. canHide becomes false, so only okButton is shown. Unknown codes add
			// nothing.
			int length = policy.errorCodes.length;
			for (int i = 0; i < length; i++) {
				switch (policy.errorCodes[i]) {
				case 0:
					statusText += Translations.getString(553) + "\n";
					break;
				case 5:
					statusText += Translations.getString(554) + "\n";
					break;
				case 9:
					statusText += Translations.getString(514) + "\n";
					break;
				case 10:
					if (model.usesPassword) {
						statusText += Translations.getString(440) + "\n";
					} else {
						statusText += Translations.getString(439) + "\n";
					}
					canHide = false;
					break;
				case 11:
					statusText += Translations.getString(441) + "\n";
					canHide = false;
					break;
				default:
					// ignore
				}
			}

			// Appended only when a policy is present, so a model without a policy shows just the
			// intro and the change and cancel buttons.
			this.append(statusText);
		}

		this.addItem(optionGroup);
		if (canHide) {
			optionGroup.addChild(changeButton);
			optionGroup.addChild(cancelButton);
		} else {
			optionGroup.addChild(okButton);
		} 
	}

	public void onCommand(Command4 command, BaseItem item) {
	}

	public void onButtonClicked(ImageCommandItem button) {
		if (button == changeButton) {
			this.host.handleRoute(model.okTarget);
		} else if (button == okButton) {
			this.host.handleRoute(model.okTarget);
		} else if (button == cancelButton) {
			this.host.handleRoute(model.cancelTarget);
		}
	}
}

/*
 * Prompts for a security mode before continuing. setDisplay builds the fixed layout: an intro
 * text, a learn-more button, a continue button, and a cancel command. setValue then attaches the
 * model and focuses the continue button. Continuing writes mode 1 into the account's mutable
 * config, saves it, and routes onward. Every button click first checks that the host is enabled;
 * if not, it shows a warning whose button shuts the controller down.
 */
package unnamed;

/**
 * Prompt the user for the binding method.
 */
public class AccountSecurityView extends CommandListScreen implements ButtonClickListener {

	private AccountSecurityModel model;
	private ImageCommandItem learnMoreButton;
	private ImageCommandItem continueButton;
	private Command4 infoControl;
	private ApplicationController host;

	public AccountSecurityView() {
		super(Translations.getString(2));
	}

	/**
	 * Must run before setValue, because setValue focuses continueButton, which is created here.
	 */
	public void setDisplay(ApplicationController host) {
		this.host = host;
		this.addItem(new TextItem("", Translations.getString(403)));
		learnMoreButton = new ImageCommandItem(Translations.getString(402), Translations.getString(372), this, Theme.panel140);
		this.addItem(learnMoreButton);
		continueButton = new ImageCommandItem(Translations.getString(365), this, Theme.panel176);
		this.addItem(continueButton);
		infoControl = new Command4(Translations.getString(274), 1, 1);
		onItemAdded(infoControl);
		setListener((ActionHandler) this);
	}

	/**
	 * Destroys the buttons and nulls them, so a later setValue needs a new setDisplay before it
	 * can focus continueButton.
	 */
	public void clearValue() {
		if (learnMoreButton != null) {
			learnMoreButton.destroy();
			learnMoreButton = null;
		}
		if (continueButton != null) {
			continueButton.destroy();
			continueButton = null;
		}
	}

	public void setValue(Object value) {
		if (value == null || !(value instanceof AccountSecurityModel)) {
			throw new IllegalArgumentException();
		}
		model = (AccountSecurityModel) value;
		// Focus starts on the continue button for every new model.
		showItem(continueButton, false);
	}

	public void onButtonClicked(ImageCommandItem button) {
		// check whether we're running in secure mode
		if ( !host.getHost().isEnabled()) {
			// The host's info URL is formatted into the warning text. String.valueOf turns a null
			// URL into "null" rather than failing.
			String url = String.valueOf(host.getHost().getInfoUrl());
			new AlertDialogBuilder(Translations.getString(766)).setMessage(Translations.getFormatted(1, url)).addPositiveButton(Translations.getString(5), new SecurityWarningListener(this)).show();
			// Returns without handling the clicked button, so nothing is saved or routed while the
			// host is disabled.
			return;
		}

		if (button == continueButton) {
			model.securityMode = 1;
			// The mutable config is changed and then handed back through saveConfig; the write is
			// stored only through that save.
			MutableConfig settings = model.account.getMutableConfig();
			settings.setActivationTracking(model.securityMode);
			model.account.saveConfig(settings);
			this.host.handleRoute(model.continueTarget);

		} else if (button == learnMoreButton) {
			ApplicationController.showHostMessage(Translations.getString(401));
		}
	}

	public void dispatchCommand(Command4 command, ContentListener screen) {
		if (command == infoControl) {
			this.host.handleRoute(model.cancelTarget);
		} else {
			// Commands other than the cancel command fall through to the base screen.
			super.dispatchCommand(command, screen);
		}
	}

	/**
	 * Static package accessor that lets SecurityWarningListener reach the private controller.
	 */
	static ApplicationController getHost(AccountSecurityView view) {
		return view.host;
	}
}

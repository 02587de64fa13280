/*
 * Sign-in form bound to a CredentialsView model. setValue registers this view as the model's
 * observer and builds the form. The sign-in button copies the fields into the model and starts a
 * connection attempt. Each model change goes through callSerially to run on the display thread,
 * which shows at most one outcome and then rebuilds the form from the model's settings. clearValue
 * stops observing the model.
 */
package unnamed;

import javax.microedition.pki.CertificateException;

/**
 * Credentials form over a CredentialsView model: shows the fields its flags ask for, signs in, and
 * shows the model's validation and connection errors.
 */
public class CredentialsView2 extends CommandListScreen implements ButtonClickListener, ChangeListener, Runnable {

	private CredentialsView model;
	private ApplicationController host;
	private TextEditor emailField;
	private TextEditor passwordField;
	private TextEditor usernameField;
	private TextEditor domainField;
	private TextEditor serverField;
	private ChoiceGroup2 secureChoice;
	private ImageCommandItem signInButton;
	private Command4 backCommand;

	public CredentialsView2() {
		super(Translations.getString(2));
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
	}

	public void setValue(Object value) {
		if (!(value instanceof CredentialsView)) {
			throw new IllegalArgumentException();
		}
		model = (CredentialsView) value;
		model.addObserver(this);
		buildForm();
		// Command type 7 is Command.EXIT in LCDUI.
		backCommand = new Command4(Translations.getString(275), 7, 100);
		onItemAdded(backCommand);
		setListener(this);
	}

	/** Shows the fields the model's flags ask for, filled from its settings. */
	private void buildForm() {
		// The form is emptied first, so a rebuild does not add the fields a second time.
		deleteAll();
		CredentialsSettings s = model.settings;
		addItem(new TextItem("", model.title));
		// The constraints are TextField constants: 1 is EMAILADDR, 65536 is PASSWORD, 0 is ANY and
		// 4 is URL.
		emailField = new TextEditor(Translations.getString(140), s.email, 100, 1, Theme.panel142);
		passwordField = new TextEditor(Translations.getString(259), s.password, 100, 65536, Theme.panel142);
		domainField = new TextEditor(Translations.getString(139), s.domain, 100, 0, Theme.panel142);
		usernameField = new TextEditor(Translations.getString(268), s.username, 100, 0, Theme.panel142);
		serverField = new TextEditor(Translations.getString(261), s.serverHost, 100, 4, Theme.panel142);
		secureChoice = new ChoiceGroup2("", 2, Theme.panel164);
		secureChoice.append(Translations.getString(264), null, Theme.panel161);
		secureChoice.setSelectedFlags(new boolean[] { s.secure });
		// The array order is the flag index: getFlag(0) shows the e-mail field and getFlag(5) the
		// secure choice, so with only flags 0 and 1 set the form shows e-mail and password.
		BaseItem[] fields = { emailField, passwordField, domainField, usernameField, serverField, secureChoice };
		for (int i = 0; i < fields.length; i++) {
			if (model.getFlag(i)) {
				addItem(fields[i]);
			}
		}
		// Each rebuild makes a new button, so the old one is destroyed before it is replaced.
		if (signInButton != null) {
			signInButton.destroy();
		}
		signInButton = new ImageCommandItem(Translations.getString(365), this, Theme.panel176);
		addItem(signInButton);
	}

	public void clearValue() {
		super.clearValue();
		if (model != null) {
			model.removeObserver(this);
		}
		if (signInButton != null) {
			signInButton.destroy();
			signInButton = null;
		}
	}

	public void dispatchCommand(Command4 command, ContentListener screen) {
		if (command == backCommand) {
			model.cancelTask();
			host.handleRoute(model.successTarget);
		} else {
			super.dispatchCommand(command, screen);
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		signIn();
	}

	/** Copies the fields into the model and starts the connection attempt. */
	private void signIn() {
		model.setEmail(emailField.getString());
		// The password goes straight into the settings, while the other fields go through the
		// model's setters.
		model.settings.password = passwordField.getString();
		model.setUsername(usernameField.getString());
		model.setDomain(domainField.getString());
		model.setServerHost(serverField.getString());
		model.setSecure(secureChoice.isSelected(0));
		model.retryConnection();
	}

	/** Model changes may come from the connection thread, so they are shown on the display thread. */
	public void onChange() {
		try {
			host.getHost().callSerially(this);
		} catch (SerialCallException e) {
			Log.errorWithCause("Credentials change not shown", e);
		}
	}

	public void run() {
		// Only the first check that holds is acted on. connected, hasValidationError and retrying
		// are each reset before their outcome is shown, so the same change is not shown twice. A
		// connection routes to failureTarget and returns without rebuilding the form.
		if (model.connected) {
			model.connected = false;
			host.handleRoute(model.failureTarget);
			return;
		} else if (model.hasValidationError) {
			model.hasValidationError = false;
			new DetailedException(model.validationError).show2();
		} else if (model.retrying) {
			model.retrying = false;
			new AlertDialogBuilder(Translations.getString(739)).setMessage(model.getErrorMessage())
					.addPositiveButton(Translations.getString(386), new ClearListener(this))
					.addNegativeButton(Translations.getString(366), new CloseAction(this)).show();
		} else if (model.hasError) {
			AlertDialogBuilder dialog = new AlertDialogBuilder(Translations.getString(739)).setMessage(model.getErrorMessage())
					.addPositiveButton(Translations.getString(5), new CloseAction(this));
			// A certificate failure adds a third button that closes the dialog through
			// CloseAndResetAction.
			if (model.error instanceof CertificateException) {
				dialog.addNeutralButton(Translations.getString(392), new CloseAndResetAction(this));
			}
			dialog.show();
		}
		// Every outcome except a connection ends here, so the fields show the model's current
		// settings after each change.
		buildForm();
	}

	/**
	 * Package access to the model and to signIn for classes that hold a view; run hands this view
	 * to the dialog actions it builds.
	 */
	static CredentialsView modelOf(CredentialsView2 view) {
		return view.model;
	}

	static void signInFrom(CredentialsView2 view) {
		view.signIn();
	}
}

/*
 * Lists the supported account types as icon buttons and routes the user's choice. setDisplay must
 * run before setValue, because setValue copies the controller into the model, and both click
 * handling and the command use model.host. Clicking a button reads the type back from the button
 * text. It puts that text into the save route's arguments under "account type" and follows that
 * route. Any type string other than the two known ones throws during setValue.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Select the type of account to sync.
 * (Hotmail or Exchange)
 * 
 *
 */
public class AccountTypeView extends CommandListScreen implements
		ButtonClickListener {

	private AccountTypeViewModel model;
	private ApplicationController host;
	/**
	 * Created in the field initializer, so Translations must already be usable when the view is
	 * constructed.
	 */
	private Command4 infoControl = new Command4(Translations.getString(275), 7, 100);

	public AccountTypeView() {
		super(Translations.getString(754), Theme.panel32);
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
		setListener(this);
		onItemAdded(infoControl);
	}

	public void setValue(Object value) {
		if (value == null || !(value instanceof AccountTypeViewModel)) {
			throw new IllegalArgumentException("AccountTypeView must recieve an instance of AccountTypeViewModel.");
		}
		model = (AccountTypeViewModel) value;
		model.host = this.host;

		String[] types = model.accountTypes;
		for (int index = 0; index < types.length; index++) {
			final String type = types[index];
			String label = Translations.getString(381);
			Image icon;
			if (type.equals("Windows Live\u2122 Hotmail")) {
				icon = AccountTypeViewModel.hotmailIcon;
			} else if (type.equals("Microsoft Exchange")) {
				icon = AccountTypeViewModel.exchangeIcon;
			} else {
				// An unrecognised type aborts the whole layout; buttons added earlier in the loop
				// stay on the screen.
				throw new IllegalArgumentException("Account type not supported.");
			}
			ImageCommandItem item = new ImageCommandItem(type, label, icon, this);
			this.addItemWithCommand(item, Theme.panel166);
		}
	}

	public void onButtonClicked(ImageCommandItem button) {
		// The button text equals the type string it was built from, so getText recovers the
		// account type.
		this.model.selectedType = button.getText();
		if (StringUtil3.isWhitespaceOnly(model.selectedType)) {
			throw new IllegalStateException("Attempt to handle save route with null account type");
		}
		if (model.saveTarget == null) {
			throw new IllegalStateException("Attempt to handle null save route.");
		}
		// The type is written into the save route's own argument map, so that RouteRequest carries
		// it when handled.
		SettingsMap args = model.saveTarget.args;
		args.putString("account type", model.selectedType);
		model.host.handleRoute(model.saveTarget);
	}
	
	public void onCommand(Command4 command, BaseItem item) {
	}

	public void dispatchCommand(Command4 command, ContentListener screen) {
		if (command == infoControl) {
			this.model.host.handleRoute(model.nextTarget);
		}
	}
}

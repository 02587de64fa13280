/*
 * Menu screen of image buttons and two commands, each sending the controller one RouteRequest
 * taken from an OptionsModel. setValue builds the items, restores focus from a static index shared
 * across instances, and queues an OptionsRepaintTask. onButtonClicked and dispatchCommand choose a
 * route by item identity and record the selected row. The reset-dialog button chains two dialogs:
 * a confirmation whose ResetConfirmListener calls showResetDialog, then a typed-word prompt whose
 * ResetPasswordListener routes to searchFormRoute on a match. setDisplay must supply the
 * controller before any item is clicked.
 */
package unnamed;

public class OptionsView extends CommandListScreen implements ButtonClickListener {
	private ApplicationController controller;
	private OptionsModel model;
	/**
	 * Static, so every OptionsView instance shares it and a rebuilt menu reopens on the row last
	 * clicked.
	 */
	private static int lastSelectedIndex = 0;
	private ImageCommandItem contactsCommand;
	private ImageCommandItem contactModelCommand;
	private ImageCommandItem searchCommand;
	private ImageCommandItem progressCommand;
	private ImageCommandItem progressModelCommand;
	private ImageCommandItem resultCommand;
	private ImageCommandItem optionsCommand;
	private ImageCommandItem resetCommand;
	private ImageCommandItem resetDialogCommand;
	private Command4 inboxCommand;
	private Command4 searchFormCommand;

	public OptionsView() {
		super(Translations.getString(768), Theme.panel32);
	}

	public void setDisplay(ApplicationController aController) {
		controller = aController;
	}

	/**
	 * Destroys the button items listed below and drops their references; setValue creates fresh
	 * ones on the next build.
	 */
	public void clearValue() {
		super.clearValue();
		if (contactsCommand != null) {
			contactsCommand.destroy();
			contactsCommand = null;
		}
		if (resetCommand != null) {
			resetCommand.destroy();
			resetCommand = null;
		}
		if (contactModelCommand != null) {
			contactModelCommand.destroy();
			contactModelCommand = null;
		}
		if (searchCommand != null) {
			searchCommand.destroy();
			searchCommand = null;
		}
		if (optionsCommand != null) {
			optionsCommand.destroy();
			optionsCommand = null;
		}
		if (resetDialogCommand != null) {
			resetDialogCommand.destroy();
			resetDialogCommand = null;
		}
		if (progressCommand != null) {
			progressCommand.destroy();
			progressCommand = null;
		}
		if (progressModelCommand != null) {
			progressModelCommand.destroy();
			progressModelCommand = null;
		}
	}

	public void setValue(Object model) {
		// A null argument reuses the model from an earlier call; with no earlier model the check
		// below throws.
		if (model != null) {
			if (!(model instanceof OptionsModel)) {
				throw new IllegalArgumentException(
						"model is of invalid type for OptionsView");
			}
			this.model = (OptionsModel) model;
		}
		if (this.model == null) {
			throw new IllegalArgumentException(
					"There is no model for OptionsView");
		}

		/* Buttons part */
		this.contactsCommand = new ImageCommandItem(
				Translations.getString(0x11b), Translations.getString(0x17d),
				this, Theme.panel137);
		addItem(this.contactsCommand);
		this.resetCommand = new ImageCommandItem(Translations.getString(0x17c),
				Translations.getString(0x17d), this, Theme.panel137);
		addItem(this.resetCommand);
		this.contactModelCommand = new ImageCommandItem(
				Translations.getString(0x183), Translations.getString(0x17d),
				this, Theme.panel137);
		addItem(this.contactModelCommand);
		this.searchCommand = new ImageCommandItem(Translations.getString(0x150),
				Translations.getString(0x17d), this, Theme.panel137);
		addItem(this.searchCommand);
		this.progressCommand = new ImageCommandItem(
				Translations.getString(0x184), Translations.getString(0x17d),
				this, Theme.panel137);
		addItem(this.progressCommand);
		this.progressModelCommand = new ImageCommandItem(
				Translations.getString(0x11e), Translations.getString(0x17d),
				this, Theme.panel137);
		addItem(this.progressModelCommand);
		this.resultCommand = new ImageCommandItem(Translations.getString(0x175),
				Translations.getString(0x17d), this, Theme.panel137);
		addItem(this.resultCommand);
		this.optionsCommand = new ImageCommandItem(
				Translations.getString(0x112), Translations.getString(0x17d),
				this, Theme.panel137);
		// The options button is created regardless, but it is added only when the model has an
		// options route to follow.
		if (this.model.optionsRoute != null) {
			addItem(this.optionsCommand);
		}
		this.resetDialogCommand = new ImageCommandItem(
				Translations.getString(0x176), this, Theme.panel153);
		addItem(this.resetDialogCommand);

		/* Command part */

		this.inboxCommand = new Command4(Translations.getString(0x185), 1, 200);
		// These Command4 items are handled in dispatchCommand below rather than through
		// onButtonClicked.
		onItemAdded(this.inboxCommand);
		this.searchFormCommand = new Command4(Translations.getString(0x113), 7,
				300);
		onItemAdded(this.searchFormCommand);
		setListener(this);
		// Restores the remembered row first, so getActiveItem returns the item the repaint task
		// should show.
		this.setSelectedIndex(this.lastSelectedIndex);
		BaseItem currentFocus = this.getActiveItem();
		// Showing and repainting are queued through the host's callSerially rather than done here.
		// If queuing throws SerialCallException, the method returns quietly and no repaint is
		// scheduled.
		try {
			ApplicationController.getInstance().getHost()
					.callSerially(new OptionsRepaintTask(this, currentFocus));
		} catch (SerialCallException ex) {
			return;
		}
	}

	/**
	 * Commands are matched by identity against the two made in setValue; anything else falls
	 * through to the superclass.
	 */
	public void dispatchCommand(Command4 command, ContentListener listener) {
		if (command == inboxCommand) {
			controller.handleRoute(model.inboxRoute);
		} else if (command == searchFormCommand) {
			controller.handleRoute(model.searchFormModelRoute);
		} else {
			super.dispatchCommand(command, listener);
		}
	}

	/**
	 * Each branch routes to the model field paired with the button and stores the list's selected
	 * row in the shared static, so the next build restores it.
	 */
	public void onButtonClicked(ImageCommandItem item) {
		if (item == contactsCommand) {
			controller.handleRoute(model.contactsRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == resetCommand) {
			// Writes false under "reset required" in the route arguments before routing; this
			// changes the RouteRequest object held by the model itself.
			model.resetPasswordRoute.args.putBoolean("reset required", false);
			controller.handleRoute(model.resetPasswordRoute);
			this.lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == contactModelCommand) {
			controller.handleRoute(model.contactModelRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == searchCommand) {
			controller.handleRoute(model.searchRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == optionsCommand) {
			controller.handleRoute(model.optionsRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == progressModelCommand) {
			controller.handleRoute(model.progressModelRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == resultCommand) {
			controller.handleRoute(model.resultRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		} else if (item == resetDialogCommand) {
			// Recorded first, because this branch only opens a confirmation dialog and does not
			// route.
			this.lastSelectedIndex = this.itemList.getSelectedIndex();
			new AlertDialogBuilder(Translations.getString(752)).setMessage(
					Translations.getString(0x30a)).addPositiveButton(
					Translations.getString(0x05), new ResetConfirmListener(this))
					.addNeutralButton(Translations.getString(0x03),
							new CancelListener2(this)).show();
		} else if (item == progressCommand) {
			controller.handleRoute(model.progressRoute);
			lastSelectedIndex = this.itemList.getSelectedIndex();
		}

	}

	/**
	 * Static accessors let the dialog listeners, which hold only a view reference, reach the
	 * view's private model and controller.
	 */
	static OptionsModel getModel(OptionsView calling) {
		return calling.model;
	}

	static ApplicationController getController(OptionsView calling) {
		return calling.controller;
	}

	/**
	 * The translated resetString is the word the user must type. It also fills the input label and
	 * the retry message, and all three go to ResetPasswordListener, which compares the typed text.
	 * The input starts empty.
	 */
	static void showResetDialog(final OptionsView easy) {
		String resetString = Translations.getString(223);
		String inputMessage = Translations.getFormatted(33, resetString);
		String rtyMessage = Translations.getFormatted(96, resetString);
		new AlertDialogBuilder(Translations.getString(752)).setMessage(
				Translations.getString(0x246)).addPositiveButton(
				Translations.getString(0x05),
				new ResetPasswordListener(easy, resetString, rtyMessage,
						inputMessage)).addNegativeButton(
				Translations.getString(0x03), new DismissListener2(easy))
				.addInputField(inputMessage, "", 4, 2).show();
	}
}

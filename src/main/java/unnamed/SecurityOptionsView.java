/*
 * Edits password and window-size settings held in a SyncRequest3. setValue builds the form: a
 * two-option choice decides, through isPasswordEnabled, whether the window-size, new-password and
 * confirm fields are shown, and onItemChanged adds or removes them when the choice changes. Saving
 * starts from the description button or a null command. It runs validateInput, then shows either
 * the collected errors or an optional warning dialog, before saveSettings and the route to
 * resultScreen. setDisplay supplies the controller and listeners and must run before commands are
 * handled.
 */
package unnamed;

import java.util.Vector;

public class SecurityOptionsView extends GroupedListView implements
		FieldListener {

	private ApplicationController controller;
	private SyncRequest3 model;
	/**
	 * Filled by validateInput, each entry ending in a newline; saveSettingsAndContinue joins the
	 * entries into one dialog message.
	 */
	private Vector errorMessages;
	private ChoiceGroup2 passwordChoice;
	private TextEditor windowSizeField;
	private TextEditor currentPasswordField;
	private TextEditor newPasswordField;
	private TextEditor confirmPasswordField;
	private AddressHeaderView passwordChoiceItem;
	private AddressHeaderView windowSizeItem;
	private AddressHeaderView currentPasswordItem;
	private AddressHeaderView newPasswordItem;
	private AddressHeaderView confirmPasswordItem;
	private Command4 previewCommand;
	private ImageCommandItem descriptionCommand;
	private AddressHeaderView descriptionItem;

	public SecurityOptionsView() {
		super(Translations.getString(0x305));
	}

	/**
	 * Registers this view as both item listener and command listener, so choice changes reach
	 * onItemChanged and commands reach dispatchCommand.
	 */
	public void setDisplay(ApplicationController controller) {
		this.controller = controller;
		Container itemList = this.itemList;
		String containerName = "defaultContainer";
		itemList.applyStyle(Theme.findPanel(containerName));
		setItemListener(this);
		setListener(this);
	}

	public void clearValue() {
		super.clearValue();
	}

	public void setValue(Object value) {
		// A null argument reuses the earlier model; with none set, the check below throws.
		if (value != null) {
			if (!(value instanceof SyncRequest3)) {
				throw new IllegalArgumentException(
						"model is of invalid type for SecurityOptionsView");
			}
			model = (SyncRequest3) value;
		}

		if (model == null) {
			throw new IllegalArgumentException(
					"There is no model for SecurityOptionsView");
		}
		buildForm();
	}

	private void buildForm() {
		// Clears the old items and errors so a repeated setValue rebuilds from scratch.
		deleteAll();
		errorMessages = new Vector();
		passwordChoice = new ChoiceGroup2("", 1, Theme.panel164);
		String[] labels = {
				Translations.getString(0xe4),
				Translations.getString(0xed)
		};
		for (int i = 0; i < labels.length; i++) {
			passwordChoice.append(labels[i], null, Theme.panel161);
		}

		boolean[] indexFlags = new boolean[] {
				false, false
		};
		// Option 1 is selected when model.limited is true, option 0 otherwise; saveSettings writes
		// limited back from isPasswordEnabled.
		int idx = (model.limited ? 1 : 0);
		indexFlags[idx] = true;
		passwordChoice.setSelectedFlags(indexFlags);
		passwordChoiceItem = new AddressHeaderView(Translations
				.getString(0xec), null, passwordChoice, Theme.panel122);
		// Batched models never show the choice, and isPasswordEnabled then reports true because
		// the item is not in the list.
		if (!model.batched) {
			addItem(passwordChoiceItem);
		}

		// Must come after the choice item is or is not added, since isPasswordEnabled checks list
		// membership.
		boolean password = isPasswordEnabled();
		String windowSize = String.valueOf(model.windowSize);
		String defaultSize = String.valueOf(model.defaultWindow);
		// Prefilled with the current size. The hint names defaultWindow, which validateInput also
		// uses as the upper limit.
		windowSizeField = new TextEditor("", windowSize, 3, 2,
				Theme.panel142);
		windowSizeItem = new AddressHeaderView(Translations.getString(0xf2),
				Translations.getFormatted(0x22, defaultSize),
				windowSizeField, Theme.panel122);
		if (password) {
			addItem(windowSizeItem);
		}
		String passwordTitle = null;
		// Hint text: the policy's minimum length, plus one of two suffixes depending on whether
		// complexity is required.
		passwordTitle = Translations.getFormatted(0x23, String
				.valueOf(model.policy.getMinPasswordLength()));
		if (model.policy.isComplexityRequired()) {
			passwordTitle = (new StringBuffer()).append(passwordTitle)
					.append(Translations.getString(0xdb)).toString();
		} else {
			passwordTitle = (new StringBuffer()).append(passwordTitle)
					.append(Translations.getString(0xdc)).toString();
		}

		// Both branches build the same field; only the label differs, depending on model.hasItems.
		if (model.hasItems()) {
			newPasswordField = new TextEditor("", "", 100, 65536,
					Theme.panel142);
			newPasswordItem = new AddressHeaderView(Translations
					.getString(0xf5), passwordTitle, newPasswordField,
					Theme.panel122);
			if (password) {
				addItem(newPasswordItem);
			}
		} else {
			newPasswordField = new TextEditor("", "", 100, 65536,
					Theme.panel142);
			newPasswordItem = new AddressHeaderView(Translations
					.getString(0xe0), passwordTitle, newPasswordField,
					Theme.panel122);
			if (password) {
				addItem(newPasswordItem);
			}

		}

		confirmPasswordField = new TextEditor("", "", 100, 65536,
				Theme.panel142);
		confirmPasswordItem = new AddressHeaderView(Translations
				.getString(0xdd), null, confirmPasswordField,
				Theme.panel122);
		if (password) {
			addItem(confirmPasswordItem);
		}
		currentPasswordField = new TextEditor("", "", 100, 65536,
				Theme.panel142);
		currentPasswordItem = new AddressHeaderView(Translations
				.getString(0xde), null, currentPasswordField,
				Theme.panel122);
		// Shown whenever the model hasItems, whatever the password choice; validateInput then
		// requires it.
		if (model.hasItems()) {
			addItem(currentPasswordItem);
		}
		// Present only with a result screen; clicking it starts the save path through
		// onButtonClicked.
		if (model.resultScreen != null) {
			descriptionCommand = new ImageCommandItem(model.description,
					this, Theme.panel175);
			descriptionItem = new AddressHeaderView(null, null,
					descriptionCommand, Theme.panel122);
			addItem(descriptionItem);
		}
		// The preview command appears only when there is a parent screen to route to.
		if (model.parentScreen != null) {
			previewCommand = new Command4(model.title, 7, 300);
			onItemAdded(previewCommand);
		}
	}

	/**
	 * Copies form values into the model without validating. windowSize is parsed first, so a
	 * non-numeric value throws before any field is written, and the error is only logged. The
	 * current-password text goes to collectionId and the new-password text to folderName.
	 */
	public void saveSettings()
    {
		try
        {
            model.windowSize = Integer.parseInt(windowSizeField.getString().trim());
            model.collectionId = currentPasswordField.getString();
            model.folderName = newPasswordField.getString();
            model.limited = isPasswordEnabled();
        }
        catch (Exception e)
        {
            Log.error((new StringBuffer()).append("Exception in SecurityConfigScreen saving settings. ").append(e.toString()).toString());
        }
    }

	/**
	 * Rebuilds errorMessages from scratch and returns true only when the vector stays empty.
	 * Messages accumulate, so several problems show together.
	 */
	private boolean validateInput() {
		errorMessages.removeAllElements();
		int choice = passwordChoice.getSelectedIndex();
		boolean freshFeature = (choice == 1) || isPasswordEnabled();

		String currentPassword = currentPasswordField.getString();
		String newPassword = newPasswordField.getString();
		String confirmation = confirmPasswordField.getString();
		int currentWindowSize = 0;
		try {
			currentWindowSize = Integer.parseInt(windowSizeField.getString()
					.trim());
			// Must be 1..defaultWindow. With defaultWindow 30, "45" or "0" adds the range message
			// naming 30, while "abc" lands in the catch below. This check runs even when the field
			// is hidden.
			if ((currentWindowSize <= 0)
					|| (currentWindowSize > model.defaultWindow)) {
				String maxWindow = String.valueOf(model.defaultWindow);
				errorMessages.addElement((new StringBuffer()).append(
						Translations.getFormatted(0x47, maxWindow)).append(
						"\n").toString());
			}
		} catch (NumberFormatException ex) {
			errorMessages.addElement((new StringBuffer()).append(
					Translations.getString(0x1de)).append("\n").toString());
		}
		// Holds only when the policy requires a password and PimGuard reports PIM available.
		boolean pim = (model.policy.isPasswordRequired() && PimGuard.isPimAvailable());

		// Without existing items, a new password is mandatory when pim holds or password mode is
		// on; the pim case gets its own message.
		if (!model.hasItems() && ((pim) || (freshFeature))
				&& newPassword.length() <= 0) {
			if (pim) {
				errorMessages.addElement((new StringBuffer())
						.append(Translations.getString(0x200)).append(
								"\n").toString());
			} else {
				errorMessages.addElement((new StringBuffer())
						.append(Translations.getString(0x201)).append(
								"\n").toString());
			}
		} else if (newPassword.length() == 0 && confirmation.length() > 0) {
			errorMessages.addElement((new StringBuffer()).append(
					Translations.getString(0x204)).append("\n")
					.toString());
		} else if (newPassword.length() > 0) {
			String passwordPolicyPasswordLengthError = String
					.valueOf(model.policy.getMinPasswordLength());

			String errorLengthTooShort = null;
			String errorNoSpecialCharTS = null;
			String errorPasswordBeenUsed = null;
			if (!model.hasItems()) {
				errorLengthTooShort = Translations.getFormatted(0x58,
						passwordPolicyPasswordLengthError);
				errorNoSpecialCharTS = Translations.getString(0x203);
				errorPasswordBeenUsed = Translations.getString(0x1ff);
			} else {
				errorLengthTooShort = Translations.getFormatted(0x52,
						passwordPolicyPasswordLengthError);
				errorNoSpecialCharTS = Translations.getString(0x1f4);
				errorPasswordBeenUsed = Translations.getString(0x1f3);
			}

			// Only the first error code is mapped. Codes 3, 9 and 6 pick the length,
			// special-character and reuse messages from the set chosen above by hasItems, and
			// other codes add nothing.
			try {
				model.policy.validateNewPassword(newPassword);
			} catch (ErrorCodesException e) {
				if (e.errorCodes[0] == 3) {
					errorMessages.addElement((new StringBuffer())
							.append(errorLengthTooShort).append("\n")
							.toString());
				} else if (e.errorCodes[0] == 9) {
					errorMessages.addElement((new StringBuffer())
							.append(errorNoSpecialCharTS).append("\n")
							.toString());

				} else if (e.errorCodes[0] == 6) {
					errorMessages.addElement((new StringBuffer())
							.append(errorPasswordBeenUsed).append("\n")
							.toString());
				}
			}
			// Checked even when the policy already rejected the password, so both messages can
			// appear.
			if (!confirmation.equals(newPassword)) {
				errorMessages.addElement((new StringBuffer()).append(
						Translations.getString(0x204)).append("\n")
						.toString());
			}
		}
		// With existing items, the current password must be entered and pass validatePassword; a
		// false result and an ErrorCodesException give the same message.
		if (model.hasItems()) {
			if (currentPassword.length() > 0) {
				try {
					if (!model.policy.validatePassword(currentPassword, false)) {
						errorMessages.addElement((new StringBuffer())
								.append(Translations.getString(0x1ba)).append(
										"\n").toString());
					}
				} catch (ErrorCodesException e) {
					errorMessages.addElement((new StringBuffer()).append(
							Translations.getString(0x1ba)).append("\n")
							.toString());
				}

			} else {
				errorMessages.addElement((new StringBuffer()).append(
						Translations.getString(0x198)).append("\n")
						.toString());
			}
		}
		if (errorMessages.size() == 0) {
			return true;
		}
		return false;
	}

	public void dispatchCommand(Command4 command, ContentListener listener) {
		// The command != null test matters. previewCommand stays null without a parent screen, and
		// a null command must reach the save branch instead of routing to parentScreen.
		if (command != null && command == this.previewCommand) {
			controller.handleRoute(model.parentScreen);
		} else if (command == null) {
			saveSettingsAndContinue();
		} else {
			super.dispatchCommand(command, listener);
		}
	}

	/**
	 * On success, when PIM is available, the maximum failed attempts is non-zero and password mode
	 * is on, a warning naming that count is shown with SaveListener and DismissListener3 on its
	 * buttons. Otherwise settings are saved and the result screen is routed at once. On failure,
	 * every message goes into one dialog.
	 */
	private void saveSettingsAndContinue() {
		if (validateInput()) {
			boolean keyDefined = (PimGuard.isPimAvailable())
					&& (model.policy.getMaxFailedAttempts() != 0);

			if (keyDefined && isPasswordEnabled()) {
				String warningMessage = Translations
						.getFormatted(0x24, String
								.valueOf(model.policy.getMaxFailedAttempts()));
				new AlertDialogBuilder(Translations
						.getString(0x2e1)).setMessage(warningMessage)
						.addPositiveButton(Translations.getString(0x07),
								new SaveListener(this)).addNegativeButton(
								Translations.getString(0x04),
								new DismissListener3(this)).show();
			} else {
				saveSettings();
				controller.handleRoute(model.resultScreen);
			}
		} else {
			StringBuffer errorMessage = new StringBuffer();
			for (int i = 0; i < errorMessages.size(); i++) {
				errorMessage.append(errorMessages.elementAt(i));
			}
			new AlertDialogBuilder(Translations.getString(0x2e3))
					.setMessage(errorMessage.toString()).addPositiveButton(
							Translations.getString(0x05),
							new CloseListener(this)).show();
		}
	}

	public void onButtonClicked(ImageCommandItem item) {
		if (item == descriptionCommand) {
			saveSettingsAndContinue();
		}
	}

	public void onNotification(String notification) {
	}

	/**
	 * Only the password choice matters. Whether windowSizeItem is in the list tells if the
	 * password fields are shown, so a repeated event does not insert them twice.
	 */
	public void onItemChanged(BaseItem item) {
		if (item == passwordChoice) {
			boolean passwordEnabled = isPasswordEnabled();
			Container itemList = getItemList();
			if ((passwordEnabled) && (itemList.indexOfChild(windowSizeItem) < 0)) {
                // Positions 1 to 3 follow the choice item at 0; for example, [choice, current,
                // description] becomes [choice, window, new, confirm, current, description].
                insertItem(1, windowSizeItem);
                insertItem(2, newPasswordItem);
                insertItem(3, confirmPasswordItem);
                // With hasItems, buildForm already added currentPasswordItem; this check keeps it
                // from going in twice.
                if(model.hasItems() && itemList.indexOfChild(currentPasswordItem) < 0)
                    insertItem(4, currentPasswordItem);
            } else
            if(!passwordEnabled && itemList.indexOfChild(windowSizeItem) >= 0)
            {
                // Each index is looked up just before its delete, because every removal shifts the
                // later items; the current-password and description items stay.
                delete(itemList.indexOfChild(windowSizeItem));
                delete(itemList.indexOfChild(newPasswordItem));
                delete(itemList.indexOfChild(confirmPasswordItem));
            }
		}
	}

	/**
	 * True when option 1 is selected or when the choice item is not in the list, as with a batched
	 * model, so batched forms show the password fields.
	 */
	private boolean isPasswordEnabled() {
		if ((passwordChoice.getSelectedIndex() == 1)
				|| (this.itemList.indexOfChild(passwordChoiceItem) < 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Static accessors for code that holds only a view reference.
	 */
	static SyncRequest3 getModel(SecurityOptionsView calling) {
		return calling.model;
	}

	static ApplicationController getController(SecurityOptionsView calling) {
		return calling.controller;
	}
}

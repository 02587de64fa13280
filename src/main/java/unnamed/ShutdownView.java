/*
 * Shutdown screen that shows a message and a row of buttons chosen from the flags of a
 * ShutdownModel, and refreshes the text when the model's state changes. setDisplay must run first
 * to build the layout and buttons. setValue then binds the model and picks the message, commands
 * and buttons, and clearValue releases listeners and buttons. Button clicks are mapped to commands
 * and handled in dispatchCommand, which clears the exit flags and routes through the controller
 * with a null route.
 */
package unnamed;

public class ShutdownView extends CommandListScreen implements NotificationListener, ButtonClickListener {
    /**
     * exitCommand has type 7, so isValid returns true while it is tracked.
     */
    private Command4 exitCommand = new Command4(Translations.getString(277),
                                                  7, 500);
    private Command4 forceExitCommand = new Command4(Translations.getString(343), 8,
                                                       100);
    private Command4 confirmCommand = new Command4(Translations.getString(280), 8,
                                                     100);
    /**
     * Shares its label with confirmCommand but has type 7.
     */
    private Command4 cancelCommand = new Command4(Translations.getString(280), 7,
                                                    100);
    private ImageCommandItem cancelButton = null;
    private ImageCommandItem forceExitButton = null;
    private ImageCommandItem confirmButton = null;
    private Container buttons;
    /**
     * Added once in setDisplay; later states only change its text.
     */
    private TextItem messageField = new TextItem("", "");
    private ShutdownModel model;
    private ApplicationController controller;

    public ShutdownView() {
        super(Translations.getString(774));
    }

    /**
     * The buttons are created here, so setValue must not run before setDisplay.
     */
    public final void setDisplay(final ApplicationController controller2) {
        controller = controller2;
        cancelButton = new ImageCommandItem("Cancel", this);
        forceExitButton = new ImageCommandItem("Force Exit", this);
        confirmButton = new ImageCommandItem("Confirm", this);
        buttons = new Container(false, Theme.panel131);
        addItem(messageField);
        addItem(buttons);
        setListener(this);
    }

    /**
     * A null argument reuses the model bound earlier and throws if there is none; a non-null value
     * of another type is rejected.
     */
    public final void setValue(final Object object) {
        if (object != null) {
            if (!(object instanceof ShutdownModel)) {
                throw new IllegalArgumentException(
                        "model is of invalid type for ShutdownView");
            }
            model = (ShutdownModel) object;
        }
        if (model == null) {
            throw new IllegalArgumentException(
                    "There is no model for ShutdownView");
        }
        model.addListener(this);
        // The flags are checked in order, so exitAllowed wins over forceExitAllowed and
        // confirmRequired; with none set, only the state text is shown.
        if (model.exitAllowed) {
            onItemAdded(exitCommand);
            buttons.addChild(cancelButton);
            messageField
                    .setText(Translations.getWithArgs(47, new String[]{Translations.getString(2)}));
            onItemAdded(confirmCommand);
            buttons.addChild(confirmButton);
        } else if (model.forceExitAllowed) {
            messageField
                    .setText(Translations.getWithArgs(47, new String[]{Translations.getString(2)}));
            onItemRemoved(confirmCommand);
            buttons.addChild(confirmButton);
        } else if (model.confirmRequired) {
            String text = Translations.getString(424);
            text += "\r\n\r\n";
            text += Translations.getWithArgs(67, new String[]{Translations.getString(2)});
            messageField.setText(text);
            onItemAdded(forceExitCommand);
            buttons.addChild(forceExitButton);
        } else {
            messageField.setText(stateText(model.state));
        }
    }

    /**
     * Needs a model set beforehand, because model is dereferenced without a check; buttons are
     * nulled so a later setValue needs a fresh setDisplay.
     */
    public final void clearValue() {
        super.clearValue();

        model.removeAllListeners();
        // The null checks make a repeated clear harmless for the buttons.
        if (cancelButton != null) {
            cancelButton.destroy();
            cancelButton = null;
        }
        if (forceExitButton != null) {
            forceExitButton.destroy();
            forceExitButton = null;
        }
        if (confirmButton != null) {
            confirmButton.destroy();
            confirmButton = null;
        }
    }

    public final void dispatchCommand(final Command4 command,
                                      final ContentListener contentListener) {
        // exitCommand acts only while exitAllowed holds; otherwise it falls through to the last
        // branch and goes to the stored handler.
        if (command == exitCommand && model.exitAllowed) {
            controller.handleRoute(null);
        } else if (command == cancelCommand || command == confirmCommand) {
            // The layout is rebuilt from scratch: buttons and items are cleared, then a new
            // message item and the emptied container are added back.
            buttons.clear();
            deleteAll();
            onItemRemoved(confirmCommand);
            onItemRemoved(cancelCommand);
            TextItem messageField2;
            // confirmRequired decides whether the rebuilt screen offers force exit; without it,
            // only text 424 is shown.
            if (model.confirmRequired) {
                String text = Translations.getString(424);
                text += "\r\n\r\n";
                text += Translations.getWithArgs(67, new String[]{Translations.getString(2)});
                messageField2 = new TextItem("", text);
                onItemAdded(forceExitCommand);
                buttons.addChild(forceExitButton);
            } else {
                messageField2 = new TextItem("", Translations.getString(424));
            }
            addItem(messageField2);
            addItem(buttons);
            // Clearing both flags before routing means a later setValue with this model skips the
            // first two branches.
            model.exitAllowed = false;
            model.forceExitAllowed = false;
            controller.handleRoute(null);
        } else if (command == forceExitCommand) {
            // Same reset as above, so a second force exit no longer meets the exitAllowed branch.
            model.exitAllowed = false;
            model.forceExitAllowed = false;
            controller.handleRoute(null);
        } else {
            super.dispatchCommand(command, contentListener);
        }
    }

    /**
     * Each button maps to one command: cancelButton to exitCommand, forceExitButton to
     * forceExitCommand and confirmButton to confirmCommand; other items are ignored.
     */
    public final void onButtonClicked(final ImageCommandItem button) {
        if (button == cancelButton) {
            dispatchCommand(exitCommand, this);
        } else if (button == forceExitButton) {
            dispatchCommand(forceExitCommand, this);
        } else if (button == confirmButton) {
            dispatchCommand(confirmCommand, this);
        }
    }

    /**
     * Only "ShutdownState" is handled, and the text is taken from the model's current state.
     */
    public final void onNotification(final String key) {
        if (key.equals("ShutdownState")) {
            messageField.setText(stateText(model.state));
        }
    }

    /**
     * States 0 to 8 each have their own text; any other value, negative ones included, gets text
     * 416.
     */
    private static String stateText(final int state) {
        switch (state) {
            case 0:
                return Translations.getString(417);
            case 1:
                return Translations.getString(418);
            case 2:
                return Translations.getString(421);
            case 3:
                return Translations.getString(419);
            case 4:
                return Translations.getString(423);
            case 5:
                return Translations.getString(414);
            case 6:
                return Translations.getString(420);
            case 7:
                return Translations.getString(415);
            case 8:
                return Translations.getString(422);
            default:
                return Translations.getString(416);
        }
    }

}

/*
 * Builds the sync options form, with one two-option ChoiceGroup2 per collection, and drives the
 * SyncOptionsModel it is given. The action item and the description command copy the selections
 * into the model, set a choice code per collection and call save. The model reports state changes
 * as notifications. onNotification marks the view dirty, and the next paint then rebuilds the form
 * (state 0), shows a save/merge/cancel dialog (state 1), or asks the user to type the primary
 * label (state 2). Dialog listeners reach the model through modelOf.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SyncOptionsView extends GroupedListView implements NotificationListener {
    private ApplicationController navigator;
    private SyncOptionsModel model;

    private ChoiceGroup2 contactsChoice;
    private ChoiceGroup2 calendarChoice;
    private ChoiceGroup2 emailChoice;
    private Command4 titleField;
    private ImageCommandItem actionItem;
    private Command4 descriptionField;
    private int state;
    /**
     * Set by onNotification and cleared by paint, both under paintLock, so each state change
     * builds at most one dialog. It starts true so the first paint runs the state 0 rebuild.
     */
    private boolean dirty = true;
    private final Object paintLock = new Object();
    /**
     * Text the user must type in the state 2 dialog; ChoiceListener compares the input with it.
     */
    public static final String PRIMARY_LABEL = Translations.getString(223);

    public SyncOptionsView() {
        super(Translations.getString(776));
    }

    public final void setDisplay(ApplicationController display) {
        this.navigator = display;
        setListener(this);
    }

    /**
     * A null value reuses the current model. A value of another type, or having no model at all,
     * throws IllegalArgumentException. Each call builds new choice groups whose first selection
     * comes from the collection's current setting, not from the model's flags.
     */
    public final void setValue(Object value) {
        SyncOptionsModel model;
        if (value != null) {
            if (!(value instanceof SyncOptionsModel)) {
                throw new IllegalArgumentException("model is of invalid type for SyncOptionsView");
            }
            this.model = (SyncOptionsModel) value;
        }
        if ((model = this.model) == null) {
            throw new IllegalArgumentException("There is no model for SyncOptionsView");
        }
        this.titleField = new Command4(model.title, 7, 100);
        this.descriptionField = new Command4(model.description, 4, 101);
        this.emailChoice = new ChoiceGroup2(model.emailCollection.getName(), 1, Theme.panel164);
        // Index 1 means enabled and index 0 disabled, matching readSelections and
        // restoreSelections.
        emailChoice.append(Translations.getString(228), null, Theme.panel161);
        emailChoice.append(Translations.getString(237), null, Theme.panel161);
        emailChoice.setSelectedIndex(model.emailCollection.isEnabled() ? 1 : 0, true);
        this.contactsChoice = new ChoiceGroup2(model.contactsCollection.getName(), 1, Theme.panel164);
        contactsChoice.append(Translations.getString(228), null, Theme.panel161);
        contactsChoice.append(Translations.getString(237), null, Theme.panel161);
        contactsChoice.setSelectedIndex(model.contactsCollection.isEnabled() ? 1 : 0, true);
        this.calendarChoice = new ChoiceGroup2(model.calendarCollection.getName(), 1, Theme.panel164);
        calendarChoice.append(Translations.getString(228), null, Theme.panel161);
        calendarChoice.append(Translations.getString(237), null, Theme.panel161);
        calendarChoice.setSelectedIndex(model.calendarCollection.isEnabled() ? 1 : 0, true);
        this.actionItem = new ImageCommandItem(model.description, this, Theme.panel175);
        model.addListener(this);
        rebuildForm();
    }

    public final void onButtonClicked(ImageCommandItem command) {
        if (command == this.actionItem) {
            applyChanges();
        } else if (command == null) {
            this.navigator.handleRoute(this.model.parentScreen);
        } else if (command == null) {
            applyChanges();
        }
    }

    /**
     * Compares each selection with the collection's current setting. Example: contacts is enabled
     * and the user picks index 0, so contactsChoice becomes 2 and save moves to state 1 with
     * activeAction 1. A changed email goes straight to 4, and unchanged lists get 1.
     */
    private void applyChanges() {
        this.readSelections();
            SyncOptionsModel model = this.model;
            boolean emailChanged = model.emailEnabled != model.emailCollection.isEnabled();
            boolean contactsChanged = model.contactsEnabled != model.contactsCollection.isEnabled();
            boolean calendarChanged = model.calendarEnabled != model.calendarCollection.isEnabled();
            model.emailChoice = emailChanged ? 4 : 1;
            model.contactsChoice = contactsChanged ? 2 : 1;
            model.calendarChoice = calendarChanged ? 2 : 1;
            model.save();
    }

    public final void dispatchCommand(Command4 command, ContentListener event) {
        if (command == this.titleField) {
            this.navigator.handleRoute(this.model.parentScreen);
        } else if (command == this.descriptionField) {
            this.applyChanges();
        } else {
            super.dispatchCommand(command, event);
        }
    }

    private void readSelections() {
        this.model.emailEnabled = this.emailChoice.getSelectedIndex() == 1;
        this.model.contactsEnabled = this.contactsChoice.getSelectedIndex() == 1;
        this.model.calendarEnabled = this.calendarChoice.getSelectedIndex() == 1;
    }

    public final void clearValue() {
        this.model.removeListener(this);
        if (actionItem != null) {
            this.actionItem.destroy();
            this.actionItem = null;
        }
    }

    /**
     * Also stops listening, so later model state changes no longer repaint this view.
     */
    public final Object getValue() {
        this.readSelections();
        this.model.removeListener(this);
        return this.model;
    }

    public final void setDefaultValue(Object model) {
        this.restoreSelections((SyncOptionsModel) model);
    }

    private void restoreSelections(SyncOptionsModel model) {
        this.emailChoice.setSelectedIndex(model.emailEnabled ? 1 : 0, true);
        this.contactsChoice.setSelectedIndex(model.contactsEnabled ? 1 : 0, true);
        this.calendarChoice.setSelectedIndex(model.calendarEnabled ? 1 : 0, true);
    }

    /**
     * Only the "state" key is handled; the flag is set under the same lock that paint uses to read
     * and clear it.
     */
    public final void onNotification(String notificationKey) {
        if (notificationKey.equals("state")) {
            this.state = this.model.state;
            synchronized (this.paintLock) {
                this.dirty = true;
            }
            this.repaint();
        }
    }

    /**
     * Dialogs are built here, once per dirty flag. super.paint runs on every call, outside the
     * lock.
     */
    public final void paint(Graphics g) {
        synchronized (this.paintLock) {
            if (this.dirty) {
                String confirmMessage;
                String itemName;
                switch (this.state) {
                    case 0: {
                        this.rebuildForm();
                        this.restoreSelections(this.model);
                        break;
                    }
                    case 1: {
                        itemName = this.model.activeCollection.getName();
                        confirmMessage = this.model.activeAction == 0 ? Translations.getFormatted(86, itemName) : Translations.getFormatted(85, itemName);
                        AlertDialogBuilder dialog = new AlertDialogBuilder(Translations.getString(756)).setMessage(confirmMessage).addPositiveButton(SyncChoices.CHOICE_SAVE, new SaveChoiceListener(this));
                        // Merge is offered only when the change enables the collection.
                        if (this.model.activeAction == 0) {
                            dialog.addNegativeButton(SyncChoices.CHOICE_MERGE, new MergeChoiceListener(this));
                        }
                        dialog.addNeutralButton(SyncChoices.CHOICE_CANCEL, new ChoiceCancelListener(this)).show();
                        break;
                    }
                    case 2: {
                        // ChoiceListener closes this dialog only on an exact match with
                        // PRIMARY_LABEL; cancel sends the model back to state 0.
                        itemName = Translations.getFormatted(33, PRIMARY_LABEL);
                        confirmMessage = Translations.getString(285);
                        new AlertDialogBuilder(Translations.getString(756)).setMessage(itemName).addInputField("", "", 4, 2).addPositiveButton(confirmMessage, new ChoiceListener(this)).addNegativeButton(SyncChoices.CHOICE_CANCEL, new CancelListener3(this)).show();
                        break;
                    }
                }
                this.dirty = false;
            }
        }
        super.paint(g);
    }

    /**
     * Re-adds the containers in contacts, calendar, email order. The title appears only with a
     * parent screen, the action item only with a result screen.
     */
    private void rebuildForm() {
        this.deleteAll();
        Container contactsContainer = new Container(false, Theme.panel122);
        contactsContainer.addChild(contactsChoice);
        Container calendarContainer = new Container(false, Theme.panel122);
        calendarContainer.addChild(calendarChoice);
        Container emailContainer = new Container(false, Theme.panel122);
        emailContainer.addChild(emailChoice);
        addItem(contactsContainer);
        addItem(calendarContainer);
        addItem(emailContainer);
        requestLayout();
        if (this.model.parentScreen != null) {
            onItemAdded(this.titleField);
        }
        if (this.model.resultScreen != null) {
            addItem(this.actionItem);
        }
    }

    static SyncOptionsModel modelOf(SyncOptionsView view) {
        return view.model;
    }
}

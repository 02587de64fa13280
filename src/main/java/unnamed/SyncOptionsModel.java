/*
 * Holds the sync options being edited: enabled flags chosen by the user, a choice code for each
 * collection, and a state that the view turns into dialogs. save walks the codes. A 2 on contacts
 * or calendar stops at state 1 to confirm that collection. A 3 writes it with overwrite off and a
 * 4 with overwrite on; other codes leave it alone. Answers come back through handleChoice, which
 * updates a code and calls save again until nothing is left to confirm.
 */
package unnamed;

import com.melreno.marja.client.models.Config;
import com.melreno.marja.services.data.Collection;

import java.util.Hashtable;

public final class SyncOptionsModel extends ScreenBase {
    boolean emailEnabled;
    boolean contactsEnabled;
    boolean calendarEnabled;
    Collection emailCollection;
    int emailChoice = 0;
    Collection contactsCollection;
    int contactsChoice = 0;
    Collection calendarCollection;
    int calendarChoice = 0;
    /**
     * Collection the current confirmation is about; set by save before it moves to state 1.
     */
    Collection activeCollection;
    /**
     * 0 when the user's new selection enables the collection, 1 when it disables it; the view
     * offers merge only for 0.
     */
    int activeAction;
    public RouteRequest parentScreen;
    public RouteRequest resultScreen;
    public String title;
    public String description;
    /**
     * 0 shows the form, 1 the save/merge/cancel dialog, 2 the typed confirmation dialog.
     */
    int state = 0;

    /**
     * Collections are looked up by type 1, 2 and 0; each enabled flag starts from that
     * collection's current setting.
     */
    public SyncOptionsModel(Config config) {
        this.contactsCollection = config.getCollectionByType((byte)1);
        this.contactsEnabled = this.contactsCollection.isEnabled();
        this.calendarCollection = config.getCollectionByType((byte)2);
        this.calendarEnabled = this.calendarCollection.isEnabled();
        this.emailCollection = config.getCollectionByType((byte)0);
        this.emailEnabled = this.emailCollection.isEnabled();
    }

    /**
     * Merge sets code 3 on the active collection; any collection other than contacts is treated as
     * calendar. It then calls save again, so the next collection still at 2 gets its own dialog.
     * Unknown labels throw IllegalArgumentException.
     */
    public final void handleChoice(String choice) {
        if (choice.equals(SyncChoices.CHOICE_SAVE)) {
            this.setState(2);
        } else if (choice.equals(SyncChoices.CHOICE_MERGE)) {
            if (this.activeCollection == this.contactsCollection) {
                this.contactsChoice = 3;
            } else {
                this.calendarChoice = 3;
            }
            this.save();
        } else if (choice.equals(SyncChoices.CHOICE_CANCEL)) {
            this.setState(0);
        } else {
            throw new IllegalArgumentException(new StringBuffer().append(choice).append(" is not a valid choice in SyncOptionsView.handleChoice()").toString());
        }
    }

    /**
     * Contacts is checked before calendar, so when both are 2 the contacts dialog comes first.
     * Once its code becomes 3 or 4, the next save reaches calendar. When nothing is at 2, the
     * codes are applied to the mutable config.
     */
    void save() {
        if (this.contactsChoice == 2) {
            this.activeCollection = this.contactsCollection;
            if (this.contactsEnabled) {
                this.activeAction = 0;
            } else {
                this.activeAction = 1;
            }
            this.setState(1);
        } else if (this.calendarChoice == 2) {
            this.activeCollection = this.calendarCollection;
            if (this.calendarEnabled) {
                this.activeAction = 0;
            } else {
                this.activeAction = 1;
            }
            this.setState(1);
        } else {
            boolean changed = false;
            SettingsStore settings = ServiceLocator.getSettingsStore();
            MutableConfig config = settings.getMutableConfig();
            PimList email = config.findByType(0);
            PimList contacts = config.findByType(1);
            PimList calendar = config.findByType(2);
            // Email has no confirmation step; only code 4 changes it.
            switch (this.emailChoice) {
                case 4: {
                    changed = true;
                    email.setEnabled(this.emailEnabled);
                    email.setOverwrite(true);
                    break;
                }
            }
            switch (this.contactsChoice) {
                case 3: {
                    changed = true;
                    contacts.setEnabled(this.contactsEnabled);
                    contacts.setOverwrite(false);
                    break;
                }
                case 4: {
                    changed = true;
                    contacts.setEnabled(this.contactsEnabled);
                    contacts.setOverwrite(true);
                    break;
                }
            }
            switch (this.calendarChoice) {
                case 3: {
                    changed = true;
                    calendar.setEnabled(this.calendarEnabled);
                    calendar.setOverwrite(false);
                    break;
                }
                case 4: {
                    changed = true;
                    calendar.setEnabled(this.calendarEnabled);
                    calendar.setOverwrite(true);
                    break;
                }
            }
            // Saves and reports analytics only when at least one collection changed; the reported
            // flags are read back from the saved config.
            if (changed) {
                ServiceLocator.getSettingsStore().saveConfig(config);
                Hashtable payload = new Hashtable();
                payload.put("Contacts: ", String.valueOf(config.findByType(1).isEnabled()));
                payload.put("Calendar: ", String.valueOf(config.findByType(2).isEnabled()));
                payload.put("Email: ", String.valueOf(config.findByType(0).isEnabled()));
                Analytics.report("SyncOptionsView", "Save sync options", EventType.SETTINGS_SAVED, payload);
            }
            // Runs whether or not anything changed, so an unchanged form still leaves the screen.
            ApplicationController.getInstance().handleRoute(this.resultScreen);
        }
    }

    @Override
    public final void onHide() {
    }

    public final void onShow() {
    }

    public final void setParentScreen(RouteRequest parentScreen) {
        this.parentScreen = parentScreen;
    }

    public final void setResultScreen(RouteRequest resultScreen) {
        this.resultScreen = resultScreen;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Listeners get the "state" key; the view repaints from it.
     */
    private void setState(int state) {
        this.state = state;
        notifyListeners("state");
    }
}

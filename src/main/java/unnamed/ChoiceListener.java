/*
 * Positive-button handler for the typed confirmation dialog. It marks the active collection with
 * choice 4, which means overwrite, and then saves.
 */
package unnamed;

final class ChoiceListener
implements DialogListener {
    private final SyncOptionsView view;

    ChoiceListener(SyncOptionsView c) {
        this.view = c;
    }

    
    public final void onDialogAction(BaseDialog dialog) {
        AlertDialog d = (AlertDialog)dialog;
        // On a mismatch nothing happens and the dialog stays open. Only an exact match with the
        // primary label closes it.
        if (d.getInputText().equals(SyncOptionsView.PRIMARY_LABEL)) {
            dialog.dismiss();
            SyncOptionsModel model = SyncOptionsView.modelOf(this.view);
            if (model.activeCollection == model.contactsCollection) {
                model.contactsChoice = 4;
            } else if (model.activeCollection == model.calendarCollection) {
                model.calendarChoice = 4;
            }
            model.save();
        }
    }
}

/*
 * Positive-button handler for the confirmation dialog: it closes the dialog and passes the save
 * choice to the view's model, which moves to state 2.
 */
package unnamed;

final class SaveChoiceListener implements DialogListener {
    private final SyncOptionsView view;

    SaveChoiceListener(SyncOptionsView controller) {
        this.view = controller;
    }

    
    public final void onDialogAction(BaseDialog d) {
        d.dismiss();
        SyncOptionsView.modelOf(this.view).handleChoice(SyncChoices.CHOICE_SAVE);
    }
}

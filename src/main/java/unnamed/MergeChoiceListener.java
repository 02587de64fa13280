/*
 * Negative-button handler for the confirmation dialog: it closes the dialog and passes the merge
 * choice to the view's model.
 */
package unnamed;

final class MergeChoiceListener implements DialogListener {
    private final SyncOptionsView view;

    MergeChoiceListener(SyncOptionsView controller) {
        this.view = controller;
    }

    
    public final void onDialogAction(BaseDialog d) {
        d.dismiss();
        SyncOptionsView.modelOf(this.view).handleChoice(SyncChoices.CHOICE_MERGE);
    }
}

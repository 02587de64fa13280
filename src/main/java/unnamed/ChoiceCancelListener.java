/*
 * Neutral-button handler for the confirmation dialog: it closes the dialog and hands the cancel
 * choice to the view's model.
 */
package unnamed;

final class ChoiceCancelListener
implements DialogListener {
    private final SyncOptionsView view;

    ChoiceCancelListener(SyncOptionsView c) {
        this.view = c;
    }

    
    public final void onDialogAction(BaseDialog d) {
        d.dismiss();
        SyncOptionsView.modelOf(this.view).handleChoice(SyncChoices.CHOICE_CANCEL);
    }
}

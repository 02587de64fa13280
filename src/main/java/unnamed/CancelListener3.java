/*
 * Dismisses the dialog, then passes the cancel choice to the sync options model, which resets its
 * state to 0.
 */
package unnamed;

final class CancelListener3
implements DialogListener {
    private final SyncOptionsView view;

    CancelListener3(SyncOptionsView controller) {
        this.view = controller;
    }

    
    public final void onDialogAction(BaseDialog d) {
        d.dismiss();
        SyncOptionsView.modelOf(this.view).handleChoice(SyncChoices.CHOICE_CANCEL);
    }
}

/*
 * Positive button of the reset confirmation: dismisses it, then opens the typed-word prompt
 * through OptionsView.showResetDialog.
 */
package unnamed;

final class ResetConfirmListener
implements DialogListener
{
    private final OptionsView view;

    ResetConfirmListener(OptionsView view)
    {
        this.view = view;
    }

    public final void onDialogAction(BaseDialog dialog)
    {
        dialog.dismiss();
        OptionsView.showResetDialog(view);
    }
}

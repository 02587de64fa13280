/*
 * Dismissal comes first, so applyOptions runs with the dialog already closed; the target view is
 * fixed at construction.
 */
package unnamed;

/**
 * Confirms the save dialog, then runs EmailOptionsView.applyOptions.
 */
final class SaveTaskListener
implements DialogListener
{
    private final EmailOptionsView view;

    SaveTaskListener(EmailOptionsView view)
    {
        this.view = view;
    }

    public final void onDialogAction(BaseDialog dialog)
    {
        dialog.dismiss();
        EmailOptionsView.applyOptions(view);
    }
}

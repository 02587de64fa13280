/*
 * Closes the dialog on action; the view passed to the constructor goes unused.
 */
package unnamed;

final class CancelListener2
implements DialogListener
{
    CancelListener2(OptionsView view)
    {
    }

    public final void onDialogAction(BaseDialog dialog)
    {
        dialog.dismiss();
    }
}

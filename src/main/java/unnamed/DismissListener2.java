/*
 * Dismisses the dialog on action and keeps nothing from its view argument.
 */
package unnamed;

final class DismissListener2
implements DialogListener
{
    DismissListener2(OptionsView view)
    {
    }

    public final void onDialogAction(BaseDialog dialog)
    {
        dialog.dismiss();
    }
}

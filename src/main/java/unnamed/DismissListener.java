/*
 * Dialog listener that only dismisses the dialog; its constructor argument is unused.
 */
package unnamed;

final class DismissListener implements DialogListener {
    DismissListener(SetupController setup) {}

    public final void onDialogAction(BaseDialog dialog) {
        dialog.dismiss();
    }
}

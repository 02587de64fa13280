/*
 * Only dismisses the dialog it is attached to; the view argument is not kept.
 */
package unnamed;

final class ErrorDismissListener implements DialogListener {
    ErrorDismissListener(SyncOptionsView syncOptionsView) {
    }

    @Override
    public final void onDialogAction(BaseDialog d) {
        d.dismiss();
    }
}

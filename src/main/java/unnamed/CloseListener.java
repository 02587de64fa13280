/*
 * Only dismisses the dialog it is attached to; the view argument is not kept.
 */
package unnamed;

final class CloseListener implements DialogListener {
    CloseListener(SecurityOptionsView securityOptionsView) {
    }

    @Override
    public final void onDialogAction(BaseDialog d) {
        d.dismiss();
    }
}

/*
 * Dismisses the alert for an unusable link when its button is pressed.
 */
package unnamed;

final class BadLinkAlertListener implements DialogListener {
    BadLinkAlertListener(LinkOpenTask openTask) {
    }

    public final void onDialogAction(BaseDialog dlg) {
        dlg.dismiss();
    }
}

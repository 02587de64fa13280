/*
 * Dismisses the alert for a link whose scheme is not supported when its button is pressed.
 */
package unnamed;

final class LinkAlertListener implements DialogListener {
    LinkAlertListener(LinkOpenTask openTask) {
    }

    public final void onDialogAction(BaseDialog dlg) {
        dlg.dismiss();
    }
}

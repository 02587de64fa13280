/*
 * Dialog action that only dismisses the dialog it is given.
 */
package unnamed;

final class CancelDialogListener implements DialogListener {
  CancelDialogListener(DraftComposeScreen _owner){
  }

  public void onDialogAction(BaseDialog dialog) {
    dialog.dismiss();
  }
}

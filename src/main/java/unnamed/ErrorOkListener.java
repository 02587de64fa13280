/*
 * Dialog action that only dismisses the dialog it is given.
 */
package unnamed;

final class ErrorOkListener implements DialogListener {
  ErrorOkListener(DraftComposeScreen _owner){
  }

  public void onDialogAction(BaseDialog dialog) {
    dialog.dismiss();
  }
}

/*
 * Dialog action that only dismisses the dialog it is given.
 */
package unnamed;

final class SaveFailureListener implements DialogListener {
  SaveFailureListener(DraftComposeScreen _owner){
  }

  public void onDialogAction(BaseDialog dialog) {
    dialog.dismiss();
  }
}

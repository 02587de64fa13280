/*
 * Dialog action that only dismisses the dialog it is given.
 */
package unnamed;

final class SaveSuccessListener implements DialogListener {
  SaveSuccessListener(DraftComposeScreen _owner){
  }

  public void onDialogAction(BaseDialog dialog) {
    dialog.dismiss();
  }
}

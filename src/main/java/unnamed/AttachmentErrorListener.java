/*
 * Dialog action that only dismisses the dialog it is given.
 */
package unnamed;

final class AttachmentErrorListener implements DialogListener {
  AttachmentErrorListener(DraftComposeScreen _owner){
  }

  public void onDialogAction(BaseDialog dialog) {
    dialog.dismiss();
  }
}

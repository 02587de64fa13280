/*
 * Confirm action that routes the given draft and the model folder through the model's key route,
 * then dismisses the dialog.
 */
package unnamed;

import com.melreno.mail.DraftMessage;

final class SendConfirmListener implements DialogListener {
  private final DraftMessage draft;
  private final DraftComposeScreen owner;

  SendConfirmListener(DraftComposeScreen _owner, DraftMessage _draft){
    this.owner=_owner;
    this.draft=_draft;
  }

  public void onDialogAction(BaseDialog dialog) {
    // Re-collects the fields into the screen's shared draft, the same object held here.
    owner.getDraft(owner);
    owner.getModel(owner).keyItem.args.putObject("message", draft);
    owner.getModel(owner).keyItem.args.putObject("folder", owner.getModel(owner).folder);
    owner.getController(owner).handleRoute(owner.getModel(owner).keyItem);
    dialog.dismiss();
  }
}

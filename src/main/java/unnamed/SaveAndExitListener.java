/*
 * Dialog action that stores the owner's freshly collected draft, dismisses the dialog, and then
 * leaves through the model's value route with the model folder attached.
 */
package unnamed;

final class SaveAndExitListener implements DialogListener {
  private final DraftComposeScreen owner;

  SaveAndExitListener(DraftComposeScreen _owner){
    this.owner=_owner;
  }

  public void onDialogAction(BaseDialog dialog) {
    owner.saveDraftFrom(owner, owner.collectDraft(owner, true));
    dialog.dismiss();
    owner.getModel(owner).value.args.putObject("folder", owner.getModel(owner).folder);
    owner.getController(owner).handleRoute(owner.getModel(owner).value);
  }
}

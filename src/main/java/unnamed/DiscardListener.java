package unnamed;

final class DiscardListener implements DialogListener {
  private final DraftComposeScreen owner;

  DiscardListener(DraftComposeScreen _owner){
    this.owner=_owner;
  }

  /**
   * Clears dirty without storing, then leaves through value with the current folder.
   */
  public void onDialogAction(BaseDialog dialog) {
    dialog.dismiss();
    owner.clearDirty(owner, false);
    owner.getModel(owner).value.args.putObject("folder", owner.getModel(owner).folder);
    owner.getController(owner).handleRoute(owner.getModel(owner).value);
  }
}

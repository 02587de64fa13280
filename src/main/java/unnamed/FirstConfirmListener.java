/*
 * Cancels the alert, then polls the inbox model for another pending result. If one exists, a new
 * confirm is scheduled, so alerts chain until the poll returns null.
 */
package unnamed;

final class FirstConfirmListener implements DialogListener {
	private final ConfirmActionRunner owner;

	public final void onDialogAction(final BaseDialog dialog) {
		dialog.cancel();
		ErrorResult pendingAction;
		if ((pendingAction = EmailInboxView.getModel(ConfirmActionRunner.getOwner(this.owner))
				.getPendingAction()) != null) {
			EmailInboxView.scheduleConfirmFor(ConfirmActionRunner.getOwner(this.owner), pendingAction);
		}

	}

	FirstConfirmListener(final ConfirmActionRunner owner) {
		this.owner = owner;
	}
}

/*
 * Acts the same as the listener for the error-free alert: it cancels the dialog and schedules a
 * confirm for the next polled result, stopping when the poll returns null.
 */
package unnamed;

final class SecondConfirmListener implements DialogListener {
	private final ConfirmActionRunner owner;

	public final void onDialogAction(final BaseDialog dialog) {
		dialog.cancel();
		ErrorResult pendingAction;
		if ((pendingAction = EmailInboxView.getModel(ConfirmActionRunner.getOwner(this.owner))
				.getPendingAction()) != null) {
			EmailInboxView.scheduleConfirmFor(ConfirmActionRunner.getOwner(this.owner), pendingAction);
		}

	}

	SecondConfirmListener(final ConfirmActionRunner owner) {
		this.owner = owner;
	}
}

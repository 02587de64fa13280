/*
 * Shows a one-button alert for a pending ErrorResult, choosing the title and message text by
 * whether its error is set. The button's listener then polls the model for the next pending result
 * and schedules another runner, so queued results are shown one at a time.
 */
package unnamed;

final class ConfirmActionRunner implements Runnable {
	private final ErrorResult pendingAction;
	private final EmailInboxView owner;

	public final void run() {
		if (this.pendingAction.error == null) {
			String text = Translations.getFormatted(61, this.pendingAction.message);
			(new AlertDialogBuilder(Translations.getString(741))).setMessage(text)
					.addNeutralButton(Translations.getString(5), new FirstConfirmListener(this))
					.show();
		} else {
			String text = Translations.getFormatted(62, this.pendingAction.message);
			(new AlertDialogBuilder(Translations.getString(739))).setMessage(text)
					.addNeutralButton(Translations.getString(5),
							new SecondConfirmListener(this)).show();
		}
	}

	ConfirmActionRunner(final EmailInboxView owner, final ErrorResult error) {
		this.owner = owner;
		this.pendingAction = error;
	}

	static EmailInboxView getOwner(final ConfirmActionRunner runner) {
		return runner.owner;
	}
}

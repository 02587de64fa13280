/*
 * On any dialog action, reloads the owning controller's route, whichever action the dialog
 * reports.
 */
package unnamed;

final class DismissPasswordListener implements DialogListener {
	private final ApplicationController owner;

	DismissPasswordListener(ApplicationController owner) {
		this.owner = owner;
	}

	public final void onDialogAction(BaseDialog dialog) {
		ApplicationController.reloadRouteFor(owner);
	}
}

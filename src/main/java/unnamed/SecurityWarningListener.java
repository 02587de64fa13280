/*
 * Handles the disabled-host warning: any action on the dialog shuts down the owning view's
 * controller.
 */
package unnamed;

final class SecurityWarningListener implements DialogListener {

	private final AccountSecurityView owner;

	SecurityWarningListener(AccountSecurityView owner) {
		this.owner = owner;
	}

	public void onDialogAction(BaseDialog dialog) {
		AccountSecurityView.getHost(this.owner).shutdown();
	}
}

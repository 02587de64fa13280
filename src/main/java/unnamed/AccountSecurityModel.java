/*
 * Carries the required settings store, the chosen security mode, and the continue and cancel
 * routes used by the security prompt.
 */
package unnamed;

public final class AccountSecurityModel extends ScreenBase {

	SettingsStore account;
	public RouteRequest continueTarget;
	public int securityMode;
	public RouteRequest cancelTarget;

	public AccountSecurityModel(SettingsStore account) {
		if (account == null) {
			throw new IllegalArgumentException();
		}
		this.account = account;
	}

	public void onHide() {
	}

	public void onShow() {
	}
}

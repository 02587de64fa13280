/*
 * Inputs for the security change prompt: routes, policy error codes, password flag.
 */
package unnamed;

public final class ConfirmChangeOfSecurityOptionsModel  {

	public RouteRequest okTarget;
	public RouteRequest cancelTarget;
	public ErrorCodesException policy;
	public boolean usesPassword;
}

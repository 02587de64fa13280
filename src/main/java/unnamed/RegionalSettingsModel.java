/*
 * State for RegionalSettingsView: save label, routes and the list index the view writes back.
 */
package unnamed;

public final class RegionalSettingsModel extends ScreenBase {

	public String saveLabel;
	public RouteRequest saveCommand;
	public RouteRequest nextScreen;
	public int selectedIndex;

	public void onHide() {
	}

	public void onShow() {
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

}

/*
 * Plain data holder for the About screen: the view reads its text values, extra-button flag and
 * the route its command follows.
 */
package unnamed;

public final class AboutModel {

	public String label;
	public RouteRequest target;
	public String url;
	public String version;
	public boolean hasExtra;

	public void setTarget(RouteRequest target) {
		this.target = target;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}

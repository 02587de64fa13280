/*
 * Base for controllers that turn a route action into a screen. The navigator and presenter must be
 * set before handleAction runs, because subclasses use both there.
 */
package unnamed;

public abstract class RouteController2 {
    protected Presenter viewFactory;
    public ApplicationController navigator;

    protected abstract void handleAction(RouteAction routeAction, SettingsMap settingsMap);

    protected abstract void onStart();

    protected void onPause() {
    }

    protected abstract void onResume();

    protected final void setNavigator(ApplicationController nav) {
        this.navigator = nav;
    }

    protected final void setViewFactory(Presenter rt) {
        this.viewFactory = rt;
    }
}

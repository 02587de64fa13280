package unnamed;

/**
 * Has no actions: every handleAction call throws, and start and resume do nothing.
 */
public class RouteControllerStub extends RouteController2  { 

    protected final void handleAction(RouteAction action, SettingsMap map) {
        throw new IllegalStateException("RouteController: "+getClass().getName()+", RouteAction not known: "+action);
    }
    protected final void onResume() { }
    protected final void onStart() { }
    
}

package unnamed;

/**
 * Ends the session of the controller that started a wipe once the wipe is done.
 */
public final class SessionContext {
    private final RouteController2 controller;

    public SessionContext(RouteController2 controller) {
        this.controller = controller;
    }

    public final void flushSession() {
        // Acts on the controller given at construction.
        controller.navigator.shutdown();
    }
}

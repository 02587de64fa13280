/*
 * Observable shutdown state: setState stores a new value and fires a "ShutdownState" notification,
 * but only when the value actually changes.
 */
package unnamed;

public final class ShutdownModel extends ScreenBase implements ProgressTracker {
    public boolean exitAllowed;
    public boolean forceExitAllowed;
    public boolean confirmRequired;
    int state = 0;

    public final void setState(final int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        notifyListeners("ShutdownState");
    }

    public final void onHide() {
    }

    public final void onShow() {
    }
}

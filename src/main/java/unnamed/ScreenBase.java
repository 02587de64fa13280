package unnamed;

import java.util.Vector;

/**
 * Base of the route models: the navigator calls onHide when the model is put aside and onShow when
 * it is shown again; views listen for changes by key.
 */
public abstract class ScreenBase {
    private final Vector listeners = new Vector();

    public abstract void onHide();

    public abstract void onShow();

    public final void addListener(NotificationListener listener) {
        // Each listener is held once, so it is told once per notification.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void removeListener(NotificationListener listener) {
        listeners.removeElement(listener);
    }

    public final void removeAllListeners() {
        listeners.removeAllElements();
    }

    protected final void notifyListeners(String key) {
        // Listeners are told in the order they were added, on the caller's thread.
        for (int i = 0; i < listeners.size(); i++) {
            ((NotificationListener) listeners.elementAt(i)).onNotification(key);
        }
    }
}

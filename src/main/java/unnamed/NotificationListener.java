package unnamed;

/** Told by a model of a change, by the key of what changed. */
public interface NotificationListener {
    /**
     * ScreenBase.notifyListeners calls this on every listener in turn with the same key.
     */
    void onNotification(String key);
}

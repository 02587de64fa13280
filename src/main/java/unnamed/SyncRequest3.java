/*
 * Route model for a sync request whose window comes from the security policy. create derives
 * limited, batched and windowSize, and hasItems reports whether the policy keeps any password
 * history.
 */
package unnamed;

public final class SyncRequest3
extends SyncRequestBase {
    public SecurityManager policy;
    public String collectionId;
    public String folderName;
    public boolean limited;
    public boolean batched;
    int defaultWindow;
    public int windowSize;

    public SyncRequest3() {
        this.policy = SecurityManager.getInstance();
    }

    /**
     * Example: with PIM available, a password required and a maximum auto-lock of 30, the request
     * is limited and batched with defaultWindow 30. An auto-lock of 10 then gives windowSize
     * min(10, 150) = 10, while an auto-lock of 0 gives 30. Without those conditions, defaultWindow
     * is 60.
     */
    public static SyncRequest3 create(boolean limited) {
        SyncRequest3 request = new SyncRequest3();
        SettingsStore store = ServiceLocator.getSettingsStore();
        store.refresh();
        SecurityManager manager = SecurityManager.getInstance();
        request.windowSize = 150;
        if (PimGuard.isPimAvailable() && manager.isPasswordRequired() && manager.getMaxAutoLockMinutes() != 0) {
            request.limited = true;
            request.batched = true;
            request.defaultWindow = Math.min(manager.getMaxAutoLockMinutes(), 150);
        } else {
            request.defaultWindow = 60;
        }
        if (manager.getAutoLockMinutes() != 0) {
            if (manager.isAutoLockEnabled() || manager.isPasswordRequired()) {
                request.limited = true;
            }
            request.windowSize = Math.min(manager.getAutoLockMinutes(), request.windowSize);
        } else {
            request.windowSize = request.defaultWindow;
        }
        return request;
    }

    /**
     * Determines whether the history has any items.
     */
    public final boolean hasItems() {
        if (this.policy.getPasswordHistoryCount() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void onHide() {
    }

    public final void onShow() {
    }
}

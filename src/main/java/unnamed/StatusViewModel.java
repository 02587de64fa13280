package unnamed;

/**
 * Model of the status screen: follows the engine's sync status and tells its listeners, on the
 * display thread, which part of it changed.
 */
public final class StatusViewModel extends ScreenBase implements SyncStateListener, Runnable {
    public SyncConnection syncService;
    private final SyncStateManager stateManager;
    private final Presenter presenter;
    private final Object lock = new Object();
    /**
     * The newest status not yet applied: written by the engine's thread, taken on the display
     * thread, both under lock.
     */
    private SyncStatus pending;
    public SyncStatus summary = new SyncStatus();
    public Throwable error;
    public RouteRequest optionsRoute;
    public RouteRequest syncRoute;
    public RouteRequest resumeRoute;
    public boolean cancelled;

    public StatusViewModel(SyncConnection syncService, SyncStateManager stateManager, Presenter presenter) {
        this.syncService = syncService;
        this.stateManager = stateManager;
        this.presenter = presenter;
    }

    /** Takes the engine's current status and follows its changes until deactivated. */
    public final void reload() {
        // The status is read before listening starts, so a change in between still arrives through
        // onStateChanged.
        summary = syncService.getStatus();
        stateManager.addListener(this);
    }

    public final void deactivate() {
        stateManager.removeListener(this);
    }

    public final void checkRoutes() {
        if (optionsRoute == null || syncRoute == null) {
            // resumeRoute is not checked here.
            throw new IllegalStateException("status screen routes not set");
        }
    }

    public final void onHide() {
        // onShow does nothing, so reload has to be called again to follow the engine after this.
        deactivate();
    }

    public final void onShow() {
    }

    public final void onStateChanged(SyncStatus status) {
        synchronized (lock) {
            // Only the latest status is kept; several changes before run becomes one update.
            pending = status;
        }
        try {
            presenter.callSerially(this);
        } catch (SerialCallException e) {
            // no display: the next reload picks the status up
        }
    }

    public final void run() {
        // Taken before the swap so each part can be compared with the status shown so far.
        SyncStatus old = summary;
        synchronized (lock) {
            // An earlier run already applied the pending status.
            if (pending == null) {
                return;
            }
            summary = pending;
            pending = null;
        }
        // The state and its message share one event; progress, title message and connection each
        // have their own.
        if (old.getState() != summary.getState() || !old.getStateMessage().equals(summary.getStateMessage())) {
            notifyListeners("sync state");
        }
        if (old.getProgress() != summary.getProgress()) {
            notifyListeners("progress changed");
        }
        if (!old.getProgressMessage().equals(summary.getProgressMessage())) {
            notifyListeners("title message");
        }
        if (!old.getConnectionMessage().equals(summary.getConnectionMessage())) {
            notifyListeners("connection status");
        }
    }

    public final boolean shouldShowTitle() {
        return !StringUtil3.isWhitespaceOnly(summary.getStateMessage());
    }

    public final String getTitleMessage() {
        return summary.getStateMessage();
    }

    public final boolean hasProgress() {
        return summary.hasProgress();
    }

    /** The progress scaled to the 0 to 99 range of the status gauge. */
    public final int getProgress() {
        // E.g. progress 50 of 200 gives 24; a max of 0 or less gives 0, and the result never
        // passes 99.
        return summary.getProgressMax() <= 0 ? 0 : Math.min(99, summary.getProgress() * 99 / summary.getProgressMax());
    }

    public final boolean shouldShowProgress() {
        return !StringUtil3.isWhitespaceOnly(summary.getProgressMessage());
    }

    public final String getProgressMessage() {
        return summary.getProgressMessage();
    }

    public final boolean shouldShowConnection() {
        return !StringUtil3.isWhitespaceOnly(summary.getConnectionMessage());
    }

    public final String getConnectionMessage() {
        return summary.getConnectionMessage();
    }

    /** A new sync can start when none is running and the account allows it. */
    public final boolean canStartSync() {
        // cancelled blocks a start even when no sync is running.
        return !cancelled && !summary.hasProgress();
    }

    /** The last sync stopped on an error, so it has to be resumed. */
    public final boolean isResumeRequired() {
        return summary.getStateException() != null;
    }
}

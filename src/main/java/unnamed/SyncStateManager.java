/*
 * Singleton that tracks the engine's sync status and fans out changes. On each NullEvent it reads
 * the engine's status, and if the status differs from the last one seen, it notifies listeners. A
 * completed sync then updates and saves the config, queues the post-sync report and refreshes the
 * inbox. A failed state-4 sync with a new exception routes the UI to an error screen chosen by the
 * exception's type.
 */
package unnamed;

import java.util.Vector;

public final class SyncStateManager implements EventHandler {

    private Vector listeners = new Vector();
    private static final Object instanceLock = new Object();
    private static SyncStateManager instance;
    /**
     * Starts null, so the first status read always counts as a change, since equals(null) is false
     * by contract.
     */
    private SyncStatus lastSummary;
    /**
     * Stops the same failure from being routed to an error screen again on later status changes.
     */
    private Exception lastPolicyException;

    /**
     * The constructor is private. Use the {@link #getInstance()} method
     * to retrieve an instance.
     */
    private SyncStateManager() {
            SyncConnection engine = ServiceLocator.getEngine();
            // Subscribes to the engine only if it implements ListenerRegistry; otherwise handle is
            // called only by outside code.
            if (engine instanceof ListenerRegistry) {
                    ((ListenerRegistry) engine).setListener(this);
            }
    }

    /**
     * Retrieves the singleton instance of this class.
     *
     * @return a SyncStateManager instance
     */
    public static SyncStateManager getInstance() {
            synchronized (instanceLock) {
                    if (instance == null) {
                            instance = new SyncStateManager();
                    }
            }
            return instance;
    }

    public final void addListener(final SyncStateListener listener) {
            Log.enterMethod("SynchronizationStateManager", "addListener");
            // listener.getClass() means a null listener throws NullPointerException before
            // anything is added.
            Log.logParams(new String[]{"listener", listener.getClass().getName()});
            try {
                    synchronized (listeners) {
                            // Duplicates are ignored, so each listener is called once per state
                            // change.
                            if (!listeners.contains(listener)) {
                                    listeners.addElement(listener);
                            }
                    }
            }
            finally {
                    Log.exitMethod();
            }
    }

    public final void removeListener(final SyncStateListener listener) {
            Log.enterMethod("SynchronizationStateManager", "removeListener");
            Log.logParams(new String[]{"listener", listener.getClass().getName()});
            try {
                    synchronized (listeners) {
                            listeners.removeElement(listener);
                    }
            } finally {
                    Log.exitMethod();
            }
    }

    /**
     * Updates the sync summary when necessary.
     * <p>
     * If the changes are detected in the summary, it will notify all of the
     * registered EventListener of the new summary.
     */

    public final void handle(Event3 event) {
            // Only NullEvent instances trigger a status check; all other events are ignored.
            if (event == null || !(event instanceof NullEvent)) {
                    return;
            }

            SyncConnection engine = ServiceLocator.getEngine();
            SyncStatus newStatus = engine.getStatus();
            // getStatus must not return null, because equals is called on the returned value.
            if (!newStatus.equals(this.lastSummary)) {
                    this.lastSummary = newStatus;
                    SyncStatus summary = this.lastSummary;
                    notifyListenersOfStateChange(summary);
                    MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
                    // Treated as a completed sync only when syncing is enabled and the last sync
                    // time exists and is not SyncStatus.EPOCH.
                    if (config.isSyncEnabled() && summary != null && summary.getLastSyncTime() != null
                                    && !summary.getLastSyncTime().equals(SyncStatus.EPOCH)) {
                            // The cleared first-sync flag is persisted by the saveConfig call
                            // below.
                            config.clearFirstSync(false);
                            // An activation tracking value of 1 queues the post-sync analytics
                            // report under the name "PostConfigActivation".
                            if (config.getActivationTracking() == 1) {
                                    BackgroundTaskQueue.getInstance().enqueue("PostConfigActivation", new PostSyncReporter(this));
                            }
                            ServiceLocator.getSettingsStore().saveConfig(config);
                            if (config.isPrimaryCollectionEnabled()) {
                                    // refresh the inbox
                                    ApplicationController.getInstance().handleRouteWithOptions(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null), true, false, "");
                            }
                            // Rebuilds the app settings from the updated config and hands them to
                            // the engine.
                            ServiceLocator.getEngine().setAccount(ApplicationController.getInstance().buildAppSettings(config));
                    } else {
                            Exception exception;
                            // Acts only for state 4 with an exception that differs from the last
                            // one recorded. The exception is recorded even when its type matches
                            // no branch below and so is never routed.
                            if( summary != null && summary.getState() == 4
                                            && ( exception=summary.getStateException() ) != null
                                            && ( this.lastPolicyException==null || !exception.equals(this.lastPolicyException) ) ) {
                                    this.lastPolicyException = exception;
                                    if( exception instanceof ArgumentsException ) {
                                            // ArgumentsException reaches the policy screen only
                                            // when PimGuard.doesWrapPim is true.
                                            if( PimGuard.doesWrapPim() ) {
                                                    ApplicationController.getInstance().handleRouteWithOptions(new RouteRequest(Destination.policyExceptionDestination, RouteAction.indexAction, new SettingsMap().putObject("policy exception", exception)), true, true, null);
                                            }
                                    } else if( exception instanceof ErrorCodesException ) {
                                            ApplicationController.getInstance().handleRouteWithOptions(new RouteRequest(Destination.policyExceptionDestination, RouteAction.indexAction, new SettingsMap().putObject("policy exception", exception)), true, true, null);
                                    } else if (exception instanceof GenericSyncException) {
                                            ApplicationController.getInstance().handleRouteWithOptions(new RouteRequest(Destination.defaultDestination, RouteAction.syncErrorAction, new SettingsMap().putObject("exception", exception)), true, true, null);
                                    } else if (exception instanceof LargeChangeSetException) {
                                            ApplicationController.getInstance().handleRouteWithOptions(new RouteRequest(Destination.defaultDestination, RouteAction.syncErrorAction, new SettingsMap().putObject("exception", exception)), true, true, null);
                                    }
                            }
                    }
            }
    }

    /**
     * Copies the listener list under its lock and then calls the copy outside the lock. Listeners
     * can therefore add or remove themselves during a callback without blocking or disturbing the
     * loop.
     */
    private void notifyListenersOfStateChange(final SyncStatus summary) {
            Log.enterMethod("SynchronizationStateManager", "notifyListenersOfStateChange");
            Log.logParams(new String[]{"summary", summary == null ? "null" : summary.toString()});
            try {
                    SyncStateListener[] syncListeners;
                    synchronized (listeners) {
                            syncListeners = new SyncStateListener[listeners.size()];
                            listeners.copyInto(syncListeners);
                    }
                    for (int i = 0; i < syncListeners.length; i++) {
                            try {
                                    syncListeners[i].onStateChanged(summary);
                            } catch (final Throwable e) {
                                    // Don't wreck the sync engine (or the rest of the listeners) if an exception is thrown by a listener.
                                    Log.errorWithCause("Error notifying listeners of sync state change", e);
                            }
                    }
            } finally {
                    Log.exitMethod();
            }
    }
}

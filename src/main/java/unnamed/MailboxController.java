/*
 * Routes mailbox actions to screens. Index and sync-error build a fresh status view model, wire it
 * with the three route requests made by initTargets, attach any error and show it. Sync does the
 * same, also removes a folder the server rejected from the saved config, and starts a full sync.
 * Options and global search hand off to other destinations, and other actions throw. onStart must
 * run before actions are handled, because it fetches the sync engine that every status model uses.
 */
package unnamed;

import com.melreno.mail.Folder;
import com.melreno.marja.client.models.Config;

public class MailboxController extends RouteController2 {
    /**
     * Status view class, resolved by name on first display and then shared by all instances.
     */
    private static Class mailScreenClass;
    private SyncConnection mailSession = null;
    /**
     * These three targets are rebuilt by initTargets on each start and resume, and copied into
     * every new status model.
     */
    private RouteRequest cancelTarget;
    private RouteRequest nextTarget;
    private RouteRequest defaultTarget;
    private StatusViewModel currentScreen;

    protected final void handleAction(RouteAction action, SettingsMap params) {
        // Any existing screen is deactivated first, whatever the action, including actions that
        // then throw.
        if (this.currentScreen != null) {
            this.currentScreen.deactivate();
        }
        if (action == RouteAction.indexAction || action == RouteAction.syncErrorAction) {
            if (this.currentScreen != null) {
                // Unregisters the old model from the sync state manager before its replacement is
                // built.
                SyncStateManager.getInstance().removeListener(this.currentScreen);
            }
            this.currentScreen = new StatusViewModel(this.mailSession, SyncStateManager.getInstance(), this.viewFactory);
            this.currentScreen.reload();
            StatusViewModel screen = this.currentScreen;
            RouteRequest request = this.cancelTarget;
            screen.optionsRoute = request;
            screen = this.currentScreen;
            request = this.nextTarget;
            screen.syncRoute = request;
            Config c = ServiceLocator.getSettingsStore().getConfig();
            // The resume route is set only when the primary collection is enabled; otherwise it
            // keeps whatever value the model starts with.
            if (c.isPrimaryCollectionEnabled()) {
                screen = this.currentScreen;
                request = this.defaultTarget;
                screen.resumeRoute = request;
            }
            // For one specific account type the model is flagged as cancelled.
            if (c.getAccountType().equals("Windows Live\u2122 Hotmail")) {
                screen = this.currentScreen;
                screen.cancelled = true;
            }
            // params may be null; when given, its "exception" entry, cast to Throwable, becomes
            // the model's error.
            if (params != null) {
                this.currentScreen.error = (Throwable) params.getObject("exception", null);
            }
            this.currentScreen.checkRoutes();
            this.navigator.setModel(this.currentScreen);
            this.viewFactory.showView(mailScreenClass == null ? (mailScreenClass = loadClassByName("unnamed.StatusView")) : mailScreenClass, this.currentScreen);
        } else if (action == RouteAction.syncAction) {
            // Unlike the index branch, this unregisters the old model only when it is a
            // SyncStateListener.
            if (this.currentScreen != null && (this.currentScreen instanceof SyncStateListener)) {
                SyncStateManager.getInstance().removeListener(this.currentScreen);
            }
            this.currentScreen = new StatusViewModel(this.mailSession, SyncStateManager.getInstance(), this.viewFactory);
            Config c = ServiceLocator.getSettingsStore().getConfig();
            if (c.isPrimaryCollectionEnabled()) {
                StatusViewModel screen = this.currentScreen;
                RouteRequest request = this.defaultTarget;
                screen.resumeRoute = request;
            }
            StatusViewModel screen = this.currentScreen;
            RouteRequest request = this.cancelTarget;
            screen.optionsRoute = request;
            screen = this.currentScreen;
            request = this.nextTarget;
            screen.syncRoute = request;
            if (c.getAccountType().equals("Windows Live\u2122 Hotmail")) {
                screen = this.currentScreen;
                screen.cancelled = true;
            }
            // Here reload runs after the routes are set, the reverse of the order in the index
            // branch.
            this.currentScreen.reload();
            this.currentScreen.checkRoutes();
            Exception t = this.mailSession.getStatus().getStateException();
            // Drop a folder the server rejected from the synced mail folders
            if (t instanceof InvalidCollectionException) {
                PimList oldList;
                // Built as a lookup key that carries the rejected folder's name as its code and an
                // empty name; whether it matches depends on Folder's equality.
                Folder f = new Folder();
                f.name = "";
                f.code = ((InvalidCollectionException) t).folderName;
                MutableConfig mutableConfig = ServiceLocator.getSettingsStore().getMutableConfig();
                if (mutableConfig.isPrimaryCollectionEnabled()) {
                    oldList = mutableConfig.findByType(0);
                    boolean remove = false;
                    if (oldList.getFolders().contains(f)) {
                        oldList.remove(f);
                        remove = true;
                    }
                    // Config is saved and the account re-applied to the engine only when a folder
                    // was actually removed; with the primary collection disabled, nothing changes.
                    if (remove) {
                        ServiceLocator.getSettingsStore().saveConfig(mutableConfig);
                        ServiceLocator.getEngine().setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
                    }
                }
            }
            // A full sync is queued on every sync route, whether or not an error was found.
            this.mailSession.syncAll();
            this.navigator.setModel(this.currentScreen);
            this.viewFactory.showView(mailScreenClass == null ? (mailScreenClass = loadClassByName("unnamed.StatusView")) : mailScreenClass, this.currentScreen);
        } else if (action == RouteAction.optionsAction) {
            // Leaves the current model in place and routes to the options index.
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, null));
        } else if (action == RouteAction.helpAction) {
            // Help, pause and resume throw the same error as an unknown action.
            throw new IllegalStateException(new StringBuffer("RouteController: ").append(getClass().getName()).append(", RouteAction not known: ").append(action).toString());
        } else if (action == RouteAction.pauseAction) {
            throw new IllegalStateException(new StringBuffer("RouteController: ").append(getClass().getName()).append(", RouteAction not known: ").append(action).toString());
        } else if (action == RouteAction.resumeAction) {
            throw new IllegalStateException(new StringBuffer("RouteController: ").append(getClass().getName()).append(", RouteAction not known: ").append(action).toString());
        } else if (action == RouteAction.searchGalAction) {
            // Clears the model before routing, so the search screen starts without the status
            // model.
            this.navigator.setModel(null);
            this.navigator.handleRoute(new RouteRequest(Destination.galDestination, RouteAction.indexAction, null));
        } else {
            throw new IllegalStateException(new StringBuffer("RouteController: ").append(getClass().getName()).append(", RouteAction not known: ").append(action).toString());
        }
    }

    protected final void onStart() {
        // The engine is fetched only here; onResume reuses it.
        this.mailSession = ServiceLocator.getEngine();
        initTargets();
    }

    protected final void onResume() {
        initTargets();
    }

    private void initTargets() {
        this.cancelTarget = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, null);
        this.nextTarget = new RouteRequest(Destination.defaultDestination, RouteAction.syncAction, null);
        this.defaultTarget = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so callers need not catch it.
     */
    private static Class loadClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

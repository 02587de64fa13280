/*
 * Drives the mail-folder picker. The index action fills a folder browser model with the syncable
 * folder list from config, its routes and translated labels, stores it with the navigator and
 * shows it. The save action reads that model back from the navigator, writes its folder list into
 * config, re-applies the account to the engine and returns to the email index.
 */
package unnamed;

public class OptionsController extends RouteController2 {
    /**
     * Folder browser view class, resolved by name on the first index and then reused.
     */
    private static Class optionsViewClass;

    protected final void handleAction(RouteAction action, SettingsMap params) {
        if (action == RouteAction.indexAction) {
            FolderBrowserModel model = new FolderBrowserModel();
            RouteRequest request = new RouteRequest(Destination.manageSubscriptionsDestination, RouteAction.saveAction, null);
            // currentFolder routes to the manage-subscriptions save, which comes back here;
            // rootFolder routes to the email index.
            model.currentFolder = request;
            request = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null);
            model.rootFolder = request;
            String done = Translations.getString(378);
            model.commandLabel = done;
            model.checkable = true;
            MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
            PimList syncableFolders = config.findByType(0);
            model.collection = syncableFolders;
            String mailFolders = Translations.getString(305);
            model.title = mailFolders;
            this.navigator.setModel(model);
            this.viewFactory.showView(optionsViewClass == null ? (optionsViewClass = loadClassByName("unnamed.FolderBrowserView")) : optionsViewClass, model);
        } else if (action == RouteAction.saveAction) {
            // Save depends on the index action having stored the model; a null model or a model of
            // another type throws.
            Object model = this.navigator.getModel();
            if (model == null) {
                throw new IllegalArgumentException("OptionsSubController - RouteAction.SAVE must supply a ViewModel");
            }
            if (model instanceof FolderBrowserModel) {
                FolderBrowserModel indexModel = (FolderBrowserModel) model;
                MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
                // The edited collection replaces the stored list of its type before saving, and
                // the engine gets settings rebuilt from the freshly saved config.
                config.replaceByType(indexModel.collection);
                ServiceLocator.getSettingsStore().saveConfig(config);
                ServiceLocator.getEngine().setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
                this.navigator.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null));
            } else {
                throw new IllegalStateException("No model to save");
            }
        } else {
            throw new IllegalStateException(new StringBuffer("Unknown routeAction: ").append(action).toString());
        }
    }

    protected final void onResume() {
    }

    protected final void onStart() {
    }

    private static Class loadClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

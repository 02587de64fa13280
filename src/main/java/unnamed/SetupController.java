/*
 * Runs the first-run setup flow as a chain of screens linked by route requests that lead back to
 * this controller. Each screen's model is stored with the navigator and shown through the
 * presenter. A later save action reads the model back and branches on its type to store
 * credentials, time zone, sync options or security settings, then routes to the next step.
 * routeToStartScreen picks the entry screen from the saved activation-tracking flag and account
 * type, and finishing setup starts the sync engine.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

public class SetupController extends RouteController2 {
    /**
     * Each view class is resolved by name on first display and cached for all instances.
     */
    private static Class rcViewClass;
    private static Class qmViewClass;
    private static Class qsViewClass;
    private static Class rwViewClass;
    private static Class rzViewClass;
    private static Class sfViewClass;
    private static Class quViewClass;
    private static Class qzViewClass;

    protected final void handleAction(RouteAction action, SettingsMap params) {
        // Replaced so that later lookups, such as the reset flag, never run on a null map.
        if (params == null) {
            params = new SettingsMap();
        }
        if (action == RouteAction.indexAction) {
            routeToStartScreen();
        } else if (action == RouteAction.privacyAction) {
            // Sets tracking to 0 and clears the account type, saves, then re-enters the start
            // screen, which with tracking 0 shows the account security screen.
            MutableConfig disabledConfig = ServiceLocator.getSettingsStore().getMutableConfig();
            disabledConfig.setActivationTracking(0);
            disabledConfig.setAccountType("");
            ServiceLocator.getSettingsStore().saveConfig(disabledConfig);
            routeToStartScreen();
        } else if (action == RouteAction.syncOptionsAction) {
            Config config = ServiceLocator.getSettingsStore().getConfig();
            SyncOptionsModel model = new SyncOptionsModel(config);
            // Saving this screen routes back here with saveAction, where the SyncOptionsModel
            // branch finishes setup; the parent route returns to the regional step.
            model.resultScreen = new RouteRequest(Destination.setupDestination, RouteAction.saveAction, null);
            String prefix = Translations.getString(365);
            model.description = prefix;
            RouteRequest saveCommand = new RouteRequest(Destination.setupDestination, RouteAction.saveAction, null);
            prefix = Translations.getString(365);
            RouteRequest backCommand = new RouteRequest(Destination.setupDestination, RouteAction.regionalOptionsAction, null);
            model.parentScreen = backCommand;
            String softkeyLabel = Translations.getString(275);
            model.title = softkeyLabel;
            this.navigator.setModel(model);
            this.viewFactory.showView(sfViewClass == null ? (sfViewClass = loadClassByName("unnamed.SyncOptionsView")) : sfViewClass, model);
        } else if (action == RouteAction.saveAction) {
            // Save relies on the previous screen having stored its model with the navigator; the
            // model's class decides which step is saved.
            Object model = this.navigator.getModel();
            if (model == null) {
                throw new IllegalArgumentException("SetupSubController - RouteAction.SAVE must supply a View Model");
            }
            if (model instanceof CredentialsView) {
                CredentialsView screen = (CredentialsView) model;
                MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
                // Copies every credential field into config in one save, then re-applies the
                // account to the engine before showing the regional screen.
                config.setUserName(screen.settings.username);
                config.setDomain(screen.settings.getDomain());
                config.setPassword(screen.settings.password);
                config.setEmailAddress(screen.settings.email);
                config.setServerHost(screen.settings.serverHost);
                config.setUseSsl(screen.settings.secure);
                ServiceLocator.getSettingsStore().saveConfig(config);
                ServiceLocator.getEngine().setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
                showProviderScreen();
            } else if (model instanceof SyncOptionsModel) {
                MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
                // Marks setup complete and records the private directory; a tracking value of 1
                // also queues the post-config analytics task before the sync engine starts.
                config.setSetupComplete(true);
                config.setMidletHome(ApplicationController.getPrivateDirectory());
                ServiceLocator.getSettingsStore().saveConfig(config);
                if (config.getActivationTracking() == 1) {
                    BackgroundTaskQueue.getInstance().enqueue("PostConfigActivation", new PostConfigTracker(this));
                }
                this.navigator.handleRoute(new RouteRequest(Destination.setupDestination, RouteAction.startSyncEngineAction, null));
            } else if (model instanceof SyncRequest3) {
                applySecuritySettings((SyncRequest3) model);
            } else if (model instanceof RegionalSettingsModel) {
                RegionalSettingsModel screen = (RegionalSettingsModel) model;
                MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
                TimeZoneRepository api = new TimeZoneRepository();
                // The selected list index is looked up in reverseIndexMap to get an index into
                // cityNames. For example, selectedIndex 3 finds the Integer stored under key 3,
                // and that value picks the city name. An index missing from the map gives null,
                // and unboxing it throws NullPointerException.
                String cityName = api.cityNames[((Integer) api.reverseIndexMap.get(new Integer(screen.selectedIndex))).intValue()];
                config.setTimeZoneId(cityName);
                ServiceLocator.getSettingsStore().saveConfig(config);
                this.navigator.handleRoute(new RouteRequest(Destination.setupDestination, RouteAction.syncOptionsAction, null));
            } else {
                throw new IllegalArgumentException(new StringBuffer("SetupSubController - RouteAction.SAVE did not supply an expected type of model: ").append(model.getClass().getName()).toString());
            }
        } else if (action == RouteAction.securityOptionsAction) {
            // The "reset required" key must be present; without it this throws instead of
            // defaulting to false.
            if (!params.hasKey("reset required")) {
                throw new IllegalStateException("No reset required flag provided");
            }
            boolean resetRequired = params.getBoolean("reset required", false);
            SyncRequest3 screen = SyncRequest3.create(resetRequired);
            screen.resultScreen = new RouteRequest(Destination.setupDestination, RouteAction.saveAction, null);
            String prefix = Translations.getString(365);
            screen.setDescription(prefix);
            this.navigator.setModel(screen);
            this.viewFactory.showView(rzViewClass == null ? (rzViewClass = loadClassByName("unnamed.SecurityOptionsView")) : rzViewClass, screen);
            // After the security screen is shown, a batched model also gets an info alert over it.
            // The alert uses one translated message when the model has items, and two concatenated
            // ones otherwise.
            if (screen.batched) {
                boolean hasItems = screen.hasItems();
                String formatArg = Translations.getString(2);
                String message;
                if (hasItems) {
                    message = Translations.getFormatted(57, formatArg);
                } else {
                    String first = Translations.getFormatted(58, formatArg);
                    message = new StringBuffer().append(first).append(Translations.getFormatted(59, formatArg)).toString();
                }
                // Its single positive button only dismisses the alert, leaving the security screen
                // beneath.
                new AlertDialogBuilder(Translations.getString(750)).setMessage(message).addPositiveButton(Translations.getString(5), new DismissListener(this)).show();
            }
        } else if (action == RouteAction.accountTypeOptionsAction) {
            showAccountSetup();
        } else if (action == RouteAction.saveAccountTypeAction) {
            MutableConfig setupConfig = ServiceLocator.getSettingsStore().getMutableConfig();
            // Changing the account type wipes the stored credentials and turns SSL back on;
            // choosing the same type again keeps them, and config is saved either way.
            if (!setupConfig.getAccountType().equals(params.getString("account type", null))) {
                setupConfig.setAccountType(params.getString("account type", null));
                setupConfig.setEmailAddress("");
                setupConfig.setPassword("");
                setupConfig.setUserName("");
                setupConfig.setDomain("");
                setupConfig.setServerHost("");
                setupConfig.setUseSsl(true);
            }
            ServiceLocator.getSettingsStore().saveConfig(setupConfig);
            routeToStartScreen();
        } else if (action == RouteAction.regionalOptionsAction) {
            showProviderScreen();
        } else if (action == RouteAction.aboutAction) {
            // The about screen shows the info URL and version supplied by the presenter, and
            // routes back to the setup index.
            AboutModel screen = new AboutModel();
            String infoUrl = this.viewFactory.getInfoUrl();
            screen.url = infoUrl;
            String version = this.viewFactory.getVersion();
            screen.version = version;
            String softkeyLabel = Translations.getString(275);
            screen.label = softkeyLabel;
            RouteRequest request = new RouteRequest(Destination.setupDestination, RouteAction.indexAction, null);
            screen.target = request;
            this.navigator.setModel(screen);
            this.viewFactory.showView(qmViewClass == null ? (qmViewClass = loadClassByName("unnamed.AboutView")) : qmViewClass, screen);
        } else if (action == RouteAction.startSyncEngineAction) {
            // This model is shown without being stored in the navigator; its next screen is the
            // default destination's index.
            StartingSyncEngineViewModel model = new StartingSyncEngineViewModel();
            RouteRequest request = new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, null);
            model.nextScreen = request;
            this.viewFactory.showView(rcViewClass == null ? (rcViewClass = loadClassByName("unnamed.StartingSyncEngineView")) : rcViewClass, model);
        } else {
            throw new IllegalStateException(new StringBuffer("RouteController: ").append(getClass().getName()).append(", RouteAction not known: ").append(action).toString());
        }
    }

    /**
     * No per-session state, so resuming has nothing to rebuild.
     */
    protected final void onResume() {
    }

    /**
     * Account type screen: choosing a type routes to saveAccountTypeAction, and the other target
     * routes to the privacy action.
     */
    private void showAccountSetup() {
        AccountTypeViewModel model = new AccountTypeViewModel();
        RouteRequest request = new RouteRequest(Destination.setupDestination, RouteAction.saveAccountTypeAction, null);
        model.saveTarget = request;
        request = new RouteRequest(Destination.setupDestination, RouteAction.privacyAction, null);
        model.nextTarget = request;
        this.navigator.setModel(model);
        this.viewFactory.showView(qsViewClass == null ? (qsViewClass = loadClassByName("unnamed.AccountTypeView")) : qsViewClass, model);
    }

    /**
     * Regional settings screen; nextScreen routes to saveAction, which stores the time zone, and
     * saveCommand routes to the setup index.
     */
    private void showProviderScreen() {
        RegionalSettingsModel screen = new RegionalSettingsModel();
        String saveLabel = Translations.getString(277);
        screen.saveLabel = saveLabel;
        RouteRequest request = new RouteRequest(Destination.setupDestination, RouteAction.indexAction, null);
        screen.saveCommand = request;
        String prefix = Translations.getString(378);
        request = new RouteRequest(Destination.setupDestination, RouteAction.saveAction, null);
        screen.nextScreen = request;
        this.navigator.setModel(screen);
        this.viewFactory.showView(rwViewClass == null ? (rwViewClass = loadClassByName("unnamed.RegionalSettingsView")) : rwViewClass, screen);
    }

    protected final void onStart() {
    }

    /**
     * Applies the security screen's choices. When the model has no items it sets the password to
     * the new value; otherwise a non-empty new value is passed to updatePassword with
     * collectionId, and an empty one leaves the password unchanged. Failures are logged and the
     * flow still continues.
     */
    private void applySecuritySettings(SyncRequest3 settings) {
        int timeoutMinutes = settings.windowSize;
        String pin = settings.collectionId;
        String pwdConfirm = settings.folderName;
        SecurityManager secMngr = SecurityManager.getInstance();
        try {
            if (!settings.hasItems()) {
                secMngr.setPassword(pwdConfirm);
            } else if (pwdConfirm.length() > 0) {
                secMngr.updatePassword(pin, pwdConfirm);
            }
            boolean b = settings.limited;
            settings.policy.getMaxFailedAttempts();
            // Auto-lock uses the limited flag, with windowSize as the timeout.
            secMngr.setAutoLock(b, timeoutMinutes);
        } catch (ErrorCodesException e) {
            Log.errorWithCause("Failed to update security manager", e);
        }
        Config c = ServiceLocator.getSettingsStore().getConfig();
        // A sync of all collections is queued before leaving setup, whichever screen follows.
        ServiceLocator.getEngine().syncAll();
        // With sync enabled the flow goes to the default index; otherwise it goes to the options
        // screen, where folders are picked.
        if (c.isSyncEnabled()) {
            this.navigator.handleRoute(new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, null));
        } else {
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, null));
        }
    }

    private void routeToStartScreen() {
        Config config = ServiceLocator.getSettingsStore().getConfig();
        // Tracking value 0 shows the account security screen first; a blank account type leads to
        // account type selection; any other state shows the credentials screen for the chosen
        // type.
        if (config.getActivationTracking() == 0) {
            AccountSecurityModel screen = new AccountSecurityModel(ServiceLocator.getSettingsStore());
            screen.continueTarget = new RouteRequest(Destination.setupDestination, RouteAction.indexAction, null);
            screen.cancelTarget = new RouteRequest(Destination.setupDestination, RouteAction.aboutAction, null);
            this.navigator.setModel(screen);
            this.viewFactory.showView(quViewClass == null ? (quViewClass = loadClassByName("unnamed.AccountSecurityView")) : quViewClass, screen);
        } else if (StringUtil3.isWhitespaceOnly(config.getAccountType())) {
            showAccountSetup();
        } else {
            // Only tracking value 1 queues the pre-config analytics task, and it is queued on each
            // entry into this screen.
            if (config.getActivationTracking() == 1) {
                BackgroundTaskQueue.getInstance().enqueue("PreConfigActivation", new PreConfigTracker(this));
            }
            CredentialsView screen = null;
            // Each of the two known account types gets its own credentials model, and the second
            // is given a fixed server host.
            if (config.getAccountType().equals("Microsoft Exchange")) {
                screen = new CredentialsView3();
            } else if (config.getAccountType().equals("Windows Live\u2122 Hotmail")) {
                screen = new ServerSettingsForm("m.hotmail.com");
            }
            screen.setTitle(config.getAccountType());
            screen.onFinished();
            RouteRequest request = new RouteRequest(Destination.setupDestination, RouteAction.accountTypeOptionsAction, null);
            // successTarget routes back to account type selection, and failureTarget routes to
            // saveAction, where the CredentialsView branch stores the entered values.
            screen.successTarget = request;
            request = new RouteRequest(Destination.setupDestination, RouteAction.saveAction, null);
            screen.failureTarget = request;
            this.navigator.setModel(screen);
            this.viewFactory.showView(qzViewClass == null ? (qzViewClass = loadClassByName("unnamed.CredentialsView2")) : qzViewClass, screen);
        }
    }

    /**
     * A missing view class surfaces as NoClassDefFoundError.
     */
    private static Class loadClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

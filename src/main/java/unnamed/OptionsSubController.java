/*
 * Handles the options destination's actions. The index action builds an OptionsModel whose routes
 * lead to each options screen. Each screen action builds a model from the current settings Config,
 * sets it on the navigator and shows it, usually with one route back to the index and one to
 * saveAction. saveAction reads the navigator's current model and picks a branch by its type; most
 * branches write a MutableConfig through the settings store, some push rebuilt app settings to the
 * engine, and each returns to a screen. Screens and saveAction share state only through
 * navigator.getModel().
 */
package unnamed;

import com.melreno.marja.client.Marja;
import com.melreno.marja.client.models.Config;

import java.util.Hashtable;
import java.util.Vector;

public class OptionsSubController extends RouteController2 {
   /**
    * Route to this controller's index; the diagnostics save returns through it.
    */
   private RouteRequest closeRoute = null;
   /**
    * Route to credentialsAction; the index sets it as model.contactsRoute.
    */
   private RouteRequest accountRoute = null;
   /**
    * Route to securityOptionsAction; the index sets it as model.resetPasswordRoute.
    */
   private RouteRequest resetRoute = null;
   /**
    * Route to syncOptionsAction; the index sets it as model.contactModelRoute.
    */
   private RouteRequest settingsRoute = null;
   /**
    * Route to the default destination's index; the index sets it as inboxRoute and, when the
    * primary collection is disabled, also as the search-form route.
    */
   private RouteRequest savedRoute = null;
   /**
    * Route to emailOptionsAction; the index sets it as model.searchRoute.
    */
   private RouteRequest mailboxRoute = null;
   /**
    * Route to the security destination's wipeAppAction; the index sets it as
    * model.searchFormRoute.
    */
   private RouteRequest rejectRoute = null;
   /**
    * Route to the email destination's index; it is used as the search-form route only when the
    * primary collection is enabled.
    */
   private RouteRequest cancelRoute = null;
   /**
    * Route to aboutAction; the index sets it as optionsRoute only when the primary collection is
    * disabled.
    */
   private RouteRequest signatureRoute = null;
   /**
    * Route to syncScheduleAction; the index sets it as model.progressRoute.
    */
   private RouteRequest timeoutRoute = null;
   /**
    * Route to diagnosticsAction; the index sets it as model.progressModelRoute.
    */
   private RouteRequest serverRoute = null;
   /**
    * Route to regionalOptionsAction; the index sets it as model.resultRoute.
    */
   private RouteRequest filtersRoute = null;
   /**
    * Route to updateAction.
    */
   private RouteRequest supportRoute = null;
   /**
    * Each field caches one view class after its first lookup: supportViewClass holds UpdateView,
    * filtersViewClass RegionalSettingsView, timeoutViewClass SyncScheduleOptionsView,
    * mailboxViewClass EmailOptionsView, diagnosticsViewClass DiagnosticsView, accountViewClass
    * AboutView, resetViewClass SecurityOptionsView, settingsViewClass SyncOptionsView,
    * serverViewClass CredentialsView2 and homeViewClass OptionsView.
    */
   private static Class supportViewClass;
   private static Class filtersViewClass;
   private static Class timeoutViewClass;
   private static Class mailboxViewClass;
   private static Class diagnosticsViewClass;
   private static Class accountViewClass;
   private static Class resetViewClass;
   private static Class settingsViewClass;
   private static Class serverViewClass;
   private static Class homeViewClass;

   protected final void handleAction(RouteAction action, SettingsMap args) {
      // Null args becomes an empty map, so later lookups on args need no null check and missing
      // keys read as absent.
      if (args == null) {
         args = new SettingsMap();
      }

      if (action == RouteAction.indexAction) {
         OptionsModel model = new OptionsModel();
         model.contactsRoute = this.accountRoute;
         model.contactModelRoute = this.settingsRoute;
         model.resetPasswordRoute = this.resetRoute;
         model.inboxRoute = this.savedRoute;
         // With the primary collection enabled, the search-form route goes to the email index and
         // optionsRoute is not assigned. Otherwise optionsRoute opens About and the search-form
         // route goes to the default destination's index.
         if (ServiceLocator.getSettingsStore().getConfig().isPrimaryCollectionEnabled()) {
            model.setSearchFormModelRoute(this.cancelRoute);
         } else {
            model.optionsRoute = this.signatureRoute;
            model.setSearchFormModelRoute(this.savedRoute);
         }

         model.searchRoute = this.mailboxRoute;
         model.searchFormRoute = this.rejectRoute;
         model.progressRoute = this.timeoutRoute;
         model.progressModelRoute = this.serverRoute;
         model.resultRoute = this.filtersRoute;
         this.navigator.setModel(model);
         Presenter factory = this.viewFactory;
         Class viewClass = homeViewClass;
         if (viewClass == null) {
            viewClass = homeViewClass = classForName("unnamed.OptionsView");
         }
      
         factory.showView(viewClass, model);
      } else if (action == RouteAction.credentialsAction) {
         CredentialsView view = null;
         // Each of the two account-type strings compared here creates its own view class; the
         // setters below require one of them to have matched.
         if (ServiceLocator.getSettingsStore().getConfig().getAccountType().equals("Microsoft Exchange")) {
            view = new CredentialsView3();
         } else if (ServiceLocator.getSettingsStore().getConfig().getAccountType().equals("Windows Live™ Hotmail")) {
            view = new ServerSettingsForm("m.hotmail.com");
         }

         view.setTitle(Translations.getString(760));
         Config config = ServiceLocator.getSettingsStore().getConfig();
         view.setEmail(config.getEmail());
         view.setUsername(config.getUsername());
         view.setDomain(config.getDomain());
         view.setServerHost(config.getServer());
         // Only port 443 counts as secure; for example port 80 shows the secure option off.
         view.setSecure(config.getServerPort() == 443);
         view.onFinished();
         // On success the flow returns to the options index; the failure target points to
         // saveAction, which persists whatever CredentialsView the navigator then holds.
         view.setSuccessTarget(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         view.setFailureTarget(new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null));
         // The view becomes the navigator's model, so the later saveAction finds this
         // CredentialsView through getModel().
         this.navigator.setModel(view);
         Presenter factory = this.viewFactory;
         Class viewClass = serverViewClass;
         if (viewClass == null) {
            viewClass = serverViewClass = classForName("unnamed.CredentialsView2");
         }
         
         factory.showView(viewClass, view);
      } else if (action == RouteAction.syncOptionsAction) {
         Config config = ServiceLocator.getSettingsStore().getConfig();
         SyncOptionsModel model;
         (model = new SyncOptionsModel(config)).setTitle(Translations.getString(277));
         // Back returns to the index; the result screen runs saveAction, whose SyncOptionsModel
         // branch pushes app settings to the engine.
         model.setParentScreen(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         model.setDescription(Translations.getString(378));
         model.setResultScreen(new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null));
         String cancelLabel = Translations.getString(365);
         RouteRequest cancelTarget = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
         this.navigator.setModel(model);
         Presenter factory = this.viewFactory;
         Class viewClass = settingsViewClass;
         if (viewClass == null) {
            viewClass = settingsViewClass = classForName("unnamed.SyncOptionsView");
         }
       
         factory.showView(viewClass, model);
      } else if (action == RouteAction.emailOptionsAction) {
         Config config = ServiceLocator.getSettingsStore().getConfig();
         EmailOptionsModel model = new EmailOptionsModel(config);
         String helpText = Translations.getString(277);
         // Uses the same translation ids (277, 378) and index/save route pair as the sync options
         // screen, under this model's field names.
         model.helpText = helpText;
         RouteRequest helpPage = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
         model.helpPage = helpPage;
         String accountUrl = Translations.getString(378);
         model.accountUrl = accountUrl;
         RouteRequest accountPage = new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null);
         model.accountPage = accountPage;
         this.navigator.setModel(model);
         Presenter factory = this.viewFactory;
         Class viewClass = mailboxViewClass;
         if (viewClass == null) {
            viewClass = mailboxViewClass = classForName("unnamed.EmailOptionsView");
         }
      
         factory.showView(viewClass, model);
      } else if (action == RouteAction.aboutAction) {
         AboutModel about;
         (about = new AboutModel()).setUrl(this.viewFactory.getInfoUrl());
         about.setVersion(this.viewFactory.getVersion());
         about.setLabel(Translations.getString(275));
         about.hasExtra = true;
         // With the primary collection enabled, leaving About goes to the email index; otherwise
         // it goes back to the options index.
         if (ServiceLocator.getSettingsStore().getConfig().isPrimaryCollectionEnabled()) {
            about.setTarget(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, (SettingsMap)null));
         } else {
            about.setTarget(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         }

         this.navigator.setModel(about);
         Presenter factory = this.viewFactory;
         Class viewClass = accountViewClass;
         if (viewClass == null) {
            viewClass = accountViewClass = classForName("unnamed.AboutView");
         }

         factory.showView(viewClass, about);
      } else if (action == RouteAction.diagnosticsAction) {
         Config config = ServiceLocator.getSettingsStore().getConfig();
         DiagnosticsViewModel model;
         (model = new DiagnosticsViewModel(config)).setDiagnosticsEnabled(Log.isDebugSinkSet());

         // Apply is offered only when validatePath accepts the configured log path; any exception,
         // including one from reading the path, hides it.
         try {
            StringUtil.validatePath(config.getDiagnosticsLogPath());
            model.setShowApply(true);
         } catch (Exception e) {
            model.setShowApply(false);
         }

         String okLabel = Translations.getString(277);
         model.setOkLabel(okLabel);
         RouteRequest okScreen = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
         model.setOkScreen(okScreen);
         String applyLabel = Translations.getString(378);
         model.setApplyLabel(applyLabel);
         RouteRequest applyScreen = new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null);
         model.setApplyScreen(applyScreen);
         this.navigator.setModel(model);
         Presenter factory = this.viewFactory;
         Class viewClass = diagnosticsViewClass;
         if (viewClass == null) {
            viewClass = diagnosticsViewClass = classForName("unnamed.DiagnosticsView");
         }
      
         factory.showView(viewClass, model);
      } else if (action == RouteAction.saveAction) {
         // saveAction works on whichever model the navigator holds, so it only makes sense right
         // after one of the screens above has set it.
         Object model = this.navigator.getModel();
         if (model == null) {
            throw new IllegalArgumentException("OptionsSubController - RouteAction.SAVE must supply a ViewModel");
         }

         // Copies each credential field from the view's settings into a mutable config and saves
         // it. It then builds app settings from the saved config and hands them to the engine
         // before returning to the index.
         if (model instanceof CredentialsView) {
            CredentialsView view = (CredentialsView)model;
            MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
            config.setUserName(view.getSettings().getUsername());
            config.setDomain(view.getSettings().getDomain());
            config.setPassword(view.getSettings().getPassword());
            config.setEmailAddress(view.getSettings().getEmail());
            config.setServerHost(view.getSettings().getServerHost());
            config.setUseSsl(view.getSettings().isSecure());
            ServiceLocator.getSettingsStore().saveConfig(config);
            ServiceLocator.getEngine().setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         } else if (model instanceof SyncOptionsModel) {
            // No config is written in this branch; the stored config is re-read and pushed to the
            // engine as is.
            Config config = ServiceLocator.getSettingsStore().getConfig();
            ServiceLocator.getEngine().setAccount(this.navigator.buildAppSettings(config));
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         } else if (model instanceof SyncRequest3) {
            this.saveSecurityOptions((SyncRequest3)model);
         } else if (model instanceof EmailOptionsModel) {
            this.saveMailboxOptions((EmailOptionsModel)model);
         } else if (model instanceof SyncScheduleModel) {
            SyncScheduleModel schedule = (SyncScheduleModel)model;
            MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
            config.setSyncSchedule(schedule.schedule);
            new PlatformInfo();
            // On multi-SIM platforms the heartbeat is not written, matching openTimeoutOptions,
            // which does not fill heartbeatMinutes there.
            if (!PlatformInfo.isMultiSim()) {
               int heartbeatMinutes = schedule.getHeartbeatMinutes();
               // Minutes are stored as seconds; for example 15 becomes 900.
               config.setDirectPushHeartbeatInterval(heartbeatMinutes * 60);
            }

            ServiceLocator.getSettingsStore().saveConfig(config);
            ServiceLocator.getEngine().setAccount(this.navigator.buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         } else if (model instanceof DiagnosticsViewModel) {
            DiagnosticsViewModel diagnostics = (DiagnosticsViewModel)model;
            MutableConfig config;
            // Only a change is acted on. If the config flag is on and the model is off,
            // diagnostics are disabled; if the flag is off and the model is on, they are enabled.
            // Equal values save nothing, and all three cases return through closeRoute.
            if ((config = ServiceLocator.getSettingsStore().getMutableConfig()).isEnableDiagnostics() && !diagnostics.isDiagnosticsEnabled()) {
               this.viewFactory.disableDiagnostics();
               config.setDiagnosticsEnabled(false);
               ServiceLocator.getSettingsStore().saveConfig(config);
            } else if (!config.isEnableDiagnostics() && diagnostics.isDiagnosticsEnabled()) {
               this.viewFactory.enableDiagnostics();
               config.setDiagnosticsEnabled(true);
               ServiceLocator.getSettingsStore().saveConfig(config);
            }

            this.navigator.handleRoute(this.closeRoute);
         } else {
            // RegionalSettingsModel is the last accepted type; any other model is rejected with
            // its class name in the message.
            if (!(model instanceof RegionalSettingsModel)) {
               throw new IllegalArgumentException("OptionsSubController - RouteAction.SAVE had an unrecognized model: " + model.getClass().getName());
            }

            RegionalSettingsModel regional = (RegionalSettingsModel)model;
            // maps the selected list position to an index into the city names
            Hashtable map = (Hashtable)args.getObject("map", (Object)null);
            int selectedIndex = regional.getSelectedIndex();
            // Example: with map {3 → 17}, selecting row 3 yields cityIndex 17, and cityNames[17]
            // is stored as the time-zone id.
            int cityIndex = ((Integer)map.get(new Integer(selectedIndex))).intValue();
            MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
            String cityName = (new TimeZoneRepository()).cityNames[cityIndex];
            config.setTimeZoneId(cityName);
            ServiceLocator.getSettingsStore().saveConfig(config);
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
         }
      } else if (action != RouteAction.securityOptionsAction) {
         if (action == RouteAction.syncScheduleAction) {
            this.openTimeoutOptions();
         } else if (action == RouteAction.regionalOptionsAction) {
            this.openFilters();
         } else if (action != RouteAction.listOperationAction) {
            if (action == RouteAction.updateAction) {
               Presenter factory = this.viewFactory;
               Class viewClass = supportViewClass;
               if (viewClass == null) {
                  viewClass = supportViewClass = classForName("unnamed.UpdateView");
               }

               // UpdateView receives a new UpdateState and, unlike the other screens, is not set
               // as the navigator's model.
               factory.showView(viewClass, new UpdateState(Marja.midlet));
            } else {
               // Any action not matched above is rejected with the controller's class name.
               throw new IllegalStateException("RouteController: " + this.getClass().getName() + ", RouteAction not known: " + action);
            }
         }
      } else {
         this.resetAccount(args);
      }

   }

   private void openFilters() {
      RegionalSettingsModel model;
      (model = new RegionalSettingsModel()).saveLabel = Translations.getString(277);
      // Save label and command lead back to the index; nextScreen runs saveAction, whose regional
      // branch reads a "map" entry from args.
      model.saveCommand = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
      String nextLabel = Translations.getString(610);
      RouteRequest nextScreen = new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null);
      model.nextScreen = nextScreen;
      this.navigator.setModel(model);
      Presenter factory = this.viewFactory;
      Class viewClass = filtersViewClass;
      if (viewClass == null) {
         viewClass = filtersViewClass = classForName("unnamed.RegionalSettingsView");
      }
      
      factory.showView(viewClass, model);
   }

   private void openTimeoutOptions() {
      Config config = ServiceLocator.getSettingsStore().getConfig();
      SyncScheduleModel model = new SyncScheduleModel(config.getSyncSchedule());
      model.cancelTarget = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
      model.saveTarget = new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null);
      new PlatformInfo();
      if (!PlatformInfo.isMultiSim()) {
         // The stored heartbeat is in seconds and is shown in whole minutes by integer division:
         // 900 and 930 both give 15.
         model.heartbeatMinutes = config.getDirectPushHeartbeat() / 60;
      }

      this.navigator.setModel(model);
      Presenter factory = this.viewFactory;
      Class viewClass = timeoutViewClass;
      if (viewClass == null) {
         viewClass = timeoutViewClass = classForName("unnamed.SyncScheduleOptionsView");
      }
      
      factory.showView(viewClass, model);
   }

   private void resetAccount(SettingsMap args) {
      // The "reset required" key must be present; its absence is an error, even though getBoolean
      // supplies a default.
      if (!args.hasKey("reset required")) {
         throw new IllegalStateException("No reset required flag provided");
      } else {
         boolean resetRequired = args.getBoolean("reset required", false);
         SyncRequest3 model = SyncRequest3.create(resetRequired);
         model.parentScreen = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
         SyncRequestBase base = model;
         String title = Translations.getString(277);
         base.title = title;
         RouteRequest resultScreen = new RouteRequest(Destination.optionsDestination, RouteAction.saveAction, (SettingsMap)null);
         model.resultScreen = resultScreen;
         model.setDescription(Translations.getString(378));
         // The model is set on the navigator before the view is shown, so the saveAction result
         // screen reaches saveSecurityOptions.
         this.navigator.setModel(model);
         Presenter factory = this.viewFactory;
         Class viewClass = resetViewClass;
         if (viewClass == null) {
            viewClass = resetViewClass = classForName("unnamed.SecurityOptionsView");
         }
      
         factory.showView(viewClass, model);
         // A batched model also gets an alert after the view is shown. With items it uses one
         // formatted message; otherwise two formatted parts are joined with no separator. Both
         // take the translated string 2, and the dialog's only button just dismisses it.
         if (model.batched) {
            String appName = Translations.getString(2);
            String message = null;
            if (model.hasItems()) {
               message = Translations.getFormatted(57, appName);
            } else {
               String firstPart = Translations.getFormatted(58, appName);
               String secondPart = Translations.getFormatted(59, appName);
               message = firstPart + secondPart;
            }

            (new AlertDialogBuilder(Translations.getString(750))).setMessage(message).addPositiveButton(Translations.getString(5), new DialogCloseListener(this)).show();
         }

      }
   }

   private void saveMailboxOptions(EmailOptionsModel model) {
      // Copies the screen's choices first, then writes into the mutable config only those that
      // differ from it.
      int filterType = model.filterType;
      int alertSetting = model.alertSetting;
      boolean richText = model.richText;
      boolean twoLineLayout = model.twoLineLayout;
      boolean saveInSent = model.saveInSent;
      String signature = model.signature;
      MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
      // Type 0 selects the account list; when none is found, resetRequired can still become true
      // through the rich-text check, and the setFilterType call below then throws NullPointerException.
      PimList account = config.findByType(0);
      boolean resetRequired = false;
      if (account != null) {
         // A changed filter type on the type-0 account list, or a changed rich-text choice, sets
         // resetRequired.
         resetRequired = account.getFilterType() != filterType;
      }

      if (config.isHtmlEmail() != richText) {
         resetRequired = true;
      }

      if (config.isTwoLineLayout() != twoLineLayout) {
         config.setTwoLineLayout(twoLineLayout);
         // Changing the row layout also releases the host's main view.
         this.navigator.getHost().releaseMainView();
      }

      if (config.isSaveInSent() != saveInSent) {
         config.setSaveInSent(saveInSent);
      }

      // The signature is compared by reference, so equal text in a different String object is
      // written again with the same value.
      if (config.getSignature() != signature) {
         config.setSignature(signature);
      }

      if (config.getAlertType() != alertSetting) {
         config.setAlertType(alertSetting);
      }

      if (resetRequired) {
         account.setFilterType(filterType);
         // Rich text maps to body type 1 and plain text to 0.
         account.setBodyType(richText ? 1 : 0);
         config.setHtmlEmailEnabled(richText);

         try {
            // The account's folders plus the mailbox tree's type-2 folder go to
            // notifyFoldersOpened. Any failure is logged, and the save still continues.
            Vector messages = account.getFolders();
            messages.addElement(ServiceLocator.getAdvancedEngine().getMailboxTree().getFolderByType(2));
            MailManager.getInstance().notifyFoldersOpened(messages);
         } catch (Exception e) {
            Log.errorWithCause("Failed to remove existing messages when resetting email", e);
         }

         // The config is saved before app settings are built, because buildAppSettings is given
         // the config read back from the store.
         ServiceLocator.getSettingsStore().saveConfig(config);
         ServiceLocator.getEngine().setAccount(this.navigator.buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
         this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
      } else {
         // Without a reset the config is saved, but the engine's account is not updated.
         ServiceLocator.getSettingsStore().saveConfig(config);
         this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
      }

   }

   private void saveSecurityOptions(SyncRequest3 model) {
      int windowSize = model.windowSize;
      String collectionId = model.collectionId;
      String folderName = model.folderName;
      SecurityManager security = SecurityManager.getInstance();

      try {
         // With no items, folderName is set as the password. With items, it is passed with
         // collectionId to updatePassword, and only when non-empty.
         if (!model.hasItems()) {
            security.setPassword(folderName);
         } else if (folderName.length() > 0) {
            security.updatePassword(collectionId, folderName);
         }

         boolean limited = model.limited;
         model.policy.getMaxFailedAttempts();
         // An ErrorCodesException from any call in this block is logged and skips the remaining
         // calls; the settings reload and navigation below still run.
         security.setAutoLock(limited, windowSize);
      } catch (ErrorCodesException e) {
         Log.errorWithCause("Failed to update security manager", e);
      }

      Config config = ServiceLocator.getSettingsStore().getConfig();
      ServiceLocator.getEngine().reloadSettings();
      // With sync enabled the flow goes to the default destination's index; otherwise it goes back
      // to the options index.
      if (config.isSyncEnabled()) {
         this.navigator.handleRoute(new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, (SettingsMap)null));
      } else {
         this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null));
      }

   }

   /**
    * Routes are rebuilt on both start and resume; onPause clears every route except supportRoute,
    * so the index screen shows null routes until the next start or resume.
    */
   protected final void onResume() {
      this.createRoutes();
   }

   protected final void onStart() {
      this.createRoutes();
   }

   private void createRoutes() {
      // Each route carries null args. All target this controller's options destination except
      // savedRoute, rejectRoute and cancelRoute.
      this.closeRoute = new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, (SettingsMap)null);
      this.accountRoute = new RouteRequest(Destination.optionsDestination, RouteAction.credentialsAction, (SettingsMap)null);
      this.resetRoute = new RouteRequest(Destination.optionsDestination, RouteAction.securityOptionsAction, (SettingsMap)null);
      this.settingsRoute = new RouteRequest(Destination.optionsDestination, RouteAction.syncOptionsAction, (SettingsMap)null);
      this.signatureRoute = new RouteRequest(Destination.optionsDestination, RouteAction.aboutAction, (SettingsMap)null);
      this.mailboxRoute = new RouteRequest(Destination.optionsDestination, RouteAction.emailOptionsAction, (SettingsMap)null);
      this.savedRoute = new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, (SettingsMap)null);
      this.rejectRoute = new RouteRequest(Destination.securityDestination, RouteAction.wipeAppAction, (SettingsMap)null);
      this.cancelRoute = new RouteRequest(Destination.emailDestination, RouteAction.indexAction, (SettingsMap)null);
      this.timeoutRoute = new RouteRequest(Destination.optionsDestination, RouteAction.syncScheduleAction, (SettingsMap)null);
      this.serverRoute = new RouteRequest(Destination.optionsDestination, RouteAction.diagnosticsAction, (SettingsMap)null);
      this.filtersRoute = new RouteRequest(Destination.optionsDestination, RouteAction.regionalOptionsAction, (SettingsMap)null);
      this.supportRoute = new RouteRequest(Destination.optionsDestination, RouteAction.updateAction, (SettingsMap)null);
   }

   protected final void onPause() {
      this.closeRoute = null;
      this.accountRoute = null;
      this.resetRoute = null;
      this.settingsRoute = null;
      this.signatureRoute = null;
      this.mailboxRoute = null;
      this.savedRoute = null;
      this.rejectRoute = null;
      this.cancelRoute = null;
      this.timeoutRoute = null;
      this.serverRoute = null;
      this.filtersRoute = null;
   }

   // Resolves a view class by name, failing as a missing class definition.
   private static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // Converting to an Error frees handleAction and its helpers from checked exceptions while
         // carrying over the original message.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}

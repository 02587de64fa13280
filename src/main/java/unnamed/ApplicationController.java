package unnamed;

import com.melreno.marja.client.models.Config;
import com.melreno.marja.services.data.SyncSchedule;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Singleton that owns the app state (paused, routing, locked), the route history stack and one
 * cached controller per destination.
 */
public final class ApplicationController {
	private static final int APPSTATE_PAUSED = 1;
	private static final int APPSTATE_ROUTE = 2;
	private static final int APPSTATE_LOCK = 3;
	/**
	 * Sentinel for lockTime meaning the app is already treated as unlocked/locked-out; never
	 * passed to isLockDue.
	 */
	private static final long unlockedFlag = -321321L;
	/**
	 * Sentinel for lockTime meaning access must be decided by isAutoLockEnabled() on the next
	 * isLockDue() call; it is also the initial lockTime.
	 */
	private static final long checkedAccess = -123123L;

	private int state;
	private Stack routeHistory = new Stack();
	private boolean initialized = false;
	private Presenter host;
	private SettingsStore settings = null;
	private SyncConnection syncThread = null;
	private Hashtable controllers = new Hashtable();
	private Object stateLock = new Object();
	private boolean destroyed = false;

	private RouteRequest currentRoute;
	private Object currentModel;
	private RouteRequest pendingRoute;
	private ShutdownModel pendingModel = null;
	private long lockTime = checkedAccess;
	private static ApplicationController instance = new ApplicationController();

	private ApplicationController() {
		// Load the various services
		settings = ServiceLocator.getSettingsStore();
		syncThread = ServiceLocator.getEngine();

		state = 0;
	}

	public static ApplicationController getInstance() {
		return instance;
	}

	public final Object getModel() {
		return this.currentModel;
	}

	public final void setModel(Object model) {
		this.currentModel = model;
	}

	/**
	 * App has started, bind the view
	 */
	public final void init(Presenter presenter) {
		// A second init call is ignored, so the presenter bound first stays the host.
		if (initialized)
			return;

		this.host = presenter;
		presenter.start(this);

		String ver = presenter.getVersion();
		Analytics.versionName = ver;

		try {
			Analytics.setAnonymous(false);
			Analytics.enableNetwork();
		} catch (AnalyticsException e) {
			// ignore
		}

		initialized = true;
	}

	/**
	 * Start the app running
	 */
	public final void start() {
		try {
			// During a wipe, the wipe route is handled and none of the normal
			// startup runs.
			if (syncThread.isWiping()) {
				// Force wipe machine
				this.pendingRoute = new RouteRequest(
						Destination.securityDestination,
						RouteAction.wipeAppAction, null);
				handleRoute(pendingRoute);
				return;
			} else {
				Config cfg = ServiceLocator.getSettingsStore().getConfig();
				// Only creates an access checker if none was installed, so a preset
				// ServerConnector.current is kept.
				if (ServerConnector.current == null) {
					ServerConnector.current = new FileConnectionAccessChecker();
				}
				String privateDirectory = System
						.getProperty("fileconn.dir.private");
				ServerConnector.current.connect(cfg.getMidletHome(),
						privateDirectory, cfg.isShowWelcome());

				// initialise the platform handler
				ServiceLocator.getPlatformHandler();
				// Initialise the active/idle controller
				ActiveIdleController.initialize();
			}

			// starts sync etc
			if (settings.isConfigured()) {
				Config c = settings.getConfig();
				CookieHttpConnector.getInstance().setEnabled(
						c.isIgnoreSslTrust());

				scheduleSync();
			}

			// Unsupported hosts keep translations out of memory and are shut down through
			// refreshHost without routing.
			if (!host.isSupported()) {
				Translations.setInMemory(false);
				refreshHost();
				return;
			}

			Translations.setInMemory(true);

			CacheRegistry.enableCaches();

			// Kick off the first route
			reloadRoute();

			// The first route is shown before locking, so lock() can push it onto the history and
			// restore it after unlock.
			if (isLockDue())
				lock();
		} catch (FlagException fe) {
			// Fix the midlet home if required
			if (StringUtil.hasFlag(fe.getFlags(), 2)) {
				MutableConfig mcfg = ServiceLocator.getSettingsStore().getMutableConfig();
				mcfg.setMidletHome(getPrivateDirectory());
				ServiceLocator.getSettingsStore().saveConfig(mcfg);

				// Forcibly resync
				syncThread
						.setAccount(buildAppSettings(settings.getConfig()));
			}

			// Go to the invalid location screen
			SettingsMap args = new SettingsMap();
			args.putObject("exception", fe);
			// Any FlagException ends startup on the invalid location screen, with the exception
			// passed as the "exception" argument.
			pendingRoute = new RouteRequest(Destination.securityDestination,
					RouteAction.invalidLocationAction, args);
			handleRoute(pendingRoute);
			return;
		}
	}

	public static String getPrivateDirectory() {
		return System.getProperty("fileconn.dir.private");
	}

	/**
	 * Gets the default route for the current configuration
	 *
	 * @return default route
	 */
	private RouteRequest defaultRoute() {
		SettingsMap args = new SettingsMap();

		// Order: setup when unconfigured, then a known update, then the primary collection, else
		// the default screen.
		if (settings.isConfigured()) {
			// Check for updates
			Config cfg = settings.getConfig();
			UpdateInfo vi = new UpdateInfo();
			if (UpdateInfo.parse(cfg.getExtraData(), vi)) {
				if (vi.updateAvailable)
					return new RouteRequest(Destination.optionsDestination,
							RouteAction.updateAction, args);
			}

			// should default to the primary collection?
			if (cfg.isPrimaryCollectionEnabled()) {
				return new RouteRequest(Destination.emailDestination,
						RouteAction.indexAction, args);
			}
		} else {
			return new RouteRequest(Destination.setupDestination,
					RouteAction.indexAction, args);
		}

		return new RouteRequest(Destination.defaultDestination,
				RouteAction.indexAction, args);
	}

	/**
	 * Schedules a sync
	 *
	 */
	public final void scheduleSync() {
		// start sync engine using the config settings
		syncThread.setAccount(buildAppSettings(settings.getConfig()));
		// The settings request is sent before the thread is started, so it is queued for the first
		// run.
		if (!syncThread.isActive())
			syncThread.start();

		SyncStateManager.getInstance();
		host.onResume();

		// check for updates in four weeks
		scheduleVersionCheck(2419200000L);
	}

	/**
	 * Schedules a version check
	 *
	 * @param interval
	 *            The interval, in milliseconds
	 */
	private void scheduleVersionCheck(long interval) {
		Config cfg = settings.getConfig();
		// Don't check if an update is already known to be available
		UpdateInfo vi = new UpdateInfo();
		if (UpdateInfo.parse(cfg.getExtraData(), vi)) {
			// An update already recorded as available stops further checks from being scheduled.
			if (vi.updateAvailable)
				return;
		}

		// Calculate the next run
		long nextRun = cfg.getExtraLong();
		// Next run is the stored extra long plus the interval, e.g. a stored 1000 plus 3600000
		// gives 3601000.
		nextRun += interval;

		// Schedule it
		AppTimer.getScheduler().schedule(new VersionCheckTimerTask(this),
				new Date(nextRun), 1000 * 60); // poll minute
	}

	/**
	 * Builds an app-specific sync object
	 *
	 * @param cfg
	 *            The configuration
	 */
	public final SyncAccount2 buildAppSettings(Config cfg) {
		SyncAccount2 account = new SyncAccount2(cfg.getUsername(),
				cfg.getDomain(), cfg.getServer(), cfg.getPassword(),
				cfg.getServerPort(), cfg.getDeviceType(), cfg.getDeviceId(),
				host.getVersion(), cfg.isUseSsl());

		// Folder order is types 0, 2, 1; getCollectionByType must not return null for any of them.
		Vector v = new Vector();
		v.addElement(cfg.getCollectionByType((byte) 0)
				.copy());
		v.addElement(cfg.getCollectionByType((byte) 2)
				.copy());
		v.addElement(cfg.getCollectionByType((byte) 1)
				.copy());
		account.folders = v;

		account.folderId = cfg.getEmail();
		account.syncKey = cfg.getDefaultFolder();
		account.timeout = cfg.getDirectPushHeartbeat();
		account.disabled = cfg.isEnableAddressLookup();
		account.schedule = (SyncSchedule) cfg.getSyncSchedule().copy();
		account.retries = cfg.getServerEstimateWarningLevel();
		account.uploadBufferSize = cfg.getPlainTextTruncation();
		account.downloadBufferSize = cfg.getHtmlTextTruncation();
		account.syncName = cfg.getTimeZoneId();

		return account;
	}

	public final void handleRoute(RouteRequest route) {
		handleRouteWithOptions(route, false, true, "");
	}

	/**
	 * Handles a route request
	 *
	 * @param route
	 */
	public final void handleRouteWithOptions(RouteRequest route,
			boolean setRootRoute, boolean showMessage, String customMessage) {
		// A pending route overrides the route passed in once, and is then cleared.
		if (this.pendingRoute != null) {
			route = pendingRoute;
			pendingRoute = null;
		}

		if (route == null)
			throw new IllegalArgumentException("Attempt to handle null route");

		if (setRootRoute) {
			// Outside the paused state the route is re-posted through callSerially and rerun later
			// without the root flag.
			if (state != APPSTATE_PAUSED) {
				// request the route
				try {
					host.callSerially(new RouteRunnable(this, route));
				} catch (SerialCallException e) {
					// route ignored
				}
				return;
			} else {
				// Clean up the old route if we're destroying it
				this.popState();
				if (this.currentModel instanceof Destroyable)
					((Destroyable) this.currentModel).destroy();

				this.currentRoute = route;
				this.currentModel = null;

				this.pushState();

				// show the message
				if (showMessage) {
					String message = null;
					// A null custom message selects the default text; the empty string passed by
					// handleRoute is shown as given.
					if (customMessage == null)
						message = Translations.getFormatted(
								91,
								new String(Translations
										.getString(2)));
					else
						message = customMessage;
					showMessage(message, false);
				}
				return;
			}
		}

		// Grab the previous model: if we don't use it, it's useless to anyone
		Object oldModel = this.currentModel;

		try {
			RouteController2 controller = getController(route.screen);
			// kw screens leave state and currentRoute alone and keep the previous
			// model alive beneath them.
			if (!(controller instanceof kw)) {
				state = APPSTATE_ROUTE;
				this.currentRoute = route;
			} else {
				oldModel = null; // don't want to destroy the old model when
				// it's still active
			}

			controller.handleAction(route.action, route.args);
		} catch (Exception e) {
			// Couldn't handle the route: reset and show an error message
			Log.errorWithCause("Exception handling route", e);
			try {
				this.currentRoute = null;
				host.showError(e);
			} catch (Throwable t) {
			}
		} finally {
			// Clean up the old route
			if (oldModel != null && oldModel != this.currentModel
					&& oldModel instanceof Destroyable) {
				try {
					((Destroyable) oldModel).destroy();
				} catch (Exception e) {
					if (Log.isTraceEnabled())
						Log.errorWithCause("Error destroying model", e);
				}
			}

			// Having a shutdown model means that we're doing the shutdown.
			// Queue up the routing action for the next resume
			if (this.currentModel instanceof ShutdownModel) {
				this.pendingModel = (ShutdownModel) this.currentModel;
				this.currentRoute = new RouteRequest(
						Destination.securityDestination,
						RouteAction.shutdownAppAction, new SettingsMap());
			}
		}
	}

	public final void setPendingRoute(RouteRequest route) {
		this.pendingRoute = route;
	}

	/**
	 * Controllers are created once per destination by reflection, wired to this navigator and the
	 * host, and cached.
	 */
	private RouteController2 getController(Destination screen) {
		// Go find/make the right controller
		RouteController2 controller = (RouteController2) controllers
				.get(screen);
		if (controller == null) {
			try {
				controller = (RouteController2) screen.getController()
						.newInstance();
			} catch (Exception e) {
				Log
						.errorWithCause(
								"Failed to instantiate controller class: "
										+ screen.getController().getName(), e);
				// Instantiation failures surface as IllegalArgumentException, which
				// handleRouteWithOptions reports through showError.
				throw new IllegalArgumentException("unknown route controller: "
						+ screen);
			}
			controller.setNavigator(this);
			controller.setViewFactory(host);
			controller.onStart();

			controllers.put(screen, controller);
		}

		return controller;
	}

	public final Presenter getHost() {
		return this.host;
	}

	public static void destroy() {
	}

	public final void shutdown() {
		// Synchronised so concurrent shutdown calls destroy the host at most once.
		synchronized (stateLock) {
			if (destroyed)
				return;

			Log.trace("exiting");

			Log.trace("managed threads destroyed");

			host.destroyApp();
			destroyed = true;
		}
	}

	/**
	 * Displays a message through the host
	 *
	 * @param message
	 */
	public static void showHostMessage(String message) {
		instance.host.requestPlatform(message);

		instance.refreshHost();
	}

	public final void refreshHost() {
		// Host shutdown is skipped while paused.
		if (state == APPSTATE_PAUSED)
			return;

		host.shutdown();
	}

	/**
	 * Put the app in the paused state
	 */
	public final void pause() {
		// Cancel if we're already in the paused state
		if (state == APPSTATE_PAUSED)
			return;

		// Pausing from the lock state only changes the state; the view and history were already
		// handled by lock().
		if (state == APPSTATE_LOCK) {
			state = APPSTATE_PAUSED;
		} else {
			state = APPSTATE_PAUSED;
			host.pauseView();

			if (currentModel != null && currentModel instanceof ScreenBase) {
				((ScreenBase) currentModel).onHide();
			}

			this.pushState();
		}

		// Paused controllers are sent onPause; failures are swallowed so one controller cannot
		// stop the loop.
		for (Enumeration e = this.controllers.elements(); e.hasMoreElements();) {
			RouteController2 controller = (RouteController2) e.nextElement();
			try {
				controller.onPause();
			} catch (Throwable t) {
				// don't trust controllers
			}
		}

		// Garbage collection
		System.gc();
	}

	/**
	 * A null currentRoute is not recorded, so popState may later restore an older entry or
	 * nothing.
	 */
	private void pushState() {
		if (currentRoute != null)
			routeHistory.push(new Object[] { currentRoute, currentModel });
	}

	private void popState() {
		if (this.routeHistory.isEmpty())
			return;

		Object[] pop = (Object[]) this.routeHistory.pop();

		this.currentRoute = (RouteRequest) pop[0];
		this.currentModel = pop[1];
	}

	public final void showMessage(String message, boolean force) {
		// Messages are shown only while paused unless forced.
		if (force || state == APPSTATE_PAUSED) {
			host.onConfigChanged(message);
		}
	}

	/**
	 * Resume the app, either executing the pending route request or populating
	 * the dashboard
	 */
	public final void resume() {
		if (state == APPSTATE_PAUSED) {
			// Controllers are sent onResume on leaving the paused state; exceptions are ignored.
			for (Enumeration e = this.controllers.elements(); e
					.hasMoreElements();) {
				RouteController2 controller = (RouteController2) e
						.nextElement();
				try {
					controller.onResume();
				} catch (Throwable t) {
					// don't trust controllers
				}
			}

			// a shutdown model is in place
			if (this.pendingModel != null) {
				this.popState();
				this.currentModel = this.pendingModel;
				if (currentRoute != null)
					handleRoute(currentRoute);
				else
					handleRoute(defaultRoute());

				host.resumeView();
				return;
			}

			// Reload the route
			reloadRoute();

			if (isLockDue()) {
				lock();
				return;
			}
		} else if (state == APPSTATE_ROUTE) {
			reloadRoute();

			if (isLockDue()) {
				lock();
				return;
			}
		}
	}

	/**
	 * Determines if auto-lock is enabled, so the app can be locked
	 *
	 * @return True if auto-lock is enabled
	 */
	public final boolean isAutoLockEnabled() {
		// make sure the security controller is loaded
		getController(Destination.securityDestination);
		return kw.isAutoLockEnabled();
	}

	/**
	 * Sentinel values are handled first; any other lockTime is passed to isLockDue.
	 */
	public final boolean isLockDue() {
		if (lockTime == unlockedFlag)
			return true;

		if (lockTime == checkedAccess) {
			// The access result is cached: success becomes unlockedFlag, failure resets lockTime
			// to 0.
			boolean access = isAutoLockEnabled();
			if (access)
				lockTime = unlockedFlag;
			else
				lockTime = 0;

			return access;
		}

		// make sure the security controller is loaded
		getController(Destination.securityDestination);
		return kw.isLockDue(lockTime);
	}

	public final void setLockTime(long time) {
		// Once lockTime holds a sentinel, explicit times are ignored.
		if (lockTime == unlockedFlag || lockTime == checkedAccess)
			return;

		this.lockTime = time;
		if (isLockDue()) {
			lock();
			return;
		}
	}

	public final void lock() {
		try {
			// Only a routing state can be locked, so repeated calls are harmless; the finally
			// block still sends the lock action.
			if (state != APPSTATE_ROUTE)
				return;

			state = APPSTATE_LOCK;
			lockTime = unlockedFlag;

			try {
				host.pauseView();
			} catch (Throwable t) {
				// Failures are wrapped so the catch below falls back to the default route.
				throw new Exception("at ApplicationController.lock(Line 594) (caught: " + t.getClass().getName() + t.getMessage() +")");
			}

			if (currentModel != null && currentModel instanceof ScreenBase) {
				try {
					((ScreenBase) currentModel).onHide();
				} catch (Throwable t) {
					String modelName = "null";
					if (currentModel != null)
						modelName = currentModel.getClass().getName();

					throw new Exception("at ApplicationController.lock(Line 600) (caught: " + t.getClass().getName() + t.getMessage() +") (current model was: " + modelName +")");
				}
			}

			this.pushState();
		} catch (Throwable ex) {
			Log.errorWithCause("Error locking application", ex);

			// fall back to the default route
			this.currentModel = null;
			this.currentRoute = defaultRoute();
		} finally {
			// Force a lock
			kw app = (kw) getController(Destination.securityDestination);

			app.handleAction(RouteAction.lockAppAction, null);
		}
	}

	public final void checkTrial() {
		if (state != APPSTATE_LOCK)
			return;

		// Clears lockTime so isLockDue no longer returns the unlockedFlag shortcut.
		lockTime = 0;

		SecurityManager sm = SecurityManager.getInstance();

		if (sm.isAutoLockExpired()) {
			// password expired completely
			new AlertDialogBuilder(Translations.getString(746)).addPositiveButton(Translations.getString(5),
					new ResetRouteListener(this)).setMessage(
					Translations.getString(509)).show();
		} else if (sm.isPasswordExpiringSoon(1000L * 60 * 60 * 24 * 7)
				&& sm.isDailyCheckDue()) {
			sm.recordDailyCheck();

			// Whole days, rounded down: 2.9 days remaining gives 2, and under one day gives the
			// 510 message.
			int daysRemaining = (int) (sm.getPasswordTimeRemaining() / (1000L * 60 * 60 * 24));
			String message;
			if (daysRemaining == 0) {
				message = Translations.getString(510);
			} else {
				message = Translations.getFormatted(87, String
						.valueOf(daysRemaining));
			}

			new AlertDialogBuilder(Translations.getString(747)).addPositiveButton(Translations.getString(7),
					new ChangePasswordListener(this)).addNegativeButton(
					Translations.getString(3),
					new DismissPasswordListener(this)).setMessage(message)
					.show();
		} else {
			reloadRoute();
		}
	}

	/**
	 * Restores the last pushed route and model, shows the model again, then reroutes to it or the
	 * default route.
	 */
	private void reloadRoute() {
		// also we will need to reshow the route
		this.popState();

		if (currentModel != null && currentModel instanceof ScreenBase) {
			((ScreenBase) currentModel).onShow();
		}

		// Go re-render the app
		if (currentRoute != null) {
			handleRoute(currentRoute);
		} else {
			handleRoute(defaultRoute());
		}

		host.resumeView();
	}

	/**
	 * Starts the version check thread
	 *
	 * @param owner
	 *            The instance to check
	 */
	public static void startVersionCheck(ApplicationController owner) {
		// check for updates in the background
		Thread t = new Thread(new VersionCheckTask(owner));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	static SettingsStore getSettings(ApplicationController c) {
		return c.settings;
	}

	static void scheduleVersionCheckFor(ApplicationController owner,
			long interval) {
		owner.scheduleVersionCheck(interval);
	}

	static void reloadRouteFor(ApplicationController owner) {
		owner.reloadRoute();
	}

}

/*
 * Drives the configured app through its navigation with JUnit. A one-time setup starts the
 * emulator and a StandIn server, then saves a finished account config that points at that server's
 * local port. It then starts the sync engine, waits for it to reach its error state and runs a
 * folder sync by hand. Each test then routes to a destination, either through the application
 * controller or through a command or item on the current screen, and checks the class of the
 * screen the Clock shows. Tests share the singleton controller, settings store and engine, so each
 * one sees the config and screens that earlier tests left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.melreno.marja.client.Marja;
import com.nokia.mid.ui.IdleItem;

/**
 * A configured app whose inbox came from the stand-in server. Runs in its own JVM (the navigator
 * is a process-wide singleton), the start test first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest
{
    @BeforeClass
    public static void configure() throws Exception
    {
        Emulator.start();
        StandIn standIn = new StandIn();
        new Marja();
        MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
        config.setEmailAddress("alice@example.com");
        config.setUserName("alice@example.com");
        config.setPassword("secret");
        // The host carries the StandIn server's port, so the engine talks to that local server.
        config.setServerHost("127.0.0.1:" + standIn.server.getPort());
        config.setUseSsl(false);
        config.setAccountType("Microsoft Exchange");
        // With setup marked complete, the start test can expect the inbox rather than a setup
        // screen.
        config.setSetupComplete(true);
        ServiceLocator.getSettingsStore().saveConfig(config);
        // The inbox comes from a folder sync, the step after the licence check, which refuses here.
        AirSyncService2 engine = (AirSyncService2) ServiceLocator.getEngine();
        // The account settings are built from the saved config, so this must come after
        // saveConfig.
        engine.setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
        engine.start();
        AirSyncService service = engine.syncEngine;
        // Polls at most 100 times at 50 ms, about 5 seconds, for the error state. On timeout the
        // loop just ends and the folder sync runs anyway.
        for (int i = 0; i < 100 && service.currentState != service.getErrorState(); i++)
            Thread.sleep(50);
        service.getEmailSync().performFolderSync();
    }

    /** Routes on the display's event thread, as the app's own commands do, and waits for the route. */
    private static void route(Destination destination, RouteAction action, SettingsMap args) throws Exception
    {
        final RouteRequest request = new RouteRequest(destination, action, args);
        // The lambda captures the final request and runs it on the display's event thread.
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(request));
    }

    private static Class current()
    {
        // Reads the class of the screen the Clock for the app's midlet shows. Every assertion on
        // navigation compares against this.
        return Clock.getInstance(Marja.midlet).getCurrentScreen().getClass();
    }

    @Test
    public void configuredStartTakesTheInboxRoute()
    {
        // Here start runs on the test thread, while the invalid location test runs it through
        // Emulator.onDisplay.
        ApplicationController.getInstance().start();
        assertEquals(EmailInboxView.class, current());
    }

    /** The compose command of a directory contact leaves the shown contact as it was. */
    @Test
    public void contactComposeCommandKeepsTheContact() throws Exception
    {
        SearchResultsModel results = new SearchResultsModel();
        results.query = "carol";
        results.contact = new AccountSettings();
        results.contact.email = "carol@example.com";
        results.contact.host = "Carol";
        // The controller holds this model before the route, and the asserts below read these same
        // objects, so any change the compose command made to the contact would show in them.
        ApplicationController.getInstance().setModel(results);
        route(Destination.galDestination, RouteAction.viewContactAction, null);
        Clock clock = Clock.getInstance(Marja.midlet);
        Object[] commands = ((ContactViewer) clock.getCurrentScreen()).getCommands();
        // The command array can end in null slots, so the loop stops at the first null. Every
        // command whose label matches translation 350 is fired.
        for (int i = 0; i < commands.length && commands[i] != null; i++)
            if (((Command4) commands[i]).getLabel().equals(Translations.getString(350)))
            {
                final Command4 compose = (Command4) commands[i];
                Emulator.onDisplay(() -> clock.commandAction(compose, null));
            }
        assertEquals(DraftComposeScreen.class, current());
        assertEquals("carol@example.com", results.contact.email);
        assertEquals("Carol", results.contact.host);
    }

    @Test
    public void eachDestinationBuildsItsControllerAndShowsItsView() throws Exception
    {
        // The policy exception route is the only one given arguments: an ErrorCodesException under
        // the key "policy exception".
        SettingsMap policy = new SettingsMap().putObject("policy exception", new ErrorCodesException("policy", 9));
        // Each row holds a destination, an action, arguments or null, and the expected screen
        // class. Rows run in order, so each route starts from the screen the previous one left.
        Object[][] routes = {
            {Destination.defaultDestination, RouteAction.indexAction, null, StatusView.class},
            {Destination.setupDestination, RouteAction.indexAction, null, AccountSecurityView.class},
            {Destination.optionsDestination, RouteAction.indexAction, null, OptionsView.class},
            {Destination.emailDestination, RouteAction.indexAction, null, EmailInboxView.class},
            {Destination.policyExceptionDestination, RouteAction.indexAction, policy, ConfirmChangeOfSecurityOptionsView.class},
            {Destination.securityDestination, RouteAction.lockAppAction, null, LockScreenView.class},
            {Destination.galDestination, RouteAction.indexAction, null, SearchFormScreen.class},
            {Destination.outboxDestination, RouteAction.indexAction, null, InboxView.class},
            {Destination.manageSubscriptionsDestination, RouteAction.indexAction, null, FolderBrowserView.class},
            {Destination.draftsDestination, RouteAction.indexAction, null, DraftsFolderView.class},
            {Destination.optionsDestination, RouteAction.credentialsAction, null, CredentialsView2.class},
            {Destination.optionsDestination, RouteAction.diagnosticsAction, null, DiagnosticsView.class},
            {Destination.optionsDestination, RouteAction.updateAction, null, UpdateView.class},
            {Destination.emailDestination, RouteAction.createMeetingAction, null, CreateMeetingView.class},
        };
        for (int i = 0; i < routes.length; i++)
        {
            route((Destination) routes[i][0], (RouteAction) routes[i][1], (SettingsMap) routes[i][2]);
            // The destination's text is the failure message, naming the row that went wrong.
            assertEquals(routes[i][0].toString(), routes[i][3], current());
        }
    }

    /** The first finished sync clears the first-sync flag in the settings store and refreshes the inbox. */
    @Test
    public void firstSyncSavesTheConfigAndRefreshesTheInbox() throws Exception
    {
        route(Destination.defaultDestination, RouteAction.indexAction, null);
        AirSyncService2 engine = (AirSyncService2) ServiceLocator.getEngine();
        engine.syncEngine.settings.flush();
        engine.onSyncIdle();
        // The inbox appears after onSyncIdle returns, so this polls up to 50 times at 50 ms, about
        // 2.5 seconds, before asserting.
        for (int i = 0; i < 50 && current() != EmailInboxView.class; i++)
            Thread.sleep(50);
        assertEquals(EmailInboxView.class, current());
        assertEquals(false, ServiceLocator.getSettingsStore().getConfig().isSyncEnabled());
    }

    /** A blank heartbeat, hidden once no check list asks for push, does not stop the schedule's save. */
    @Test
    public void heartbeatLeftBlankWithoutPushStillSavesTheSchedule() throws Exception
    {
        route(Destination.optionsDestination, RouteAction.syncScheduleAction, null);
        final SyncScheduleOptionsView view = (SyncScheduleOptionsView) Clock.getInstance(Marja.midlet).getCurrentScreen();
        // The form items are taken by position: 3 and 4 are the peak and off-peak choice groups, 6
        // the heartbeat editor and 7 the save button. A change in the form's layout breaks these
        // casts.
        final ChoiceGroup2 peak = (ChoiceGroup2) ((AddressHeaderView) view.getItem(3)).getHeaderItem();
        final ChoiceGroup2 offPeak = (ChoiceGroup2) ((AddressHeaderView) view.getItem(4)).getHeaderItem();
        final TextEditor heartbeat = (TextEditor) ((AddressHeaderView) view.getItem(6)).getHeaderItem();
        final ImageCommandItem save = (ImageCommandItem) ((AddressHeaderView) view.getItem(7)).getHeaderItem();
        // All edits run in one block on the display thread, so each onItemChanged sees its
        // selection before the save is clicked.
        Emulator.onDisplay(() -> {
            heartbeat.setString("");
            // Index 3 is picked in both groups. The asserts then expect a peak sync of 15 and a
            // heartbeat of 900 even though the heartbeat field was left blank.
            peak.setSelectedIndex(3, true);
            view.onItemChanged(peak);
            offPeak.setSelectedIndex(3, true);
            view.onItemChanged(offPeak);
            view.onButtonClicked(save);
        });
        // A successful save returns to the options view.
        assertEquals(OptionsView.class, current());
        assertEquals(15, ServiceLocator.getSettingsStore().getConfig().getSyncSchedule().getPeakSync());
        assertEquals(900, ServiceLocator.getSettingsStore().getConfig().getDirectPushHeartbeat());
    }

    /** The start made the idle screen's item current; its inbox command opens the inbox. */
    @Test
    public void idleItemOpensTheInbox() throws Exception
    {
        route(Destination.defaultDestination, RouteAction.indexAction, null);
        // An idle item must be showing. choose, given the translated label 317, must report that
        // it found the command.
        assertNotNull(IdleItem.show());
        assertTrue(IdleItem.choose(Translations.getString(317)));
        for (int i = 0; i < 50 && current() != EmailInboxView.class; i++)
            Thread.sleep(50);
        assertEquals(EmailInboxView.class, current());
    }

    /** A start in a moved folder shows the invalid location screen, and the next route leaves it. */
    @Test
    public void invalidLocationScreenGivesWayToTheNextRoute() throws Exception
    {
        MutableConfig config = ServiceLocator.getSettingsStore().getMutableConfig();
        // Pointing the midlet home at another folder makes start show the error view.
        config.setMidletHome("file:///moved/");
        ServiceLocator.getSettingsStore().saveConfig(config);
        // Start runs on the display thread here.
        Emulator.onDisplay(() -> ApplicationController.getInstance().start());
        assertEquals(ErrorView.class, current());
        // An ordinary route must replace the error view.
        route(Destination.optionsDestination, RouteAction.indexAction, null);
        assertEquals(OptionsView.class, current());
    }

    @Test
    public void lockedAppOpensOnlyWithItsPassword() throws Exception
    {
        SecurityManager.getInstance().setPassword("abcd1234");
        // Auto-lock is switched on with a value of 1.
        SecurityManager.getInstance().setAutoLock(true, 1);
        // Records the screen shown before locking, so the test can check that unlocking returns to
        // it.
        Class shown = current();
        ApplicationController.getInstance().lock();
        LockScreenView lock = (LockScreenView) Clock.getInstance(Marja.midlet).getCurrentScreen();
        ((TextEditor) lock.getItem(1)).setString("wrong123");
        // A null argument submits the typed password.
        lock.onButtonClicked(null);
        // A wrong password leaves the lock screen in place.
        assertEquals(LockScreenView.class, current());
        ((TextEditor) lock.getItem(1)).setString("abcd1234");
        lock.onButtonClicked(null);
        // The right password restores the screen recorded before the lock.
        assertEquals(shown, current());
    }

    @Test
    public void softKeyCommandReachesItsView() throws Exception
    {
        route(Destination.defaultDestination, RouteAction.indexAction, null);
        Clock clock = Clock.getInstance(Marja.midlet);
        Object[] commands = ((StatusView) clock.getCurrentScreen()).getCommands();
        // Unlike the contact test, this loop has no null check, so every slot must hold a
        // Command4. Commands labelled with translation 368 are fired.
        for (int i = 0; i < commands.length; i++)
            if (((Command4) commands[i]).getLabel().equals(Translations.getString(368)))
            {
                final Command4 options = (Command4) commands[i];
                Emulator.onDisplay(() -> clock.commandAction(options, null));
            }
        // Firing that command must lead to the options view.
        assertEquals(OptionsView.class, current());
    }
}

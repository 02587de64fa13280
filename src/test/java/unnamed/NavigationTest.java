package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.melreno.marja.client.Marja;

/** Runs in its own JVM: the app's navigator is a process-wide singleton. */
public class NavigationTest
{
    @Test
    public void eachDestinationBuildsItsControllerAndShowsItsView() throws Exception
    {
        Emulator.start();
        new Marja();
        SettingsMap policy = new SettingsMap().putObject("policy exception", new ErrorCodesException("policy", 9));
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
        };
        for(int i = 0; i < routes.length; i++)
        {
            ApplicationController.getInstance().handleRoute(new RouteRequest((Destination)routes[i][0], (RouteAction)routes[i][1], (SettingsMap)routes[i][2]));
            assertEquals(routes[i][0].toString(), routes[i][3], Clock.getInstance(Marja.midlet).getCurrentScreen().getClass());
        }
    }
}

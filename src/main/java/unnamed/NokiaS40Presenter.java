/*
 * Ties the application to the device's display foreground and background events. start registers
 * this presenter as the display state listener and installs the platform handler. displayActive
 * restores translations and caches and resumes the host. displayInactive saves state, detaches the
 * screen and releases the theme and translations. Two flags share state between these methods:
 * setView sets viewDisplayed, which decides how shutdown behaves, and requestPlatform sets
 * platformRequested before it backgrounds the app for a web address. displayInactive uses that
 * flag to skip a second save.
 */
package unnamed;

import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.LauncherException;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.ui.lcdui.DisplayStateListener;
import com.nokia.mid.ui.lcdui.ForegroundUnavailableException;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class NokiaS40Presenter extends MidletPresenter implements
DisplayStateListener
{
    /**
     * Only setView sets this, and nothing in this class clears it. Once any view has been set,
     * shutdown always takes the backgrounding branch.
     */
    private boolean viewDisplayed = false;
    /**
     * This is set only on requestPlatform's web-address path, which has already saved state.
     * displayInactive clears it after one use, so later backgrounding saves as usual.
     */
    private boolean platformRequested = false;
    
    /**
     * Creates a new NokiaS40Presenter.
     */
    public NokiaS40Presenter(final MIDlet host)
    {
        super(host);
    }
    
    public final void start(ApplicationController controller)
    {
        super.start(controller);
        
        final ScreenDisplay display = (ScreenDisplay)Clock.getInstance(midlet).getPlatform();
        // After this call, display state changes arrive at displayActive and displayInactive.
        com.nokia.mid.ui.lcdui.LCDUIUtils.setDisplayStateListener(display.display, this);

        // A new handler replaces the old one on every start. onResume relies on the handler being
        // present.
        ServiceLocator.setPlatformHandler(new ActiveIdleController(host));
    }
    
    public final void onResume()
    {
        super.onResume();
        ServiceLocator.getPlatformHandler().onSyncComplete();
        
        // The account is rebuilt from the stored configuration each time the app resumes.
        ServiceLocator.getEngine().setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
    }
    
    public final String getLogPath()
    {
        String defaultLogDir = super.getLogPath();
        // A blank default from the base class is replaced by a fixed file path on the device.
        if (StringUtil3.isWhitespaceOnly(defaultLogDir)) defaultLogDir = "file:///E:/data/Log/";
        return defaultLogDir;
    }
    
    /**
     * Requests that the device backgrounds this application.
     */
    public final void shutdown()
    {
        Log.debug("NokiaS40Presenter::requestBackground");
        
        Log.debug("viewDisplayed: " + viewDisplayed);
        
        // With a view shown, the app is sent to the background by clearing the current
        // displayable. It returns without saving, so saving is left to displayInactive, which
        // saves because platformRequested is false.
        if (viewDisplayed)
        {
            final ScreenDisplay display = (ScreenDisplay)Clock.peekInstance().getPlatform();
            LCDUIUtils.setCurrent(display.display, null, null);
            return; 
        }
        
        // No view has been shown, so there is no display to hand back; state is saved and caches
        // are disabled here directly.
        super.saveState();
        CacheRegistry.disableCaches();
    }

    public final void saveState()
    {
        super.saveState();
        CacheRegistry.disableCaches();
    }

    /**
     * Requests that the device foregrounds this application.
     * @param prompt the prompt to show, or blank for none.
     */
    public final void onConfigChanged(String prompt)
    {
        Log.debug("NokiaS40Presenter::requestForeground - prompt: " + 
            (prompt == null ? "<null>" : prompt));

        Clock clock = Clock.getInstance(midlet);
        ScreenDisplay display = (ScreenDisplay)clock.getPlatform();
        
        if (LCDUIUtils.isDisplayActive(display.display))
        {
            // already active, so no display state change will be reported
            Log.debug("Forced call to displayActive");
            // Without this direct call, the resume work in displayActive would not run when the
            // display is already in front.
            this.displayActive(display.display);
            return;
        }
        
        try 
        { 
            // A blank prompt asks for the foreground without waiting. Otherwise the prompt is
            // shown with the request. If the foreground is unavailable, the exception is swallowed
            // and the call returns normally.
            if (StringUtil3.isWhitespaceOnly(prompt))
                LCDUIUtils.setCurrentNoWaitForForeground(display.display, clock);
            else
                LCDUIUtils.setCurrent(display.display, clock, prompt); 
        }
        catch (ForegroundUnavailableException fuex) { 
            // ignored
        }
    }
    
    public final void setView(
        DataBindable view,
        Object dataModel,
        boolean explicitData
    ) {
        super.setView(view, dataModel, explicitData);
        
        viewDisplayed = true;
    }

    /**
     * {@inheritDoc}
     */
    public final void displayActive(Display display)
    {
        Log.debug("NokiaS40Presenter::displayActive");
        
        // Translations and caches are restored before host.resume(), so the resumed code finds
        // them loaded.
        Translations.setInMemory(true);
        CacheRegistry.enableCaches();

        try
        {
            host.resume();
            Log.logFreeMemory("after displayActive.");
        }
        catch (NullPointerException startEx)
        {
			// A NullPointerException from resuming is printed and swallowed, so the listener
			// callback itself does not throw.
			startEx.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void displayInactive(Display display)
    {
        // When requestPlatform caused this event, it has already saved state and disabled caches,
        // so only the flag is cleared here.
        if (platformRequested)
        {
            platformRequested = false;
        } 
        else
        {
            super.saveState();
            CacheRegistry.disableCaches();
        }
        
        // unhook the current view
        Clock clock = Clock.getInstance(midlet);
        // The current screen is detached in every case, and displayActive does not reattach it.
        clock.setScreen(null);
        
        CacheRegistry.disableCaches();
        
        // The theme and translations are released while in the background; displayActive turns the
        // in-memory translations back on.
        Theme.reset();
        Translations.setInMemory(false);
        Log.logFreeMemory("after displayInactive");
    }

    /**
     * {@inheritDoc}
     */
    public final void requestPlatform(final String url)
    {
        // Any address that is not http or https, including the local-application addresses built
        // by launchMidlet, goes straight to platformRequest, and a failure is only logged. A null
        // url throws NullPointerException at this check.
        if (!url.startsWith("http:") && !url.startsWith("https:"))
        {
            try
            {
                this.midlet.platformRequest(url);
            }
            catch (ConnectionNotFoundException ex)
            {
                Log.errorWithCause("Failed to execute midlet.platformRequest", ex);
            }
            return;
        }

        // web addresses are opened through the browser suite instead.

        platformRequested = true;

        // State is saved and the flag is set before the display is given up, so the
        // displayInactive that follows skips its own save.
        super.saveState();
        CacheRegistry.disableCaches();

        final ScreenDisplay display = (ScreenDisplay)Clock.peekInstance().getPlatform();
        LCDUIUtils.setCurrent(display.display, null, null);

        final NokiaS40Presenter platformHandler = this;
        MIDletSuite suite = null;
        MIDletRegistry midletRegistry = MIDletRegistry.getMIDletRegistry();

        // If the registry refuses the lookup with a SecurityException, launchMidlet builds a
        // local-application address and calls requestPlatform again. Because that address does not
        // start with http, it takes the first branch, and the call does not loop.
        try
        {
            suite = midletRegistry.findMIDletSuite("Nokia",
                "OviBrowser");

            // When the browser suite is installed, the URL is passed to it as a launch argument.
            // Otherwise the generic platformRequest is used.
            if ((suite != null) && suite.exists())
            {
                launchUri(url, suite, "com.nokia.mid.impl.isa.launch_URI");
            }
            else
            {
                Log.warn("Nokia suite does not exist");
                try
                {
                    midlet.platformRequest(url);
                }
                catch (ConnectionNotFoundException e)
                {
                    Log.errorWithCause("Failed to execute platform request", e);
                }
            }
        }
        catch (SecurityException e)
        {
            // fall back to launching the browser through a localapp request.
            platformHandler.launchMidlet(url, "Nokia", "OviBrowser",
                "com.nokia.mid.impl.isa.launch_URI");
        }
    }

    private static void launchUri(String uri, MIDletSuite midletSuite, String argument)
    {

        // The argument name is the single key in the launch table, and its value is the URI. Both
        // launch exceptions are logged and not rethrown.
        Hashtable args = new Hashtable();
        args.put(argument, uri);

        Launcher launcher = Launcher.getLauncher();

        try
        {
            launcher.launchMIDlet(midletSuite.getMIDletId(), args, null);
        }
        catch (IllegalArgumentException e)
        {
            Log.errorWithCause("Failed to launch midlet suite.", e);
        }
        catch (LauncherException e)
        {
            Log.errorWithCause("Failed to launch midlet suite.", e);
        }
    }

    private void launchMidlet(String uri, String midleSuiteName, String midletName, String argument)
    {

        // The URI passed into the platformRequest function has this format:
        //
        // 'localapp://jam/launch?midlet-name=<midlet name>;midlet-vendor=<midlet suite name>;<tag>=<uri>'

        try
        {
            // The URI is appended as it is, with no escaping, after the argument name and an
            // equals sign.
            final String url = new StringBuffer("localapp://jam/launch?midlet-name=")
                .append(midletName).append(";midlet-vendor=").append(midleSuiteName).append(";")
                .append(argument).append("=").append(uri).toString();

            requestPlatform(url);
        }
        catch (Exception ex)
        {
            Log.errorWithCause("Failed to execute platform request", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isEnabled()
    {
        // The default is true, so if the version cannot be read the app stays enabled.
        boolean enabled = true;

        try
        {
            final PlatformInfo info = new PlatformInfo(midlet);
            // The minor part is treated as hundredths. For example, major 7 and minor 21 give
            // 7.21, and minor 5 gives 7.05.
            double version = (double)info.majorVersion + (info.minorVersion / 100d);

            if ((enabled = (version >= this.getMinOsVersion())) == false)
            {
                Log.error("OS version " + version + " unsupported.");
            }
        }
        catch (Exception invalidVersionEx)
        {
            Log.errorWithCause("Failed to retrieve OS version from microedition.platform",
                invalidVersionEx);
        }

        return enabled;
    }

    public final String getTimeFormat()
    {
        // System.getProperty returns null when the device does not define this property, and the
        // same holds for the date format below.
        return System.getProperty("com.nokia.mid.timeformat");
    }

    public final String getDateFormat()
    {
        return System.getProperty("com.nokia.mid.dateformat");
    }

    public final void showDialog(final BaseDialog dialog)
    {
        super.showDialog(dialog);
    }

    public final void dismissDialog()
    {
        super.dismissDialog();
    }
    
    public final boolean isSupported()
    {
        // Reports whether this app's display is currently in the foreground.
        final ScreenDisplay display = (ScreenDisplay)Clock.getInstance(midlet).getPlatform();
        return com.nokia.mid.ui.lcdui.LCDUIUtils.isDisplayActive(display.display);
    }
}

/*
 * Handles the security destination: locking and unlocking the app, wiping it, showing the shutdown
 * screen, reporting an invalid location, and exiting. Most actions build a model or event and set
 * routes that lead back to this same destination. They then show a view that is loaded by class
 * name and cached in a static field. The wipe action starts the engine wipe and stores its
 * ShutdownModel as the navigator's model, which the shutdown action later requires.
 */
package unnamed;

public class kw extends RouteController2
{
    private static Class lockClass; 
    
    private static Class wipeClass;
    
    private static Class lockErrorClass; 
    
    protected final void handleAction(RouteAction action, SettingsMap args)
    {
        if(action == RouteAction.lockAppAction)
        {
            // Confirming routes to unlockAppAction. Dismissing routes to wipeAppAction with no
            // args, so that wipe runs with null data.
            final LockEvent lockEvent = new LockEvent(SecurityManager.getInstance());
            {
                lockEvent.okTarget = new RouteRequest(Destination.securityDestination,
                                                        RouteAction.unlockAppAction, null);
            }
            {
                lockEvent.cancelTarget = new RouteRequest(Destination.securityDestination,
                                                                RouteAction.wipeAppAction, null);
            }
            if(lockClass == null)
            {
                lockClass = loadClass("unnamed.LockScreenView");
            }
            this.viewFactory.showView(lockClass, lockEvent);
        }
        else if(action == RouteAction.unlockAppAction)
        {
        	// Unlocking only delegates to the navigator's checkTrial.
        	this.navigator.checkTrial();
        }
        else if(action == RouteAction.shutdownAppAction)
        {
            // Only a ShutdownModel already on the navigator, as the wipe action leaves there, can
            // be shown; anything else, including no model, throws IllegalArgumentException.
            if(this.navigator.getModel() != null 
                    && this.navigator.getModel() instanceof ShutdownModel)
            {
                final ShutdownModel shutdownEvent = (ShutdownModel)this.navigator.getModel();            
                if (wipeClass == null)
                {
                    wipeClass = loadClass("unnamed.ShutdownView");
                }
                this.viewFactory.showView(wipeClass, shutdownEvent);
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
        else if(action == RouteAction.wipeAppAction)
        {
            ArgumentsException wipeException = null;
            Object[] aData = null;
            // The exception is optional: without args, without the key, or with a null value,
            // aData stays null.
            if(args != null && args.hasKey("remote wipe exception")
            		&& (wipeException = (ArgumentsException)args.getObject("remote wipe exception", null)) != null)
            {
                aData = wipeException.args;
            }
            
            final ShutdownModel shutdownModel = new ShutdownModel();
            {
                shutdownModel.exitAllowed = false;
            }
            {
                shutdownModel.forceExitAllowed = false;
            }
            {
                shutdownModel.confirmRequired = false;
            }                        
            // The same model is handed to the engine and then set on the navigator and shown, so
            // the view sees the object the wipe was given.
            ServiceLocator.getEngine()
                .wipe(aData, 
                        true, 
                        true, 
                        shutdownModel, 
                        new SessionContext(this));
            this.navigator.setModel(shutdownModel);            
            
            if (wipeClass == null)
            {
                wipeClass = loadClass("unnamed.ShutdownView");
            }            

            this.viewFactory.showView(wipeClass, shutdownModel);            
        }
        else if(action == RouteAction.invalidLocationAction)
        {
            // Needs args holding a FlagException under "exception". It is used without a null
            // check, so missing args or a missing value throw NullPointerException.
            final FlagException fe = (FlagException)args.getObject("exception", null);
            final ErrorEvent errorEvent = new ErrorEvent(fe);

            // Flag 2 is tested first, so flags carrying both 2 and 1 route to wipe. With neither
            // flag, this code gives the event no route, message or navigator.
            if(StringUtil.hasFlag(fe.getFlags(), 2))
            {
                this.setErrorRoute(errorEvent, RouteAction.wipeAppAction, Translations.getString(374));
            }
            else if(StringUtil.hasFlag(fe.getFlags(), 1))
            {
                this.setErrorRoute(errorEvent, RouteAction.exitAction, Translations.getString(5));
            }
            if(lockErrorClass == null)
            {
                lockErrorClass = loadClass("unnamed.ErrorView");
            }
            this.viewFactory.showView(lockErrorClass, errorEvent);
        }
        else if(action == RouteAction.exitAction)
        {
            this.navigator.shutdown(); 
        }
        else
        {
            throw new IllegalStateException("RouteController: " + this.getClass().getName() + ", RouteAction not known: " + action);
        }
    }
    
    /**
     * Fills in the given event itself. The route targets the security destination, so choosing it
     * brings the action back to this controller.
     */
    private void setErrorRoute(final ErrorEvent retryEvent, RouteAction action, String label)
    {
        final ErrorEvent errorEvent = retryEvent;
        {
            errorEvent.navigator = this.navigator;
        }
        {
            errorEvent.message = label;
        }       
        errorEvent.route = new RouteRequest(Destination.securityDestination, action, null);
    }

    /**
     * Nothing is prepared on start or resume; each action builds its routes when it runs.
     */
    protected final void onStart()
    {
    }

    protected final void onResume()
    {
    }
    
    /**
     * Delegates straight to the SecurityManager instance.
     */
    public static boolean isAutoLockEnabled()
    {
        final SecurityManager sm = SecurityManager.getInstance();
        return sm.isAutoLockEnabled();
    }
    
    /**
     * A timeout of -1 means due whenever auto-lock is on. Any other value counts as due
     * only if checkTimeout throws ErrorCodesException. With auto-lock off the result is always
     * false.
     */
    public static boolean isLockDue(long timeout)
    {
        final SecurityManager sm = SecurityManager.getInstance();
        if(sm.isAutoLockEnabled())
        {
            if(timeout == -1)
            { 
                return true;
            }
            else
            {
                try
                {
                    sm.checkTimeout(timeout);
                }
                catch (ErrorCodesException e)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A missing class becomes the unchecked NoClassDefFoundError with the original message.
     */
    private static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

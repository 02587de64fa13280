/*
 * Handles the policy exception destination. Given an exception under "policy exception", it asks
 * the user to confirm either a remote wipe or a change of security settings, then acts on the
 * answer. The index action shows a view whose ok and cancel targets are the routes built by
 * createRoutes. Those routes point back to this same destination with a "success" flag, so the
 * confirm actions arrive here again. applyPolicyResult carries out a confirmed security change; it
 * may toggle ByteCipher and then reroute. A confirmed wipe is passed on to the security
 * destination's wipe action.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

public class ks extends RouteController2
{
    /**
     * The four routes stay null until createRoutes runs in onStart or onResume. onPause sets them
     * back to null.
     */
    private RouteRequest wipeSuccessRoute;

    private RouteRequest wipeFailureRoute;

    private RouteRequest securitySuccessRoute;

    private RouteRequest securityFailureRoute;

    private static Class wipeEventClass;

    private static Class policyEventClass;

    public ks()
    {       
        this.wipeSuccessRoute = null;
        this.wipeFailureRoute = null;
        this.securitySuccessRoute = null;
        this.securityFailureRoute = null;
    }
    
    /**
     * Compares action by identity with the RouteAction constants; any other action, null included,
     * ends in IllegalStateException. Each branch checks its args first and throws
     * IllegalArgumentException, without routing, when something required is missing.
     */
    protected final void handleAction(RouteAction action, SettingsMap args)
    {
        if(action == RouteAction.indexAction)
        {
            if(args == null)
            {
                throw new IllegalArgumentException("Args were null but are required");
            }            
            Exception e;
            // The stored value must be an Exception or the cast throws ClassCastException; a
            // missing key yields the null default and the exception below.
            if((e = (Exception)args.getObject("policy exception", null)) == null)
            {
                throw new IllegalArgumentException("Exception was null but is required");
            }            
            if(e instanceof ArgumentsException)
            {                
                final ks self = this;
                final ArgumentsException argsException = (ArgumentsException)e;                
                // When PimGuard reports the index not ready, the confirmation view is skipped. The
                // wipe is requested at once, with the exception under "remote wipe exception", the
                // key kw reads.
                if(PimGuard.isIndexReady())
                {
                    // The exception rides on this model, which becomes the navigator's model,
                    // because the wipe routes carry only "success". confirmRemoteWipeAction reads
                    // it back from the navigator.
                    final RemoteWipeEvent wipeEvent = new RemoteWipeEvent();
                    {
                        wipeEvent.okTarget = self.wipeSuccessRoute;
                    }
                    {
                        wipeEvent.cancelTarget = self.wipeFailureRoute;
                    }             
                    {
                        wipeEvent.exception = argsException;
                    }                    
                    self.navigator.setModel(wipeEvent);
                    // The view class is loaded on first use and cached in a static field for later
                    // calls.
                    self.viewFactory.showView(wipeEventClass == null ? (wipeEventClass = loadClass("unnamed.RemoteWipeView")) : wipeEventClass, wipeEvent);
                }
                else
                {
                    self.navigator.handleRoute(new RouteRequest(Destination.securityDestination, RouteAction.wipeAppAction, new SettingsMap().putObject("remote wipe exception", argsException)));                    
                }
            }
            else if(e instanceof ErrorCodesException)
            {                
                final ErrorCodesException policyException = (ErrorCodesException)e;                                
                // This branch needs createRoutes to have run since the last onPause, because the
                // security routes are dereferenced below.
                final ConfirmChangeOfSecurityOptionsModel model = new ConfirmChangeOfSecurityOptionsModel();
                {                      
                    model.policy = policyException;
                }
                {                   
                    // usesPassword mirrors whether sync is enabled in the current Config.
                    model.usesPassword = ServiceLocator.getSettingsStore().getConfig().isSyncEnabled();
                }                
                {
                    // Putting the exception into the prepared routes' own maps is how
                    // confirmSecurityChangeAction gets it back, under the same key it requires.
                    this.securitySuccessRoute.args.putObject("policy exception", policyException);                   
                }
                {                  
                    this.securityFailureRoute.args.putObject("policy exception", policyException);                   
                }
                model.okTarget = this.securitySuccessRoute;
                model.cancelTarget = this.securityFailureRoute;
                
                this.navigator.setModel(model);
                this.viewFactory.showView(policyEventClass == null ? (policyEventClass = loadClass("unnamed.ConfirmChangeOfSecurityOptionsView")) : policyEventClass, model);
            }
            else
            {
                // Any other exception type, such as a plain RuntimeException, is rejected rather
                // than routed.
                throw new IllegalArgumentException("Unknown policy exception: " + e);
            }
        }
        else if(action == RouteAction.confirmSecurityChangeAction)
        {
            if(args == null)
            {
                throw new IllegalArgumentException("Args were null but are required");
            }                       
            // Presence is checked first, so a request without the flag fails instead of being read
            // as a refusal through getBoolean's false default.
            if(!args.hasKey("success"))
            {
                throw new IllegalArgumentException("Success was unavailable but is required");
            }            
            final ErrorCodesException policyException;
            // When the request comes from a target built by createRoutes, this is the exception
            // that the index action stored. Anything else under the key makes the cast throw.
            if((policyException = (ErrorCodesException) args.getObject("policy exception", null)) == null)
            {
                throw new IllegalArgumentException("PolicyException was null but is required");
            }            
            final boolean success;
            // A refusal leaves the policy unapplied and just returns to setup or options.
            if(!(success = args.getBoolean("success", false)))
            {                
                this.routeToSettings(); 
            }
            else
            {
               this.applyPolicyResult(policyException);
            }   
        }
        else if(action == RouteAction.confirmRemoteWipeAction)
        {
            if(args == null)
            {
                throw new IllegalArgumentException("Args were null but are required");
            }                      
            if(!args.hasKey("success"))
            {
                throw new IllegalArgumentException("Success was unavailable but is required");
            }            
            final boolean success;
            if(!(success = args.getBoolean("success", false)))
            {                
                this.routeToSettings(); 
            }
            else
            {
                // If the navigator's model has since been replaced by something other than a
                // RemoteWipeEvent, this stays null. The wipe is then requested with a null
                // exception, and kw's wipe action leaves its data array null.
                ArgumentsException remoteWipeException = null;
                Object model;
                if((model = this.navigator.getModel()) != null 
                        && model instanceof RemoteWipeEvent)
                {
                    final RemoteWipeEvent wipeEvent = (RemoteWipeEvent)model;                    
                    remoteWipeException = wipeEvent.exception;
                }                             
                this.navigator.handleRoute(new RouteRequest(Destination.securityDestination, RouteAction.wipeAppAction, new SettingsMap().putObject("remote wipe exception", remoteWipeException)));
            }
        }
        else
        {
            throw new IllegalStateException("RouteController: " + this.getClass().getName() + ", RouteAction not known: " + action);
        }
    }
    
    /**
     * Sends the user to setup when sync is enabled and to options otherwise, using the index
     * action and the constructor's default empty args.
     */
    private void routeToSettings()
    {
        Config c = ServiceLocator.getSettingsStore().getConfig();
        if(c.isSyncEnabled())
        {
            this.navigator.handleRoute(new RouteRequest(Destination.setupDestination, RouteAction.indexAction, null));
        }
        else
        {
            this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, null));
        }  
    }
    
    /**
     * Acts only on a non-null exception with at least one code; null or an empty array goes
     * straight to the default destination's index.
     */
    private void applyPolicyResult(ErrorCodesException policyException)
    {
        if(policyException != null && policyException.errorCodes.length > 0)
        {
            // 10 asks to turn the cipher on, 11 to turn it off; the last one wins
            int  cipherRequest = -1;
            boolean  wipeNeeded = false;
            boolean  lockNeeded = false;
            
            // Codes other than 0, 5, 9, 10 and 11 leave every flag unchanged. Example: codes {9,
            // 10, 11} set lockNeeded and leave cipherRequest at 11.
            for(int i = 0, len = policyException.errorCodes.length; i < len; i++)
            {  
                switch(policyException.errorCodes[i] )
                {
                    case 0:
                    case 5:
                    {
                        wipeNeeded = true;
                    }
                    break;
                    case 9:
                    {
                        lockNeeded = true;
                    }
                    break;
                    case 10:
                    {
                        cipherRequest = 10;
                    }
                    break;
                    case 11:
                    {
                        cipherRequest = 11;
                    }
                    break;                    
                }
            }
            
            // cipher becomes true only when ByteCipher's state actually flips. Request 10 while it
            // is already on, or 11 while it is off, changes nothing.
            boolean cipher = false;
            if(cipherRequest == 10 && !ByteCipher.isEnabled())
            {
               ByteCipher.setEnabled(true);
               cipher = true;
            }
            else if(cipherRequest == 11 && ByteCipher.isEnabled())
            {
               ByteCipher.setEnabled(false);
               cipher = true;
            }
            
            // Example: codes {5, 10} with ByteCipher off enable it, set "reset required" to true
            // and route to securityOptionsAction. The data rebuild further down is skipped on this
            // path.
            if(wipeNeeded || lockNeeded)
            {      
                final boolean resetRequired = cipher;
                Config c = ServiceLocator.getSettingsStore().getConfig();                      
                SettingsMap map = new SettingsMap();
                {
                    map.putBoolean("reset required", resetRequired);                                         
                }        
                // The test is negated here, but the mapping matches routeToSettings: sync enabled
                // goes to setup, otherwise to options.
                if(!c.isSyncEnabled())
                {
                    this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.securityOptionsAction, map));
                }
                else
                {
                    this.navigator.handleRoute(new RouteRequest(Destination.setupDestination, RouteAction.securityOptionsAction, map));
                }
            }
            else
            {
                // With no wipe or lock code, the user is sent on first: to the default destination
                // if sync is enabled, otherwise to options. Any cipher follow-up runs after that
                // call.
                Config c = ServiceLocator.getSettingsStore().getConfig();
                if(c.isSyncEnabled())
                {
                    this.navigator.handleRoute(new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, null));
                }
                else
                {
                    this.navigator.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.indexAction, null));
                }            
               
                // Runs only after a real cipher change. The lists fetched by types 2, 1 and 0 are
                // turned off, then saved and reloaded, and the engine wipe runs. Each list is then
                // turned back on only if it was on before.
                if(cipher)
                {
                    final MutableConfig mc = ServiceLocator.getSettingsStore().getMutableConfig();
                    final PimList cal = mc.findByType(2);
                    final PimList cont = mc.findByType(1);
                    final PimList task = mc.findByType(0);
                    
                    //disable, refresh the engine, then re-enable and refresh the engine.
                    final boolean calOn = cal.isEnabled();                    
                    final boolean contOn = cont.isEnabled();
                    final boolean taskOn = task.isEnabled();
                    // The enabled states were read just above, before these calls, so lists that
                    // were already off stay off when the code below re-enables.
                    cal.setEnabled(false);
                    cont.setEnabled(false);
                    task.setEnabled(false);

                    // Saving and reloading first means the wipe runs against settings with all
                    // three lists disabled. The second save and reload then restore them.
                    ServiceLocator.getSettingsStore().saveConfig(mc);                    
                    ServiceLocator.getEngine().reloadSettings();
                    ServiceLocator.getEngine().wipe(null, true, false, null, null);
                    
                    if(calOn)
                    {
                        cal.setEnabled(true);
                    }
                    if(contOn)
                    {
                        cont.setEnabled(true);
                    }
                    if(taskOn)
                    {
                        task.setEnabled(true);
                    }
                    
                    ServiceLocator.getSettingsStore().saveConfig(mc);
                    ServiceLocator.getEngine().reloadSettings();
                }
            }
        }
        else
        {
            this.navigator.handleRoute(new RouteRequest(Destination.defaultDestination, RouteAction.indexAction, null)); 
        }
    }

    /**
     * Routes are rebuilt on both start and resume, each time with fresh argument maps.
     */
    protected final void onResume()
    {
        this.createRoutes();
    }

    /**
     * Dropping the routes also drops any exception the index action stored in their maps.
     */
    protected final void onPause()
    {
    	this.wipeSuccessRoute = null;
        this.wipeFailureRoute = null;
        this.securitySuccessRoute = null;
        this.securityFailureRoute = null;
    }

    protected final void onStart()
    {
        this.createRoutes();
    }
    
    /**
     * Each call replaces all four routes with new requests to this same destination. The success
     * and failure routes of each pair differ only in the "success" flag that the confirm branches
     * read.
     */
    private void createRoutes() 
    {   
    	this.wipeSuccessRoute = new RouteRequest(Destination.policyExceptionDestination,
                                                    RouteAction.confirmRemoteWipeAction,
                                                    new SettingsMap().putBoolean("success", true));
        this.wipeFailureRoute = new RouteRequest(Destination.policyExceptionDestination,
                                                    RouteAction.confirmRemoteWipeAction,
                                                    new SettingsMap().putBoolean("success", false));
        this.securitySuccessRoute = new RouteRequest(Destination.policyExceptionDestination,
                                                        RouteAction.confirmSecurityChangeAction,
                                                        new SettingsMap().putBoolean("success", true));
        this.securityFailureRoute = new RouteRequest(Destination.policyExceptionDestination,
                                                        RouteAction.confirmSecurityChangeAction,
                                                        new SettingsMap().putBoolean("success", false));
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

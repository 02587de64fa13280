/*
 * Bundles a target Destination, a RouteAction and a SettingsMap of arguments into one request.
 * Controllers pass these to navigator.handleRoute or keep them as ok and cancel targets. The
 * constructor swaps in defaults for null inputs, and equality and hashing look at screen and
 * action but never at args.
 */
package unnamed;

public final class RouteRequest
{
    //package private
    Destination screen;

    public RouteAction action;

    public SettingsMap args;

    /**
     * Example: new RouteRequest(null, null, null) targets defaultDestination with indexAction and
     * a new empty SettingsMap.
     */
    public RouteRequest(Destination dest, RouteAction a, SettingsMap args)
    {
        this.screen = (dest != null) ? dest : Destination.defaultDestination;        
        this.action = (a != null) ? a : RouteAction.indexAction;  
        this.args = (args != null) ? args : new SettingsMap();           
    }
   
    /**
     * Returns the stored map itself, so changes made through it, like the puts ks makes into its
     * prepared routes, show up in this request.
     */
    public final SettingsMap getArgs()
    {
        return this.args;
    }

    /**
     * Computes 961 + 31 * action hash + screen hash in int arithmetic, so requests that differ
     * only in args hash alike.
     */
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.action == null) ? 0 : this.action.hashCode());        
        result = prime * result + ((this.screen == null) ? 0 : this.screen.hashCode());
        return result;
    }
    
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        RouteRequest other = (RouteRequest)obj;
        if (this.action == null)
        {
            if (other.action != null)
            {
                return false;
            }
        }
        else if (!this.action.equals(other.action))
        {
            return false;
        }        
        if (this.screen == null)
        {
            if (other.screen != null)
            {
                return false;
            }
        }
        else if (!this.screen.equals(other.screen))
        {
            return false;
        }
        return true;
    }
    
}

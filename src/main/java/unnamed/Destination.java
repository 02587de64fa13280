/*
 * Defines a fixed set of named navigation targets, each pairing a label with a controller class
 * that Class.forName loads while Destination is initialized. RouteRequest carries one of these as
 * its screen. The controllers in this package build requests from the public constants; for
 * example, the security and policy exception targets load kw and ks. Equality and hashing use only
 * the label. The constructor is private and every label created here is different, so equals gives
 * the same answers as ==.
 */
package unnamed;

public final class Destination
{
	/**
	 * The cache field is read through the class name because a simple-name read of a static field
	 * before its declaration is a compile error in an initializer. At this point the field is
	 * still null, so the class is always loaded. If the load fails, the error escapes
	 * Destination's own initialization as an ExceptionInInitializerError.
	 */
	public final static Destination defaultDestination = 
            new Destination("default", Destination.defaultControllerClass == null ? (Destination.defaultControllerClass = loadClass("unnamed.MailboxController")) : Destination.defaultControllerClass);
	
	public final static Destination setupDestination = 
            new Destination("setup", Destination.setupControllerClass == null ? (Destination.setupControllerClass = loadClass("unnamed.SetupController")) : Destination.setupControllerClass);
	
	/**
	 * Static blocks and field initializers run in textual order, so these two controller classes
	 * are loaded, and initialized by Class.forName, after setup and before options.
	 */
	static
	{
	    // created but not kept
	    new Destination("help", Destination.helpControllerClass == null ? (Destination.helpControllerClass = loadClass("unnamed.BaseRouteController")) : Destination.helpControllerClass);
	    new Destination("debug", Destination.debugControllerClass == null ? (Destination.debugControllerClass = loadClass("unnamed.RouteControllerStub")) : Destination.debugControllerClass);
	}
	
	public final static Destination optionsDestination = 
            new Destination("options", Destination.optionsControllerClass == null ? (Destination.optionsControllerClass = loadClass("unnamed.OptionsSubController")) : Destination.optionsControllerClass);
	
	public final static Destination emailDestination = 
            new Destination("email", Destination.emailControllerClass == null ? (Destination.emailControllerClass = loadClass("unnamed.MailRouteController")) : Destination.emailControllerClass);
	
	public final static Destination policyExceptionDestination = 
            new Destination("policy exception", Destination.policyControllerClass == null ? (Destination.policyControllerClass = loadClass("unnamed.ks")) : Destination.policyControllerClass);
	
	public final static Destination securityDestination = 
            new Destination("security", Destination.securityControllerClass == null ? (Destination.securityControllerClass = loadClass("unnamed.kw")) : Destination.securityControllerClass);
	
	public final static Destination galDestination = 
            new Destination("gal", Destination.galControllerClass == null ? (Destination.galControllerClass = loadClass("unnamed.RouteController")) : Destination.galControllerClass);
	
	public final static Destination outboxDestination = 
            new Destination("outbox", Destination.outboxControllerClass == null ? (Destination.outboxControllerClass = loadClass("unnamed.DraftsRouteController")) : Destination.outboxControllerClass);

	public final static Destination manageSubscriptionsDestination = 
            new Destination("manage subscriptions", Destination.subscriptionsControllerClass == null ? (Destination.subscriptionsControllerClass = loadClass("unnamed.OptionsController")) : Destination.subscriptionsControllerClass);
	
	public final static Destination draftsDestination = 
	new Destination("drafts", Destination.draftsControllerClass == null ? (Destination.draftsControllerClass = loadClass("unnamed.DraftRouteController")) : Destination.draftsControllerClass);

	private Class controllerClass;    
		
    private String label;
    
    /**
     * These cache fields have no initializer, so class initialization never resets them after the
     * constants above assign them. Adding "= null" here would clear them right after those
     * constants were built.
     */
    private static Class defaultControllerClass;

    private static Class setupControllerClass;

    private static Class helpControllerClass;

    private static Class debugControllerClass;

    private static Class optionsControllerClass;

    private static Class emailControllerClass;
    
    private static Class policyControllerClass;

    private static Class securityControllerClass;

    private static Class galControllerClass;

    private static Class outboxControllerClass;

    private static Class subscriptionsControllerClass;

    private static Class draftsControllerClass;
    
    /**
     * Private, so the instances created in this class are the only ones; nothing here checks label
     * or controllerClass for null.
     */
    private Destination(String label, Class controllerClass)
    {
    	this.label = label;
    	this.controllerClass = controllerClass;
    }
    
    /**
     * Returns the Class loaded during static initialization, the same object on every call.
     */
    public final Class getController()
    {
    	return this.controllerClass;
    }
    
    public final String toString()
    {
    	return this.label;
    }
       
    /**
     * Yields 31 + label.hashCode(), or 31 for a null label. For "gal": 103*961 + 97*31 + 108 =
     * 102098, so the result is 102129.
     */
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.label == null) ? 0 : this.label.hashCode());
        return result;
    }

    /**
     * Matches only another Destination whose label is equal under case-sensitive String.equals.
     * Because the class is final, the getClass check behaves like instanceof.
     */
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
        Destination other = (Destination)obj;
        if (this.label == null)
        {
            if (other.label != null)
            {
                return false;
            }
        }
        else if (!this.label.equals(other.label))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Class.forName also initializes the named class. ClassNotFoundException is checked and can't
     * leave a field initializer, so it is rethrown as the unchecked NoClassDefFoundError with the
     * same message.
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

/*
 * Defines the fixed set of named actions that a RouteRequest asks a controller to perform; each
 * instance holds only a label. The constructor is private, so instances come only from the static
 * constants and blocks here, and every label is different. Because equals and hashCode use only
 * the label, they agree with identity. That lets controllers such as ks and kw choose a branch by
 * comparing with == against the public constants. toString returns the label, which their errors
 * print for an unknown action.
 */
package unnamed;

public final class RouteAction
{
	public final static RouteAction indexAction = new RouteAction("index");
	
	public final static RouteAction saveAction = new RouteAction("save");
	
	public final static RouteAction syncAction = new RouteAction("sync");
	
	public final static RouteAction optionsAction = new RouteAction("options");
	
	/**
	 * Like the field initializers, this block runs in textual order during class initialization,
	 * between helpAction's neighbours.
	 */
	static
	{
	    // created but not kept
	    new RouteAction("close");
	}
	
	public final static RouteAction helpAction = new RouteAction("help");
	
	public final static RouteAction pauseAction = new RouteAction("pause");
	
	public final static RouteAction resumeAction = new RouteAction("resume");
	
	public final static RouteAction searchGalAction = new RouteAction("search gal");
	
	public final static RouteAction credentialsAction = new RouteAction("credentials");
	
	public final static RouteAction syncOptionsAction = new RouteAction("sync options");
	
	public final static RouteAction emailOptionsAction = new RouteAction("email options");
	
	public final static RouteAction privacyAction = new RouteAction("privacy");
	
	public final static RouteAction aboutAction = new RouteAction("about");
	
	public final static RouteAction diagnosticsAction = new RouteAction("diagnostics");
	
	public final static RouteAction openEmailAction = new RouteAction("open email");
	
	public final static RouteAction replyEmailAction = new RouteAction("reply email");
	
	public final static RouteAction replyAllEmailAction = new RouteAction("reply all email");
	
	public final static RouteAction forwardEmailAction = new RouteAction("forward email");
	
	public final static RouteAction acceptMeetingAction = new RouteAction("accept meeting");
	
	public final static RouteAction declineMeetingAction = new RouteAction("decline meeting");
	
	public final static RouteAction tentativeMeetingAction = new RouteAction("tentative meeting");
	
	public final static RouteAction createMeetingAction = new RouteAction("create meeting");
	
	public final static RouteAction deleteEmailAction = new RouteAction("delete email");
	
	public final static RouteAction composeEmailAction = new RouteAction("compose email");
	
	public final static RouteAction sendEmailAction = new RouteAction("send email");
	
	public final static RouteAction confirmRemoteWipeAction = new RouteAction("confirm remote wipe");
	
	/**
	 * The label spells out the full phrase rather than the constant's name, and equality compares
	 * this exact string.
	 */
	public final static RouteAction confirmSecurityChangeAction = new RouteAction("confirm change of security settings");
	
	public final static RouteAction securityOptionsAction = new RouteAction("security options");
	
	public final static RouteAction lockAppAction = new RouteAction("lock app");
	
	public final static RouteAction unlockAppAction = new RouteAction("unlock app");
	
	public final static RouteAction wipeAppAction = new RouteAction("wipe app");
	
	public final static RouteAction shutdownAppAction = new RouteAction("shutdown app");
	
	public final static RouteAction searchAction = new RouteAction("search");
	
	public final static RouteAction cancelAction = new RouteAction("cancel");
	
	public final static RouteAction resultsAction = new RouteAction("results");
	
	public final static RouteAction moreResultsAction = new RouteAction("more results");
	
	public final static RouteAction viewContactAction = new RouteAction("view contact");
	
	public final static RouteAction syncScheduleAction = new RouteAction("sync schedule");
	
	public final static RouteAction syncErrorAction = new RouteAction("sync error");
	
	/**
	 * Runs after syncErrorAction is built and before nextMessageAction, as class initialization
	 * proceeds top to bottom.
	 */
	static
	{
	    // created but not kept
	    new RouteAction("folder subscribe");
	    new RouteAction("folder select");
	}
	
	public final static RouteAction nextMessageAction = new RouteAction("next message");
	
	public final static RouteAction previousMessageAction = new RouteAction("previous message");
	
	public final static RouteAction regionalOptionsAction = new RouteAction("regional options");
	
	public final static RouteAction listOperationAction = new RouteAction("list operation");
	
	public final static RouteAction changeFolderAction = new RouteAction("change folder");
	
	public final static RouteAction moveToFolderAction = new RouteAction("move to folder");
	
	public final static RouteAction invalidLocationAction = new RouteAction("invalid location");
	
	public final static RouteAction exitAction = new RouteAction("exit");
	
	static
	{
	    // created but not kept
	    new RouteAction("performance monitor");
	}
	
	public final static RouteAction updateAction = new RouteAction("update");
	
	public final static RouteAction accountTypeOptionsAction = new RouteAction("account type options");
	
	public final static RouteAction saveAccountTypeAction = new RouteAction("save account type");
	
	static
	{
	    // created but not kept
	    new RouteAction("Graphics debug");
	}
	
	/**
	 * Labels compare case-sensitively, so this one and "Graphics debug" match only with their
	 * capitals as written.
	 */
	public final static RouteAction startSyncEngineAction = new RouteAction("Start Sync Engine");
    
    /**
     * Set once by the constructor and not changed in this class; for every instance created here
     * it holds a non-null literal.
     */
    private String label;
    
    /**
     * Private, so no new actions can be made outside this class and the == checks in the
     * controllers see only these instances.
     */
    private RouteAction(String label)
    {
    	this.label = label;
    }
    
    public final String toString()
    {
    	return this.label;
    }
       
    /**
     * Yields 31 + label.hashCode(). For "sync": 115*29791 + 121*961 + 110*31 + 99 = 3545755, so
     * the result is 3545786.
     */
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.label == null) ? 0 : this.label.hashCode());
        return result;
    }

    /**
     * True only for another RouteAction whose label is equal under String.equals. Since the labels
     * are all different, this is true exactly when obj is the same instance.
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
        RouteAction other = (RouteAction)obj;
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
}

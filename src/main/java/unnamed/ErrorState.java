package unnamed;

import java.util.Vector;

/**
 * Error screen state that shows a message or exception, optionally starts auto-discovery retry,
 * then blocks until woken by cancel, a retry callback or delivered results.
 */
public final class ErrorState extends SyncState implements StateHandler
{
    private String errorMessage;
    
    private Exception lastException = null;
    
    /**
     * Monitor shared by nextState() and every notifier; all wake-ups go through notify on this
     * object.
     */
    private Object lock = new Object();
    
    /**
     * Set by cancel() from another thread; checked before showing anything and again after the
     * wait.
     */
    private boolean stopped = false;
    
    private boolean woken = false;
    
    private AutoDiscoveryManager retryTask = null;
    
    public ErrorState(SyncEngineContext game)
    {
        super(game);
    }
    
    /**
     * Blocks the calling thread on the lock until notified, then returns the results state, or
     * null if cancelled.
     */
    public final SyncState nextState()
    {
        new Trace();
        
        try
        {
            this.woken = false;
            if (this.stopped) return null;
            Log.trace("ErrorState : Running");
            
            boolean showError = true;
            
            if (lastException != null && lastException instanceof NetworkException)
            {
                SyncContext c = this.game.getSyncContext();
                if (c.account.autoDiscoveryInUse)
                {
                    Log.debug("Number of network failures: "
                            + NetworkException.getFailureCount());
                    // Auto-discovery is tried only while fewer than 6 network failures have been
                    // counted; the sixth clears the count and shows a plain message.
                    if (NetworkException.getFailureCount() < 6)
                    {
                        switch (((NetworkException) lastException).getRetryCode())
                        {
                            case 401:
                            case 403:
                            case 451:
                            case 500:
                                // These retry codes suppress the error display because discovery
                                // will report its own outcome.
                                showError = false;
                                // Do auto-discovery
                            	this.game.showMessage(Translations.getString(426));
                            
                                retryTask = new AutoDiscoveryManager(this, this.game.getSyncContext().getSyncService());
                                SyncContext context = this.game.getSyncContext();
                            		String userName = context.account.username;
                            		String email = context.account.emailAddress;
                            		String password = context.account.password;
                                retryTask.startDiscovery(email, userName, password);
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        errorMessage = Translations.getString(548);
                        NetworkException.resetFailureCount();
                        // Cleared so the showError branch below displays errorMessage instead of
                        // the exception.
                        lastException = null;
                    }
                }
            }
            
            if (showError)
            {
                if (lastException != null)
                {
                	game.showException(lastException);
                }
                else
                {
                	game.showMessage(errorMessage);
                }
            }
            
            // else an auto-discovery process should have started and this task
            // will be woken up after the completion...
            
            try
            {
                // do not allow this thread to busy wait
                synchronized (this.lock)
                {
                    // A notify that arrives before this wait begins is recorded in woken, so the
                    // thread does not wait for it again.
                    while (!this.woken && !this.stopped)
                    {
                        this.lock.wait();
                    }
                }
            }
            
            catch (InterruptedException e)
            { // ignore
            }
            
            // have we been woken up early to be cancelled?
            if (this.stopped)
            {
                // Cancellation wins over a pending transition to the results state.
                return null;
            }
            
            return this.game.getPimChangeState();
        }
        
        catch (Throwable t)
        {
            // Any failure routes back into the error state with the throwable's text as the
            // message.
            t.printStackTrace();
            Log.errorWithCause("Unexpected exception running ErrorState.", t);
            game.getErrorState().setMessage(t.toString());
            return game.getErrorState();
        }
    }
    
    public final void wakeUp()
    {
        woken = true;
        synchronized (lock)
        {
            lock.notify();
        }
    }
    
    /**
     * Hands messages to the results state before waking nextState(), so that state has them when it
     * is returned.
     */
    public final void deliverResults(Vector messages, int unread)
    {
        game.getPimChangeState().deliver(messages, unread);
        woken = true;
        
        synchronized (lock)
        {
            lock.notify();
        }
    }
    
    /**
     * A message and an exception are exclusive; setting one clears the other.
     */
    public final void setMessage(String message)
    {
        lastException = null;
        errorMessage = message;
    }
    
    public final void setException(Exception e)
    {
        lastException = e;
        errorMessage = "";
    }
    
    public final int getType()
    {
        return 4;
    }
    
    /**
     * Flag is set before notify so the woken nextState() sees it and returns null.
     */
    public final void cancel()
    {
        this.stopped = true;
        
        synchronized (this.lock)
        {
            this.lock.notify();
        }
    }
    
    /**
     * Without a device id nothing is shown and nextState() stays waiting.
     */
    public final void onRetrySucceeded()
    {
        new Trace();
        String deviceId = retryTask.finishDiscovery();
        if (deviceId == null)
        {
            return;
        }
        String msg = Translations.getFormatted(45, deviceId);
        Log.info(msg);
        game.showMessage(msg);
        woken = true;
        
        // wake up nextState(), which is waiting
        // for auto-discovery to complete
        synchronized (lock)
        {
            lock.notify();
        }
    }
    
    public final void onRetryFailed()
    {
        new Trace();
        // Both branches end in a notify, so a found device id gets woken twice.
        String deviceId = retryTask.finishDiscovery();
        if (deviceId != null)
        {
            Log.info(Translations.getFormatted(45, deviceId));
            retryTask = null;
            game.getSyncContext().getSyncService().resetState();
            woken = true;
            
            // wake up nextState(), which is waiting
            // for auto-discovery to complete
            synchronized (lock)
            {
                lock.notify();
            }
        }
        else
        {
            game.showMessage(Translations.getString(427));
            Log.info(errorMessage);
        }
        
        retryTask = null;
        
        // wake up nextState(), which is waiting
        // for auto-discovery to complete
        synchronized (lock)
        {
            woken = true;
            lock.notify();
        }
    }
}

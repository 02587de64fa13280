package unnamed;

/**
 * Runs the contacts client's notification loop on a worker thread.
 */
final class SubscriptionTask implements Runnable
{

    /**
     * Client whose listen loop this task runs on the worker thread.
     */
    private final ContactsSapiClient owner;
    
    SubscriptionTask (final ContactsSapiClient client)
    {
        owner = client;
    }
    
    public final void run ()
    {
        ContactsSapiClient.listen(owner);
    }
    
}

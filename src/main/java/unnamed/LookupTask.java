/*
 * Runs one directory search for a ContactLookup on the thread that startLookup creates. It gets
 * the engine and calls searchGal, which is expected to fill in the request. Unless the lookup was
 * cancelled, it then passes the request's error to handleFailure, or converts the contacts into
 * results, reports the outcome and calls onComplete. Any Throwable is logged and sent to
 * handleFailure.
 */
package unnamed;

final class LookupTask implements Runnable
{

    private final ScreenState request;
    private final ContactLookup owner;

    LookupTask(ContactLookup owner, ScreenState request)
    {
        this.owner = owner;
        this.request = request;
    }

    /**
     * {@inheritDoc}
     */
    public final void run()
    {
        try
        {
            SyncConnection engine = ServiceLocator.getEngine();
            if (engine == null)
            {
                ContactLookup.handleFailure(owner, new RuntimeException(Translations.getString(474)));
                return;
            }
            engine.searchGal(request);

            // check for cancellation
            synchronized (owner.lock)
            {
                if (owner.cancelled) return;
            }

            if (owner.request.error != null)
            {
                ContactLookup.handleFailure(owner, owner.request.error);
                return;
            }

            owner.request.setResults(
                ContactLookup.convertContacts(owner, owner.request.contacts)
            );

            ContactLookup.reportResult(owner.request.totalCount > 0);

            owner.callback.onComplete();
        }
        catch (Throwable t)
        {
            Log.errorWithCause("Performing GAL lookup", t);

            ContactLookup.handleFailure(owner, t);
        }
    }
}

package unnamed;

/**
 * A change notifier that will notify the registered listener objects
 * of a change.
 */
public final class ObserverNotifier implements Runnable
{

    /**
     * The observer to notify.
     */
    private final ChangeListener observer;

    /**
     * Constructor.
     * @param sender the model that is changing.
     * @param observer the observer that wants change notification.
     */
    public ObserverNotifier(final ObservableBase sender, final ChangeListener observer)
    {
        // The sender is accepted but not kept.
        this.observer = observer;
    }

    /**
     * {@inheritDoc}
     */
    public final void run()
    {
        // Errors are logged and swallowed so one failing observer cannot stop the notifier's
        // caller.
        try
        {
            this.observer.onChange();
        }
        catch (Throwable e)
        {
            Log.errorWithCause("Failed to notify observer", e);
        }
    }
}

package unnamed;

/** Told by the auto-discovery retry of a sync state how the retry ended. */
public interface StateHandler
{
    /**
     * Called when the retry succeeded; onRetryFailed reports the other outcome.
     */
    void onRetrySucceeded();

    void onRetryFailed();
}

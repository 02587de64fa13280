package unnamed;

/**
 * Contract for an object to receive lookup result notifications.
 */
public interface LookupCallback
{

    /**
     * The lookup completed normally.
     */
    void onComplete();

    /**
     * The lookup failed to complete normally.
     * @param errorMessage a description of the failure
     */
    void onError(String errorMessage);

}

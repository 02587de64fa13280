package unnamed;

/**
 * a holding class for a pair of key parameters.
 */
public final class AsymmetricKeyPair
{
    public Event3 first;
    public Event3 second;

    /**
     * Both keys are stored as given, and either may be null.
     */
    public AsymmetricKeyPair(
        Event3 first,
        Event3 second)
    {
        this.first = first;
        this.second = second;
    }
}

package unnamed;

/**
 * An exception with additional bit flags attached to the instance.
 */
public final class FlagException extends Exception
{

    private int flags = 0;

    /**
     * Exception constructor.
     * @param msg exception message.
     * @param flags identifies cause of the exception.
     */
    public FlagException(final String msg, final int flags)
    {
        super(msg);
        // Flags start at zero, so OR-ing simply stores the given bits.
        this.flags |= flags;
    }

    /**
     * Returns the bit flags associated with this exception.
     * @return the flags.
     */
    public final int getFlags()
    {
        return this.flags;
    }

}

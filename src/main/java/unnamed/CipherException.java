package unnamed;

/**
 * Checked error raised when processBytes cannot process the given data.
 */
public final class CipherException
    extends CryptoException
{
    public CipherException()
    {

    }

    /**
     * create a CipherException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public CipherException(
        String  message)
    {
        super(message);
    }
}

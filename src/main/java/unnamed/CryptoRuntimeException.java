package unnamed;

/**
 * the foundation class for the hard exceptions thrown by the crypto packages.
 */
public class CryptoRuntimeException
    extends RuntimeException
{
    /**
     * base constructor.
     */
    public CryptoRuntimeException()
    {

    }
    
    /**
     * create a CryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public CryptoRuntimeException(
        String  message)
    {
        super(message);
    }
}

/*
 * Base checked exception extended by BtreeIOException and BtreeRecordException, carrying an
 * optional message.
 */
package unnamed;

public class BtreeException extends Exception
{
    public BtreeException()
    {
    }


    public BtreeException(String s)
    {
        super(s);
    }

}

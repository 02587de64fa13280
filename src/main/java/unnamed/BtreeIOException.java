/*
 * Checked exception thrown by the Btree file and page methods, with an optional message.
 */
package unnamed;

public final class BtreeIOException extends BtreeException
{
    public BtreeIOException()
    {
    }


    public BtreeIOException(String s)
    {
        super(s);
    }

}

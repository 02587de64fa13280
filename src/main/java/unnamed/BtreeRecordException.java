/*
 * Checked exception for rejected records and empty-tree lookups in Btree, with an optional
 * message.
 */
package unnamed;

public final class BtreeRecordException extends BtreeException
{
    public BtreeRecordException()
    {
    }


    public BtreeRecordException(String s)
    {
        super(s);
    }

}

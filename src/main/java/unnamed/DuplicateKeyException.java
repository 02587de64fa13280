/*
 * Unchecked exception that RbTree.insert throws when the comparator finds an equal key.
 */
package unnamed;

public final class DuplicateKeyException extends RuntimeException
{
    public DuplicateKeyException(final RbTree rbTree)
	{
		super();
	}
}

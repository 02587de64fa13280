/*
 * A synchronized LIFO stack held in a Vector whose last element is the top. A push is silently
 * dropped when the stack already holds maxSize items or an equal item. Pop on an empty stack
 * returns null.
 */
package unnamed;

import java.util.Vector;

public class BoundedStack
{
	/**
	 * Holds all items on the stack.
	 */
	private Vector items = new Vector();

	/**
	 * Maximum size stack is allowed to grow to.
	 */
	private int maxSize = 10000;

    public final synchronized void pushIfAbsent( final Object obj )
    {
        // contains matches by equals and scans every item.
        if ( ( items.size() < maxSize ) &&
             ( !items.contains( obj ) ) )
        {
            items.addElement( obj );
        }
    }

    public final synchronized Object pop()
    {
        Object ret = null;

        if ( items.size() > 0 )
        {
            final int topIndex = items.size() - 1;

            ret = items.elementAt( topIndex );

            items.removeElementAt( topIndex );
        }

        return ret;
    }

	public final synchronized int size()
	{
		return items.size();
	}

	public final synchronized void ensureCapacity(final int e)
	{
		items.ensureCapacity(50);
	}
}

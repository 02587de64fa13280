/*
 * Wraps a Hashtable and copies the table's size into the public count after every put and clear.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/** Key to value table; count holds the number of entries. */
public final class ObjectTable {

    /**
     * count is refreshed only by put and clear, so an outside assignment leaves it out of step
     * with the table.
     */
    public int count;
    private final Hashtable table = new Hashtable();

    public final Object get(Object key) {
        return table.get(key);
    }

    public final Object put(Object key, Object value) {
        Object old = table.put(key, value);
        count = table.size();
        return old;
    }

    public final void clear() {
        table.clear();
        count = 0;
    }

    public final Object[] keys() {
        Object[] keys = new Object[table.size()];
        int i = 0;
        // Keys come out in the Hashtable's enumeration order, which is not insertion order.
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            keys[i++] = e.nextElement();
        }
        return keys;
    }
}

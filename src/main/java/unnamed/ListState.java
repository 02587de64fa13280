/*
 * Holds a list's items in a Vector, plus a changed flag.
 */
package unnamed;

import java.util.Vector;

public final class ListState {
    public Vector items = new Vector();
    public boolean changed = false;

}

/*
 * Base list entry holding an index, which subclasses extend with one value.
 */
package unnamed;

public abstract class ListEntry {
    public int index;

    public ListEntry(ListState listState, int index) {
        this.index = index;
    }
}

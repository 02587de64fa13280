/*
 * List entry that adds an integer count to the inherited index.
 */
package unnamed;

public final class IntListEntry extends ListEntry {
    public int count;

    public IntListEntry(ListState listState, int index, int count) {
        super(listState, index);
        this.count = count;
    }
}

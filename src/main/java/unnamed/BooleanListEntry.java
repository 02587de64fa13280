/*
 * List entry that adds a boolean enabled flag to the inherited index.
 */
package unnamed;

public final class BooleanListEntry extends ListEntry {
    public boolean enabled;

    public BooleanListEntry(ListState listState, int index, boolean enabled) {
        super(listState, index);
        this.enabled = enabled;
    }
}

package unnamed;

/**
 * One group of a GroupedList: its key (item), the row of its header (index) and the number of
 * item rows that follow the header (count).
 */
public final class SelectionState
{
    public final Object item;
    /**
     * Header row of the group. Its items take rows index+1 through index+count.
     */
    public int index;
    public int count;

    public SelectionState(Object key)
    {
        // Only the key is fixed here; index and count are filled in later.
        this.item = key;
    }

    /** Groups are never collapsed here, so every group shows its items. */
    public final boolean isActive()
    {
        return true;
    }
}

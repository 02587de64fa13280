package unnamed;

import java.util.Enumeration;

/**
 * Provides grouped items to a <code>GroupedList</code> and reports changes
 * to a <code>DataChangeListener</code>.
 */
public interface GroupedDataSource
{
    /**
     * Associates the change listener with this data source.
     * @param l The listener to associate with.
     */
    public void setListener(DataChangeListener l);

    /**
     * Gets the group key object for each group in the data store.
     * @return An <code>Enumeration</code> object containing zero or more group keys.
     */
    public Enumeration groupKeys();

    /**
     * Gets the items filling a specified group.
     * @param groupKey A group key object, as returned from <code>groupKeys()</code>.
     * @return An <code>Enumeration</code> object containing zero or more items.
     */
    public Enumeration itemsForGroup(Object groupKey);

    /**
     * Applies a new filter to this <code>GroupedDataSource</code>.
     * 
     * @param filter The filter to apply.
     * @param refreshImmediately Whether to refresh right away.
     */
    public void setFilter(ItemFilter filter, boolean refreshImmediately);

    /**
     * Gets the group key corresponding to the current selection.
     * @return The group key of the current selection, or null if none was selected.
     */
    public Object currentGroupKey();

    /**
     * Sets the group key associated with the current selection.
     * 
     * @param key The group key to represent the current selection group, or null if it should
     * be empty.
     */
    public void setCurrentGroupKey(Object key);

    /**
     * Gets the currently selected item.
     * @return The current item, or null if none was selected.
     */
    public Object currentItem();

    /**
     * Sets the item associated with the current selection.
     * 
     * @param item The item to represent the current selection, or null if it should
     * be empty.
     */
    public void setCurrentItem(Object item);

    /**
     * Gets the object used to compare items within the same grouping.
     * @return The object to use for comparison.
     */
    public ObjectComparator getComparator();

    /**
     * Initiates a data source refresh.
     */
    public void refresh();

    /**
     * Resumes data processing.
     */
    public void resume();
}

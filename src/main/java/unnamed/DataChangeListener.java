package unnamed;

/**
 * Callbacks from a GroupedDataSource. GroupedList logs and swallows every failure, so
 * implementations should not rely on exceptions reaching the source.
 */
public interface DataChangeListener
{

    /**
     * Called when the data source has added an item.
     * @param groupKey
     * @param addedObject
     * @param comparer
     */
    public void onItemAdded(Object groupKey, Object addedObject, ObjectComparator comparer);

    /**
     * Called when the data source has removed an item.
     * @param groupKey
     * @param removedObject
     * @param comparer
     */
    public void onItemRemoved(Object groupKey, Object removedObject, ObjectComparator comparer);

    /**
     * Called when the data source has updated an item.
     * @param groupKey
     * @param updatedObject
     */
    public void onItemUpdated(Object groupKey, Object updatedObject);

    /**
     * Called when the data source has been reset.
     */
    public void onReset();
}

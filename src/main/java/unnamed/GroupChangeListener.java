package unnamed;

/**
 * Listens for change actions and other item operations occurring on a <code>GroupedList</code>.
 */
public interface GroupChangeListener
{
    /**
     * Indicates that the specified item has been deleted.
     * @param deletedItem an object indicating the item that has been deleted.
     */
    public void onItemDeleted(BaseItem deletedItem);

    /**
     * Indicates that the specified item has been added.
     * @param addedItem an object indicating the item that has been added.
     */
    public void onItemAdded(Object groupKey, BaseItem addedItem);

    /**
     * Indicates that the specified item has been modified.
     * @param updatedItem an object indicating the item that has been modified.
     */
    public void onItemUpdated(Object groupKey, BaseItem updatedItem);
}

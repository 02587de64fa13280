package unnamed;

/**
 * Told when an item's value changes.
 */
public interface FieldListener
{
    /**
     * Receives the item whose value has just changed.
     */
    void onItemChanged(BaseItem item);
}

package unnamed;

/**
 * Listener for changes in an item list.
 */
public interface ContentListener {
    
    /**
     * Notifies the listener that an item has been added.
     *
     * @param  item the Item that was added
     */
    public void onItemAdded(Command4 item);
    
    /**
     * Notifies the listener that an item has been removed.
     *
     * @param  item the Item that was removed
     */
    public void onItemRemoved(Command4 item);
    
    /**
     * Notifies the listener that the size has changed.
     */
    public void sizeChanged(int fromIndex, int toIndex);
}

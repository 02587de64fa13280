package unnamed;

/**
 * The server holds more items for a collection than the configured limit allows to sync at once.
 */
public final class LargeChangeSetException extends SyncException {
    public int addCount;
    public int deleteCount;
    public int changeCount;

    public LargeChangeSetException(int collectionType, int itemCount, int limit) {
        super(String.valueOf(itemCount), false);
        // addCount holds the collection type, deleteCount the item count and changeCount the
        // limit.
        this.addCount = collectionType;
        this.deleteCount = itemCount;
        this.changeCount = limit;
    }
}

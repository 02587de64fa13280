package unnamed;

/**
 * The server's answer to a MoveItemsCommand: status 3 means moved.
 */
public final class MoveItemsResult {
    /**
     * Stays 0 when the response carries no status tag.
     */
    public int status;
}

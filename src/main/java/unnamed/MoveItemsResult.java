package unnamed;

/**
 * The server's answer to a MoveItemsCommand: status 3 means moved, serverId is the new item id.
 */
public final class MoveItemsResult {
    public int status;
    public String serverId;
}

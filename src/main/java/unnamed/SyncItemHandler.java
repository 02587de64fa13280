/*
 * Receives the server adds, updates and deletes that SyncRequest parses, keyed by server id.
 */
package unnamed;

public interface SyncItemHandler {

    public void addItem(String serverId, WbxmlParser parser);

    public void updateItem(String serverId, WbxmlParser parser);

    public void deleteItem(String serverId);
}

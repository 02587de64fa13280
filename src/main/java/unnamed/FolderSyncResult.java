/*
 * Holds one parsed FolderSync reply: the new sync key, added and updated folders, and deleted
 * folder ids.
 */
package unnamed;

import java.util.Vector;

public final class FolderSyncResult {
    public String syncKey;
    public Vector addedFolders =  new Vector();
    public Vector updatedFolders = new Vector();
    public Vector deletedIds = new Vector();

    public FolderSyncResult(FolderSyncCommand command) {}
}

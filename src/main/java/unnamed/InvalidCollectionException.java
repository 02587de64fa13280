/*
 * Non-temporary sync failure whose message is the collection or folder name; collectionName
 * repeats that name, while folderName receives the collection id or folder code rather than a
 * name.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.mail.Folder;

/**
 * A collection or folder the server does not know.
 */
public final class InvalidCollectionException extends SyncException {
    public String collectionName;
    public String folderName;

    public InvalidCollectionException(SyncingCollectionMetaData collection) {
        super(collection.getName(), false);
        this.collectionName = collection.getName();
        this.folderName = collection.getCollectionId();
    }

    public InvalidCollectionException(Folder folder) {
        super(folder.name, false);
        this.collectionName = folder.name;
        this.folderName = folder.code;
    }
}

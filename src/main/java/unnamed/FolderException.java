/*
 * Sync failure naming the folder it concerns, which getFolder returns; the caller decides whether
 * it is temporary.
 */
package unnamed;

import com.melreno.mail.Folder;

/**
 * A folder the server no longer knows.
 */
public final class FolderException extends SyncException {
    private Folder folder;

    public FolderException(String message, boolean temporary, Folder folder) {
        super(message, temporary);
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }
}

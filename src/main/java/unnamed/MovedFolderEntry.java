package unnamed;

import com.melreno.mail.Folder;

/**
 * A queued move of the message with the given uid from one folder to another.
 */
public final class MovedFolderEntry {
    public final Folder sourceFolder;
    public final int slot;
    public final Folder destFolder;
    public final TaskStateListener listener;
    public final Attributes context;

    public MovedFolderEntry(Folder sourceFolder, int slot, Folder destFolder, TaskStateListener listener, Attributes context) {
        this.sourceFolder = sourceFolder;
        this.slot = slot;
        this.destFolder = destFolder;
        this.listener = listener;
        this.context = context;
    }

    /** Moves of the same message between the same folders are equal. */
    public boolean equals(Object obj) {
        if (!(obj instanceof MovedFolderEntry)) {
            return false;
        }
        MovedFolderEntry other = (MovedFolderEntry) obj;
        // Listener and context are ignored, so a repeated request for the same move is equal. Both
        // folders must be non-null.
        return this.slot == other.slot && this.sourceFolder.equals(other.sourceFolder)
                && this.destFolder.equals(other.destFolder);
    }
}

package unnamed;

import com.melreno.mail.Folder;

/**
 * A queued fetch of the full message with the given uid in a folder.
 */
public final class SimpleFolderEntry {
    public final Folder folder;
    public final int index;
    public final TaskStateListener listener;
    public final Attributes context;

    public SimpleFolderEntry(Folder folder, int index, TaskStateListener listener, Attributes context) {
        this.folder = folder;
        this.index = index;
        this.listener = listener;
        this.context = context;
    }

    /** Entries for the same folder and uid are equal. */
    public boolean equals(Object obj) {
        if (!(obj instanceof SimpleFolderEntry)) {
            return false;
        }
        SimpleFolderEntry other = (SimpleFolderEntry) obj;
        // Listener and context are left out, so two entries for the same folder and index are
        // equal. folder must not be null.
        return this.index == other.index && this.folder.equals(other.folder);
    }
}

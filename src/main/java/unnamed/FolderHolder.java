package unnamed;

import com.melreno.mail.Folder;

import java.util.Vector;

/**
 * A node of the folder tree: its folder and the child nodes below it.
 */
public final class FolderHolder {
    /**
     * Both fields start filled: a fresh Folder and an empty Vector.
     */
    public Folder folder = new Folder();
    public Vector pendingItems = new Vector();
}

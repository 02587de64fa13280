package unnamed;

import java.util.Vector;

/**
 * Task that clears the owner's background-task flag and passes the account's
 * first collection to the owner's host.
 */
final class AddItemListener implements Task
{
    private final EmailSyncCollection owner;
    private final SyncAccount folder;
    
    /**
     * @param owner the collection owning this task.
     * @param folder the account whose first collection is processed.
     */
    AddItemListener(EmailSyncCollection owner, SyncAccount folder)
    {
        this.owner = owner;
        this.folder = folder;
    }    
    
    public final void run(Attributes attr)
    {
        // Cleared first, so the flag is already false even if syncFolders throws.
        this.owner.backgroundTaskStarted = false;
        
        Vector folders = new Vector();
        // Only the collection at position 0 is passed, even if findCollection returns null.
        folders.addElement(this.folder.findCollection(0));

        this.owner.host.syncFolders(folders, 1);
    }
}

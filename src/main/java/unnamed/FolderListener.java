/*
 * Callbacks that report changes to a folder itself and to its messages, with messages identified
 * by arrays of UIDs.
 */
package unnamed;

import com.melreno.mail.Folder;

public interface FolderListener {

    public void folderChanged(Folder fld, boolean nameChanged, boolean isNewFld);
    
    public void messagesAdded(Folder fld, int[] uids);

    public void messagesRemoved(Folder fld, int[] uids);
    
    public void messagesChanged(Folder fld, int[] uids);
}

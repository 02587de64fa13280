/*
 * Holds a message together with its folder and an index, in package-visible fields.
 */
package unnamed;

import com.melreno.mail.Folder;
import com.melreno.mail.Message;

public final class MessageEntry
{
    Message message;
    Folder folder;
    int index;
    
    public MessageEntry(Message message, Folder folder, int index) {
        this.message = message;
        this.folder = folder;
        this.index = index;
    }
}

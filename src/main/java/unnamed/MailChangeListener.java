/*
 * Receives uid arrays for messages added, changed or removed in a folder, plus general
 * email-change signals.
 */
package unnamed;

import com.melreno.mail.Folder;

public interface MailChangeListener {

    void messagesAdded(Folder folder, int[] uids);

    void messagesChanged(Folder folder, int[] uids);

    void messagesRemoved(Folder folder, int[] uids);

    void emailChanged();
}

package unnamed;

import com.melreno.mail.Folder;

public final class DraftsFolderModel extends AbstractMessageModel
{
    public DraftsFolderModel(MailManager app)
    {
        super(app);
    }

    /**
     * Does nothing for drafts.
     */
    public final void emailChanged()
    {
        return;
    }

    public final void onShow()
    {
        // Registers for folder changes here; onHide unregisters.
        app.addListener(this);

        // If there is no message list yet, create one.
        if(messageList == null)
        {         
            // Only one list is created; it lives until onHide drops it.
            messageList = new DraftsFolderList(app);
            messageList.resume();
            addListener((ReloadListener) messageList);
        }
    }

    /**
     * Stops listening for folder changes and drops the message list.
     */
    public final void onHide()
    {
        app.removeListener(this);
        // After this, messageList is null, so the folder callbacks below would throw until onShow
        // runs again.
        if(messageList != null)
        {
            removeListener((ReloadListener) messageList);

            messageList = null;
        }
    }

    /**
     * Reloads the list after messages were added.
     * @param f the folder
     * @param uid the affected messages
     */
     public final void messagesAdded(Folder f, int[] uid)
    {
         ((DraftsFolderList)messageList).onReset();
    }

    /**
     * Reloads the list after messages were changed.
     * @param f the folder
     * @param uid the affected messages
     */
    public final void messagesChanged(Folder f, int[] uid)
    {
         ((DraftsFolderList)messageList).onReset();
    }

    /**
     * Reloads the list after messages were removed.
     * @param f the folder
     * @param uid the affected messages
     */
    public final void messagesRemoved(Folder f, int[] uid)
    {
       ((DraftsFolderList)messageList).onReset();
    }

}

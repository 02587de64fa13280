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

    public final void onHide()
    {
        // Registers for folder changes here; onShow unregisters.
        app.addListener(this);

        // If there is no message list yet, create one.
        if(messageList == null)
        {         
            // Only one list is created; it lives until onShow drops it.
            messageList = new DraftsFolderList(app);
            messageList.resume();
            addListener((ReloadListener) messageList);
        }
    }

    /**
     * Stops listening for folder changes and drops the message list.
     */
    public final void onShow()
    {
        app.removeListener(this);
        // After this, messageList is null, so the folder callbacks below would throw until onHide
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

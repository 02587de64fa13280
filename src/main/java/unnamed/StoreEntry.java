package unnamed;

import com.melreno.mail.MessageSummary;

/** Utility class that associates a MailStore with a reference count value. */
public final class StoreEntry
{
    /**
     * Cached store and its state; all fields are guarded by MailStoreFactory's lock.
     */
    public FolderMessageStore store = null;
    public int refCount = 0;
    public boolean closeOnReturn = false;
    public long lastUsed = 0;
    public int unseenCount = 0;
    public MessageSummary[] summaries = new MessageSummary[0];
}

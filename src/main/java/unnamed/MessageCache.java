package unnamed;

import java.util.Hashtable;

/**
 * Full messages of one folder kept in memory by uid.
 */
public final class MessageCache {
    private final Hashtable messages = new Hashtable();

    public final MailMessage get(int uid) {
        return (MailMessage) messages.get(new Integer(uid));
    }

    public final void put(MailMessage message) {
        // Keyed by uid, so a later message with the same uid replaces the earlier.
        messages.put(new Integer(message.getUid()), message);
    }

    public final void remove(int uid) {
        messages.remove(new Integer(uid));
    }
}

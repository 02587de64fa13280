/*
 * Message list whose rows come from the account's pending outbox instead of a folder, always bound
 * without the sender; the constructor loads it at once through onReset.
 */
package unnamed;

import java.util.Enumeration;

public class AllMessagesList extends MessageListModel {
    public AllMessagesList(MailManager mailManager) {
        super(mailManager);
        onReset();
    }

    protected Enumeration fetchMessages() {
        return this.account.getPendingOutbox().elements();
    }

    protected boolean showsSender() {
        return false;
    }
}

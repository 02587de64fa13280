/*
 * Lets one EmailItem parse a full message from the parser, then gives it the server id as its
 * entry id.
 */
package unnamed;

public class FullMessageFetcher {

    public final EmailItem store;

    public FullMessageFetcher(EmailSyncCollection controller, EmailItem let) {
        this.store = let;
    }

    public void applyFullMessage(String serverId, WbxmlParser parser) {
            this.store.parseResponse(parser);
            this.store.setEntryId(serverId);
    }
}

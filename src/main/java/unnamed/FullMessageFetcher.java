package unnamed;

import java.io.IOException;

public class FullMessageFetcher {

    public final EmailItem store;

    public FullMessageFetcher(EmailSyncCollection controller, EmailItem let) {
        this.store = let;
    }

    /**
     * An IOException while parsing is logged and turned into a SyncException, which parseResponse
     * in SyncRequest does not catch.
     */
    public void applyFullMessage(String serverId, WbxmlParser parser) {
        try {
            this.store.parseResponse(parser);
            this.store.setEntryId(serverId);
        }

        catch (IOException e) {
            Log.errorWithCause("IOException fetching full message", e);
            throw new SyncException(Translations.getString(86) + "\n\r" + e.getMessage(), false);
        }
    }
}

/*
 * Builds one WBXML Sync command for a single collection and reads the server's reply. writeRequest
 * writes the sync key and collection id, client ids on an initial sync, a request for server
 * changes, body options once the key is past "0", and the client's ChangeRecords, with each add or
 * update written by its SyncItem. parseResponse passes server adds, changes and deletes to the
 * item handler, maps client ids to server ids for accepted adds, hands full messages to the
 * fetcher, and keeps the new key in a SyncState2 that getResult returns. Config and serverInfo
 * must be set before writing.
 */
package unnamed;

import com.melreno.airsync.api.ChangeRecord;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SyncRequest extends Command2 {

    /**
     * Compared with "email" ignoring case to choose body options, and written as tag 16 only for
     * protocol version 2 or lower.
     */
    private String collectionClass;

    /**
     * The value "0" marks an initial sync: client ids are sent only then, and body options only
     * after it.
     */
    private String syncKey;

    private String collectionId;

    private static String commandName = "Sync";

    /**
     * Set by initResult or parseResponse; null until one of them runs.
     */
    private SyncState2 result;

    /**
     * Must be set before parsing a reply that holds commands, since adds, updates and deletes are
     * passed to it directly.
     */
    private SyncItemHandler itemHandler;

    /**
     * May stay null; full messages in the reply are then not applied to any item.
     */
    private FullMessageFetcher fullFetcher;

    /**
     * When false, no request for server changes is written, and client ids are skipped for
     * protocol version 3 and above.
     */
    private boolean fetchChanges = true;

    /**
     * ChangeRecord objects to send; null or empty writes no changes block.
     */
    private Vector changes;

    /**
     * -1 means not yet set; the first writeRequest copies config.windowSize into it.
     */
    private int windowSize = -1;

    private int filterType = -1;

    /**
     * 1 asks for HTML bodies for email collections; any other value asks for plain text.
     */
    private int bodyMode = 0;

    public final void setItemHandler(SyncItemHandler itemHandler) {
        this.itemHandler = itemHandler;
    }

    public final void setFullFetcher(FullMessageFetcher fetcher) {
        this.fullFetcher = fetcher;
    }

    /**
     * Must hold Integer values, each written as one token during an initial sync.
     */
    private Vector clientIds;

    /**
     * Creates a sync request for one collection. Client ids, the item handler and the full message fetcher are set
     * through their own setters. If no change records are passed in, only the changes from the server are
     * requested; if fetchChanges is false, only the client changes are submitted to the server.
     */
    public SyncRequest(String theCollectionClass, String syncKey, String collectionId, boolean fetchChanges,
            Vector changes, int filterType, int bodyMode) {

        this.collectionClass = theCollectionClass;

        this.syncKey = syncKey;

        this.collectionId = collectionId;

        this.fetchChanges = fetchChanges;

        this.changes = changes;

        this.filterType = filterType;

        this.bodyMode = bodyMode;
    }

    public final void setClientIds(Vector ids) {
        this.clientIds = ids;
    }

    public final String getCommandName() {
        return SyncRequest.commandName;
    }

    public final Object getResult() {
        return this.result;
    }

    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        // Requests as many server items as config.maxItemsPerSync allows.
        this.writeRequest(writer, this.config.maxItemsPerSync);
    }

    protected final void writeRequest(WbxmlWriter writer, int numItemsToRequest) throws IOException {
        if (writer == null) {
            throw new NullPointerException("writer is null in writeRequest");
        }

        if (config == null) {
            throw new IllegalStateException("config not set prior to calling writeRequest");
        }

        if (this.syncKey == null) {
            throw new IllegalStateException("syncKey not set prior to calling writeRequest");
        }

        if (serverInfo == null) {
            throw new IllegalStateException("serverInfo not set prior to calling writeRequest");
        }

        // Fills the window size once; a later call keeps the value already copied.
        if (this.windowSize == -1) {
            this.windowSize = this.config.windowSize;
        }

        // Opens three nested elements, 5, 28 and 15, which the three end tags at the bottom close
        // in reverse order. Every tag opened in between must be closed before them.
        writer.writeStartTag(5);

        boolean fetchChangesOfChanges = this.fetchChanges;

        writer.writeStartTag(28);
        writer.writeStartTag(15);

        // The collection class is written only for protocol version 2 or lower; the sync key and
        // id follow for every version.
        if (this.serverInfo.protocolVersion <= 2) {
            writer.writeAttribute(16, this.collectionClass);
        }

        writer.writeAttribute(11, this.syncKey);

        writer.writeAttribute(18, this.collectionId);

        // client ids are only sent with the initial sync key
        if ((this.serverInfo.protocolVersion == 2)
                || ((this.serverInfo.protocolVersion >= 3) && (this.fetchChanges)))
            if ((this.clientIds != null) && (this.clientIds.size() > 0) && this.syncKey.equals("0")) {
                if (Log.isDebugEnabled()) {
                    Log.debug("Initial sync");
                }
                // Each client id becomes a bare token inside tag 32; a non-Integer element throws
                // ClassCastException.
                writer.writeStartTag(32);

                for (int i = 0; i < this.clientIds.size(); i++) {
                    writer.writeToken(((Integer) this.clientIds.elementAt(i)).intValue());
                }

                writer.writeEndTag();
            }

        // Token 30 is written only for protocol version 2 or lower.
        if (this.serverInfo.protocolVersion <= 2) {
            writer.writeToken(30);
        }

        if (fetchChangesOfChanges) {
            if (Log.isDebugEnabled()) {
                Log.debug("Requesting server changes");
            }

            // Both branches end with the item count as tag 21. They differ in writing tag 19
            // either as an attribute with value "1" or as a bare token.
            if ((this.serverInfo.protocolVersion > 2) && (this.serverInfo.protocolVersion < 3)) {
                writer.writeAttribute(19, "1");

                writer.writeIntAttribute(21, numItemsToRequest);
            } else {
                writer.writeToken(19);

                writer.writeIntAttribute(21, numItemsToRequest);
            }

        }

        // Body options go only into requests after the initial sync, once the key is no longer
        // "0".
        if (!this.syncKey.equals("0")) {
            writer.writeStartTag(23);

            // filterType is written unchanged from the constructor.
            writer.writeIntAttribute(24, this.filterType);

            if (this.serverInfo.protocolVersion == 1) {

                // Protocol version 1 sends truncation as a bucket number rather than a byte count.
                // Non-email collections always get tag 25 value "5", HTML email gets tag 35, and
                // plain email gets tag 25.
                if (!this.collectionClass.equalsIgnoreCase("email")) {
                    writer.writeAttribute(25, "5");
                } else if (this.bodyMode == 1) {
                    // HTML buckets: a size below 4096 gives 0, then upper bounds of 5, 7, 10, 20,
                    // 50 and 100 KB give 1 to 6, and anything larger gives 7. For example, 6000
                    // bytes is not below 5120 but is below 7168, so 2 is written.
                    if (this.config.htmlTruncationSize < 4096) {
                        writer.writeIntAttribute(35, 0);
                    } else {
                        if (this.config.htmlTruncationSize < 5 * 1024) {
                            writer.writeIntAttribute(35, 1);
                        } else if (this.config.htmlTruncationSize < 7 * 1024) {
                            writer.writeIntAttribute(35, 2);
                        } else if (this.config.htmlTruncationSize < 10 * 1024) {
                            writer.writeIntAttribute(35, 3);
                        } else if (this.config.htmlTruncationSize < 20 * 1024) {
                            writer.writeIntAttribute(35, 4);
                        } else if (this.config.htmlTruncationSize < 50 * 1024) {
                            writer.writeIntAttribute(35, 5);
                        } else if (this.config.htmlTruncationSize < 100 * 1024) {
                            writer.writeIntAttribute(35, 6);
                        } else {
                            writer.writeIntAttribute(35, 7);
                        }
                    }
                } else {

                    // Plain text buckets: a size below 512 gives 0, then upper bounds of 1, 2, 5,
                    // 10, 20, 50 and 100 KB give 1 to 7, and larger sizes give 8. For example,
                    // 3000 bytes falls below 5120 and writes 3.
                    if (this.config.plainTruncationSize < 512) {
                        writer.writeIntAttribute(25, 0);
                    } else if (this.config.plainTruncationSize < 1024) {
                        writer.writeIntAttribute(25, 1);
                    } else if (this.config.plainTruncationSize < 2048) {
                        writer.writeIntAttribute(25, 2);
                    } else if (this.config.plainTruncationSize < 5 * 1024) {
                        writer.writeIntAttribute(25, 3);
                    } else if (this.config.plainTruncationSize < 10 * 1024) {
                        writer.writeIntAttribute(25, 4);
                    } else if (this.config.plainTruncationSize < 20 * 1024) {
                        writer.writeIntAttribute(25, 5);
                    } else if (this.config.plainTruncationSize < 50 * 1024) {
                        writer.writeIntAttribute(25, 6);
                    } else if (this.config.plainTruncationSize < 100 * 1024) {
                        writer.writeIntAttribute(25, 7);
                    } else {
                        writer.writeIntAttribute(25, 8);
                    }
                }

                // Tag 34 is "2" only for HTML email and "0" otherwise, the same test that chose
                // tag 35 over tag 25 above.
                if ((this.bodyMode == 1) && (this.collectionClass.equalsIgnoreCase("email"))) {

                    writer.writeAttribute(34, "2");
                } else {
                    writer.writeAttribute(34, "0");
                }

            } else {

                // Later versions wrap the body type and size in element 4357: type 2 for HTML
                // email, otherwise 1.
                writer.writeStartTag(4357);

                if ((this.bodyMode == 1) && (this.collectionClass.equalsIgnoreCase("email"))) {
                    writer.writeIntAttribute(4358, 2);
                } else {
                    writer.writeIntAttribute(4358, 1);
                }

                // Non-email collections always ask for 256 bytes. Email uses the configured HTML
                // or plain size in bytes, unbucketed.
                if (!this.collectionClass.equalsIgnoreCase("email")) {
                    writer.writeIntAttribute(4359, 256);
                } else if (this.bodyMode == 1) {
                    writer.writeIntAttribute(4359, this.config.htmlTruncationSize);
                } else {
                    writer.writeIntAttribute(4359, this.config.plainTruncationSize);
                }

                writer.writeEndTag();
            }

            // Tag 27 "1" is written for every version before tag 23 is closed.
            writer.writeAttribute(27, "1");

            writer.writeEndTag();
        }

        // write the client changes if any
        if ((this.changes != null) && (this.changes.size() > 0)) {
            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuffer().append("Writing ").append(this.changes.size()).append("client changes").toString());
            }

            // Tag 22 opens only with the first record that has data, so if every record lacks data
            // no empty block is written; the check after the loop closes it only if it was opened.
            boolean addContentChanges = false;

            for (final Enumeration i = this.changes.elements(); i.hasMoreElements();) {

                final ChangeRecord record = (ChangeRecord) i.nextElement();

                // A null record is logged and skipped; the remaining records are still written.
                if (record == null) {
                    Log.error("Error syncing client changes.  ChangeRecord is null");
                    continue;
                }

                // Tracks whether an add, change, delete or fetch element was opened for this
                // record, so its end tag is written only then.
                boolean tagWritten = false;

                SyncItem item = null;

                // State 1 is an add: element 7 carries the record id as tag 12, followed by the
                // item's own content. The data must be a SyncItem here, or the cast throws
                // ClassCastException.
                if (record.getState() == 1) {
                    if (Log.isDebugEnabled()) {
                        Log.debug(new StringBuffer().append("Writing new record: ").append(record.toString()).toString());
                    }

                    final Object data = record.getData();

                    if (data != null) {
                        if (addContentChanges == false) {
                            writer.writeStartTag(22);
                            addContentChanges = true;
                        }

                        item = (SyncItem) data;
                        writer.writeStartTag(7);
                        writer.writeAttribute(12, record.getRecordId());
                        tagWritten = true;
                    } else {
                        Log.error("ChangeRecord for add has no data.");
                    }
                } else if (record.getState() == 0) {
                    if (Log.isDebugEnabled()) {
                        Log
                                .debug(new StringBuffer().append("Writing updated record: ").append(
                                        record.toString()).toString());
                    }
                    // State 0 is an update: element 8 carries the item's entry id as tag 13 and
                    // then its content.
                    final Object data = record.getData();

                    if (data != null) {
                        if (addContentChanges == false) {
                            writer.writeStartTag(22);
                            addContentChanges = true;
                        }

                        item = (SyncItem) data;
                        writer.writeStartTag(8);
                        writer.writeAttribute(13, item.getEntryId());
                        tagWritten = true;
                    } else {
                        Log.error("ChangeRecord for update has no data.");
                    }
                } else if (record.getState() == 2) {
                    if (Log.isDebugEnabled()) {
                        Log.debug(new StringBuffer().append("Writing deleted record: ").append(record.toString()).toString());
                    }
                    // State 2 is a delete: element 9 carries only the data's toString as tag 13,
                    // with no item content.
                    final Object data = record.getData();

                    if (data != null) {
                        if (addContentChanges == false) {
                            writer.writeStartTag(22);
                            addContentChanges = true;
                        }

                        writer.writeStartTag(9);
                        writer.writeAttribute(13, data.toString());
                        tagWritten = true;
                    } else {
                        Log.error("ChangeRecord for delete has no data.");
                    }
                } else if (record.getState() == 4) {
                    if (Log.isDebugEnabled()) {
                        Log.debug(new StringBuffer().append("Fetching record: ").append(record.toString()).toString());
                    }

                    // State 4 requests a fetch: element 10 carries the data's text as tag 13 and
                    // no content.
                    final Object data = record.getData();

                    if (data != null) {
                        if (addContentChanges == false) {
                            writer.writeStartTag(22);
                            addContentChanges = true;
                        }

                        writer.writeStartTag(10);
                        writer.writeAttribute(13, record.getData().toString());
                        tagWritten = true;
                    } else {
                        Log.error("ChangeRecord for fetch has no data.");
                    }
                } else {
                    // Any other state is logged and skipped without writing tags.
                    Log.error(new StringBuffer().append("Unexpected ChangeRecordState ").append(record.getState()).toString());
                }

                // Only adds and updates set item, so only they get a body, written inside their
                // still-open element.
                if (item != null) {
                    item.writeTo2(writer, this.serverInfo);
                }

                if (tagWritten == true) {
                    writer.writeEndTag();
                }
            }

            if (addContentChanges == true) {

                writer.writeEndTag();
            }

        }
        // Closes elements 15, 28 and 5 opened at the start.
        writer.writeEndTag();
        writer.writeEndTag();
        writer.writeEndTag();
    }

    /**
     * Gives getResult a state carrying the request's own sync key and an empty responses table
     * until parseResponse replaces it.
     */
    protected final void initResult() {
        final SyncState2 state = new SyncState2();

        state.syncKey = this.syncKey;

        this.result = state;
    }

    /**
     * Reads every remaining node of the reply. A SyncException from the item handler is caught per
     * item so later items are still processed, and the last one is rethrown after the result is
     * stored.
     */
    protected final void parseResponse(WbxmlParser parser) {
        final SyncState2 ret = new SyncState2();

        final Hashtable responses = ret.responses;

        SyncException syncException = null;

        while (parser.readNext()) {
            switch (parser.nodeType) {
            case 1:
                switch (parser.getFullTagId()) {
                case 11:
                    parser.readNext();

                    // If the reply has no tag 11, the result's sync key stays null.
                    ret.syncKey = parser.text;

                    break;

                case 22:

                    // Commands are read with nextAtDepth bounded by the depth of tag 22.
                    int commadsDepth = parser.getDepth();

                    while (parser.nextAtDepth(commadsDepth)) {
                        switch (parser.nodeType) {
                        case 1:
                            switch (parser.getFullTagId()) {
                            case 7: {
                                // The two reads assume the server id element is the first child
                                // and its text follows at once. The third read steps past that
                                // text before the handler reads the item's remaining content.
                                parser.readNext();
                                parser.readNext();

                                final String serverId = parser.text;

                                parser.readNext();

                                try {
                                    this.itemHandler.addItem(serverId, parser);
                                } catch (SyncException e) {
                                    Log.error(new StringBuffer().append("Error adding item with serverId ")
                                            .append(serverId).append(". ").append(e.getMessage()).toString());
                                    // Only the most recent failure is kept; earlier ones are
                                    // logged but not rethrown.
                                    syncException = e;
                                }

                                break;
                            }

                            case 8: {
                                // Same layout as an add: the server id comes from the first
                                // child's text, and the parser then goes to the handler.
                                parser.readNext();
                                parser.readNext();

                                final String serverId = parser.text;

                                parser.readNext();

                                try {
                                    this.itemHandler.updateItem(serverId, parser);
                                } catch (SyncException e) {
                                    Log.error(new StringBuffer().append("Error modifying item with serverId ")
                                            .append(serverId).append(". ").append(e.getMessage()).toString());
                                    syncException = e;
                                }

                                break;
                            }

                            case 9:
                            case 33: {
                                // Tags 9 and 33 both delete. There is no third read because the
                                // handler gets only the server id.
                                parser.readNext();
                                parser.readNext();

                                final String serverId = parser.text;

                                try {
                                    this.itemHandler.deleteItem(serverId);
                                } catch (SyncException e) {
                                    Log.error(new StringBuffer().append("Error deleting item with serverId ")
                                            .append(serverId).append(".").append(e.getMessage()).toString());
                                    syncException = e;
                                }

                                break;
                            }

                            default:

                            }
                        }
                    }

                    break;

                case 6:

                    // Tag 6 holds the server's replies to client adds and fetches, each child read
                    // with its own depth.
                    int depth = parser.getDepth();

                    while (parser.nextAtDepth(depth)) {
                        switch (parser.nodeType) {
                        case 1:
                            // Declared per child element, so each add or fetch reply starts from
                            // null.
                            String serverId = null;

                            int childDepth = parser.getDepth();

                            switch (parser.getFullTagId()) {
                            case 7:
                                String clientId = null;

                                // -1 marks a missing status, which the check below treats as a
                                // failure.
                                int status = -1;

                                while (parser.nextAtDepth(childDepth)) {
                                    switch (parser.nodeType) {
                                    case 1:
                                        switch (parser.getFullTagId()) {
                                        case 12:
                                            parser.readNext();
                                            clientId = parser.text;
                                            break;

                                        case 13:
                                            parser.readNext();
                                            serverId = parser.text;
                                            break;

                                        case 14:
                                            parser.readNext();
                                            status = Integer.parseInt(parser.text);
                                            break;
                                        }
                                    }
                                }

                                // An add reply is stored only with status 1 and non-blank server
                                // and client ids. Otherwise the three values are logged; for
                                // example, status 3 with both ids present still gives only a
                                // warning.
                                if ((status != 1) || StringUtil3.isBlank(serverId)
                                        || StringUtil3.isBlank(clientId)) {
                                    final StringBuffer buffy = new StringBuffer(
                                            "Unexpected content in <Responses>:");

                                    buffy.append(new StringBuffer().append("\nStatus: ").append(status).toString());

                                    buffy
                                            .append(new StringBuffer().append(
                                                    "\nServerID: ")
                                                    .append(serverId).toString());
                                    buffy
                                            .append(new StringBuffer().append(
                                                    "\nClientID: ")
                                                    .append(clientId).toString());

                                    Log.warn(buffy.toString());

                                } else {
                                    // Keyed by client id; a repeated client id replaces the
                                    // earlier server id in the Hashtable.
                                    responses.put(clientId, serverId);
                                }

                                break;

                            case 10:
                                while (parser.nextAtDepth(childDepth)) {
                                    switch (parser.nodeType) {
                                    case 1:
                                        switch (parser.getFullTagId()) {
                                        case 13:
                                            parser.readNext();
                                            serverId = parser.text;
                                            break;

                                        case 14:
                                            parser.readNext();
                                            // The fetch status is parsed and dropped; non-numeric
                                            // text throws NumberFormatException.
                                            Integer.parseInt(parser.text);
                                            break;

                                        case 29:
                                            // The fetcher gets the server id read so far, so tag
                                            // 13 must come before tag 29 or the id passed is null.
                                            if (this.fullFetcher != null) {
                                                this.fullFetcher.applyFullMessage(serverId, parser);
                                            }
                                            break;
                                        }
                                    }
                                }

                                break;

                            default:

                            }
                        }
                    }

                    break;

                case 14:
                    parser.readNext();

                    // A status at the top level is kept for the caller.
                    checkStatus(parser.text);

                    break;

                case 20:
                    // Marks that the server has more changes; the case then falls through to
                    // default, which does nothing.
                    ret.moreAvailable = true;

                default:
                }
            }
        }

        // Stored before the rethrow, so getResult still returns the new key and the responses read
        // even when a handler failed.
        this.result = ret;

        // the last failure on a server change is reported once the whole response has been read
        if (syncException != null) {
            throw syncException;
        }
    }
}

/*
 * Moves one item between server folders. The constructor stores the three ids, writeRequest writes
 * them inside two nested start tags, and parseResponse reads a numeric status into the
 * MoveItemsResult that getResult returns; getResult gives null until a response has been parsed.
 */
package unnamed;

import java.io.IOException;

/**
 * Moves one item from a folder to another on the server.
 */
public final class MoveItemsCommand extends Command2 {
    private final String sourceFolderId;
    private final String serverId;
    private final String destFolderId;
    private MoveItemsResult result;

    public MoveItemsCommand(String sourceFolderId, String serverId, String destFolderId) {
        this.sourceFolderId = sourceFolderId;
        this.serverId = serverId;
        this.destFolderId = destFolderId;
    }

    public final String getCommandName() {
        return "MoveItems";
    }

    public final Object getResult() {
        return result;
    }

    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        // Each writeEndTag below closes the innermost open tag, so these calls must stay paired
        // and in this order.
        writer.writeStartTag(0x505);
        writer.writeStartTag(0x506);
        writer.writeAttribute(0x507, serverId);
        writer.writeAttribute(0x508, sourceFolderId);
        writer.writeAttribute(0x509, destFolderId);
        writer.writeEndTag();
        writer.writeEndTag();
    }

    /** Reads the item's status (3 = moved). */
    protected final void parseResponse(WbxmlParser parser) {
        MoveItemsResult moved = new MoveItemsResult();
        // The last matching tag's text wins, and text that is not a number makes parseInt throw
        // NumberFormatException.
        while (parser.readNext()) {
            if (parser.nodeType == 1 && parser.getFullTagId() == 0x50B) {
                parser.readNext();
                moved.status = Integer.parseInt(parser.text.trim());
            }
        }
        result = moved;
    }
}

/*
 * Sends the user's answer to a meeting request and reads back the server's status. The constructor
 * fills a SyncRequest2, writeRequest serializes it with serverInfo, and parseResponse builds the
 * MeetingResponseResult that getResult returns; getResult gives null until a response has been
 * parsed.
 */
package unnamed;

import java.io.IOException;

/**
 * Accepts (1), tentatively accepts (2) or declines (3) a meeting request on the server.
 */
public final class MeetingResponseCommand extends Command2 {
    private final SyncRequest2 request = new SyncRequest2();
    private MeetingResponseResult result;

    /**
     * The answer code is stored in the request's status field and sent as given, with no range
     * check.
     */
    public MeetingResponseCommand(String requestId, String collectionId, short userResponse) {
        request.clientId = requestId;
        request.serverId = collectionId;
        request.status = userResponse;
    }

    public final String getCommandName() {
        return "MeetingResponse";
    }

    public final Object getResult() {
        return result;
    }

    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        request.writeTo2(writer, serverInfo);
    }

    /** Reads the status (1 = done). */
    protected final void parseResponse(WbxmlParser parser) {
        MeetingResponseResult response = new MeetingResponseResult();
        // Every node is read to the end, so when the tag appears more than once the last status
        // wins; with none, status stays 0.
        while (parser.readNext()) {
            if (parser.nodeType == 1 && parser.getFullTagId() == 0x80B) {
                parser.readNext();
                response.status = Integer.parseInt(parser.text.trim());
            }
        }
        result = response;
    }
}

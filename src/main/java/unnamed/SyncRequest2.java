/*
 * Sync item that only writes output: writeTo2 emits a status, a server id and a client id. The
 * other SyncItem methods do nothing or return null.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;

import java.io.IOException;

public final class SyncRequest2 extends SyncItem {
    public int status;
    public String clientId;
    public String serverId = "";

    public final void reset() {
    }

    public final void writeTo2(WbxmlWriter writer, ServerInfo serverInfo) throws IOException {
        // Tag 2057 nests inside 2055, and the two writeEndTag calls close them innermost first.
        writer.writeStartTag(2055);
        writer.writeStartTag(2057);
        writer.writeIntAttributeIfPresent(2060, status);
        writer.writeAttributeIfPresent(2054, serverId);
        writer.writeAttributeIfPresent(2056, clientId);
        writer.writeEndTag();
        writer.writeEndTag();
    }

    public final void setEntryId(String s) {
    }

    public final String getEntryId() {
        return null;
    }

    public final void parseResponse(WbxmlParser parser) {
    }

    public final void setSourceId(String s) {
    }
}

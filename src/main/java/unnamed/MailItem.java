package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.mail.Message;

import java.io.IOException;
import java.util.Date;

public final class MailItem extends SyncItem {

    private boolean read;

    public String entryId;

    private String flagStatus;

    /**
     * flagStatus holds the message's flags in decimal text, and writeTo2 compares it with "1" and
     * "2".
     */
    public final void loadFromMessage(Message message) {
        this.read = message.isFlagSet(1);

        this.flagStatus = String.valueOf(message.getFlags());

        message.getPriority();
    }

    public final void reset() {
    }

    public final void parseResponse(WbxmlParser parser) {
    }

    public final String getEntryId() {
        return this.entryId;
    }

    public final void setSourceId(String sourceId) {
    }

    public final void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Version 1 receives only the read state; later versions also get tag 570 with the flag status
     * value.
     */
    public final void writeTo2(WbxmlWriter writer, ServerInfo serverInfo) throws IOException {
        writer.writeStartTag(29);

        writer.writeAttributeIfPresent(533, this.read ? "1" : "0");

        if (serverInfo.protocolVersion != 1) {
            writer.writeStartTag(570);

            writer.writeAttributeIfPresent(571, this.flagStatus);

            // flagStatus must be set through loadFromMessage first, or equals throws
            // NullPointerException.
            if (this.flagStatus.equals("2")) {
                writer.writeAttribute(573, "for follow-up");
            } else if (this.flagStatus.equals("1")) {
                // Value 1 is stamped with the current time in the pattern shown.
                final Date date = new Date();

                final String dateStr = DateFormatter.format(date, "yyyy-MM-ddTHH:mm:ss.000Z");

                writer.writeAttribute(574, dateStr);
            }

            writer.writeEndTag();
        }

        writer.writeEndTag();
    }
}

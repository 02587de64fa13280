/*
 * Base type for items sent in and read from sync requests. Subclasses write their content as WBXML
 * with writeTo2, read server data through parseResponse, and carry an entry id. parseFlagValue is
 * a shared helper that reads one nested element and returns a flag status text.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;

import java.io.IOException;

public abstract class SyncItem {

    abstract public void writeTo2(WbxmlWriter writer, ServerInfo serverInfo)
            throws IOException;

    abstract public void parseResponse(WbxmlParser parser);

    abstract public void reset();

    abstract public String getEntryId();

    abstract public void setSourceId(String s);

    abstract public void setEntryId(String entryId);

    /**
     * Reads the enclosed node.
     * @param parser
     * @return The text of tag 4363 when tag 4358 holds 1 (or is missing), otherwise an empty string
     */
    protected static String parseFlagValue(WbxmlParser parser) {
        // Starts true, so a missing 4358 tag returns the 4363 text. Any 4358 value other than 1
        // turns the result into an empty string.
        boolean enabled = true;

        String status = "";

        final int depth = parser.getDepth();

        while (parser.readNext()) {
            if (((parser.nodeType == 3) && (depth == parser.getDepth()))
                    || (depth > parser.getDepth())) {
                break;
            }

            if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {

                case 4358:
                    parser.readNext();

                    enabled = Integer.parseInt(parser.text) == 1;

                    break;

                case 4363:
                    parser.readNext();

                    status = parser.text;

                    break;

                default:
                }
            }

        }

        if (enabled) {
            return status;
        } else {
            return "";
        }
    }
}

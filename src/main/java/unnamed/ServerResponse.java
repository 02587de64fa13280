/*
 * Reads a list of response entries from a WBXML stream into ServerResponse objects, each holding a
 * server id, client id and numeric status. parseResponses walks the children of the current
 * element, hands each entry tag to parseResponse and logs a warning for any other tag.
 * parseResponse fills one object from its child tags. Both stop when they leave the element they
 * started in.
 */
package unnamed;

import java.util.Vector;

/**
 * Server id, client id and status of one entry of a response.
 */
public final class ServerResponse {

    String serverId = null;

    String clientId = null;

    int status = 0;

    public static Vector parseResponses(WbxmlParser parser) {
        Vector ret = new Vector();

        int depth = parser.getDepth();

        while (parser.readNext()) {
            // The loop ends at node type 3 at the starting depth, or at any node shallower than
            // it, so reading never runs past this element's content.
            if (((parser.nodeType == 3) && (depth == parser.getDepth()))
                    || (depth > parser.getDepth())) {
                break;
            }

            if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {

                case 517:
                case 4367:
                    ret.addElement(ServerResponse.parseResponse(parser));

                    break;

                default:
                    Log.warn(Translations.getString(270));

                }
            }

        }

        return ret;
    }

    private static ServerResponse parseResponse(WbxmlParser parser) {
        ServerResponse ret = new ServerResponse();

        int depth = parser.getDepth();

        while (parser.readNext()) {
            if (((parser.nodeType == 3) && (depth == parser.getDepth()))
                    || (depth > parser.getDepth())) {
                break;
            }

            if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {

                case 520:
                case 4364:
                    parser.readNext();

                    // Integer.parseInt throws NumberFormatException if the status text is not a
                    // number. An entry with no status tag keeps 0, and missing ids stay null.
                    ret.status = Integer.parseInt(parser.text);

                    break;

                case 528:
                case 4368:
                    parser.readNext();

                    ret.serverId = parser.text;

                    break;

                case 519:
                case 4369:
                    parser.readNext();

                    ret.clientId = parser.text;

                    break;

                case 522:
                case 4370:
                    parser.readNext();

                    break;

                default:

                }
            }

        }

        return ret;
    }

}

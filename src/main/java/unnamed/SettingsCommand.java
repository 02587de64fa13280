/*
 * Requests settings by writing a 4637 element that holds a single 4615 token. From the reply, it
 * collects into a Vector the text of every 4639 element found inside 4638 sections of the 4637
 * element. Status values at the top level and inside 4637 are passed to checkStatus, and all other
 * tags are ignored.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>Settings command; collects the entry texts found in the response.
 */
public final class SettingsCommand extends Command2 {

    private Vector folders;

    public final String getCommandName() {
        return "Settings";
    }

    /**
     * Null until parseResponse has run.
     */
    public final Object getResult() {
        return folders;
    }

    protected final void parseResponse(WbxmlParser data) {
        // A new Vector is made on each parse, so the result holds only the latest response's
        // entries; duplicates are kept in arrival order.
        folders = new Vector();
        while (data.readNext()) {
            if (data.nodeType != 1) continue; // only start tags are handled

            switch (data.getFullTagId()) {
                case 4614: // status
                    data.readNext();
                    checkStatus(data.text);
                    break;
                case 4637: {
                    final int depthF = data.getDepth();
                    // Steps through the content of the 4637 element, with the walk bounded by
                    // depthF through nextAtDepth.
                    while (data.nextAtDepth(depthF))
                        if (data.nodeType == 1) {
                            switch (data.getFullTagId()) {
                                case 4614: { // status
                                    data.readNext();
                                    checkStatus(data.text);
                                    break;
                                }
                                case 4638: {
                                    final int dpth = data.getDepth(); // eat whole
                                    // section
                                    while (data.readNext()
                                            && ((data.nodeType != 3) || (dpth != data.getDepth()))
                                            && (dpth <= data.getDepth()))
                                        if (data.nodeType == 1) {
                                            switch (data.getFullTagId()) {
                                                case 4639:
                                                    data.readNext();
                                                    folders.addElement(data.text);
                                                    break;
                                            }
                                        }
                                    break;
                                }
                            }
                        }
                    break;
                }
            } // switch
        } // while
    }

    protected final void writeRequest(WbxmlWriter data) throws IOException {
        data.writeStartTag(4613);
        data.writeStartTag(4637);
        data.writeToken(4615);
        data.writeEndTag();

        // Closes the outer 4613 element after 4637 has been closed above.
        data.writeEndTag();

    }
}

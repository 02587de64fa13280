/*
 * Asks the server for the estimated number of items to sync in one folder, for a given sync key
 * and filter type. getResult returns the count as an Integer, or 0 if the reply carried no
 * estimate.
 */
package unnamed;

import java.io.IOException;

public final class GetItemEstimateCommand extends Command2 {

    private String collectionId, folderId, syncKey;
    private int estimate = 0;
    private static String commandName = "GetItemEstimate";
    private int filterType;

    public GetItemEstimateCommand(String collectionId, String folderId, String syncKey, int filterType) {
    	
    	super();
    	this.collectionId = collectionId;
        this.folderId = folderId;
        this.syncKey = syncKey;
        this.filterType = filterType;

    }

	public final String getCommandName() {
        return commandName;
    }
	
	public final Object getResult() {
		return new Integer(estimate);
	}
    
    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        Log.debug(new StringBuffer("GetItemEstimate for collection: ")
                .append(collectionId).toString());
        writer.writeStartTag(0x605);
        writer.writeStartTag(0x607);
        writer.writeStartTag(0x608);
        // In OptionsCommand, levels 1 and 2 stand for 2.5 and 12.0, so the collection id is sent
        // only when one of those older levels was negotiated.
        if (serverInfo.protocolVersion < 3) { 
	        writer.writeAttribute(0x609, collectionId);
        }
        writer.writeAttribute(0x60a, folderId);
        writer.writeIntAttribute(0x18, filterType);
        writer.writeAttribute(0x000b, syncKey);
        // The three end tags close 0x608, 0x607 and 0x605, in reverse order of opening.
        writer.writeEndTag();
        writer.writeEndTag();
        writer.writeEndTag();
    }

    protected final void parseResponse(WbxmlParser parser) {
        while (parser.readNext()) {
            if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {
                case 0x60e:
					parser.readNext();
					checkStatus(parser.text);
                    break;
                case 0x60c:
                    parser.readNext();
                    // Integer.parseInt throws NumberFormatException if the estimate text is not a
                    // decimal integer.
                    estimate = Integer.parseInt(parser.text);
                    break;
                }
            }
        }
    }

}

/*
 * Builds a FolderSync request carrying the client's sync key and turns the reply into a
 * FolderSyncResult of added folders, updated folders, deleted folder ids and the new sync key.
 * writeRequest emits a single 0x716 element holding the key. parseResponse walks the parser
 * forward, reading status and sync key as leaf text, and handles change entries only within the
 * Changes element's depth. getResult stays null until parseResponse finishes, because the result
 * is built in a local and assigned to the field last.
 */
package unnamed;

import com.melreno.airsync.api.objects.ASFolder;

import java.io.IOException;
import java.util.Vector;

public final class FolderSyncCommand extends Command2 {
    private String syncKey;
	private FolderSyncResult result;
    
    public FolderSyncCommand(String syncKey) {
    	
    	super();
    	this.syncKey = syncKey;

    }

	public final String getCommandName() {
        return "FolderSync";
    }
    
    public final Object getResult()
    {
    	return result;
    }
    
    /**
     * The local result shadows the field, and the three vectors are aliased so entries can be
     * appended directly while parsing.
     */
    protected final void parseResponse(WbxmlParser parser) {
        FolderSyncResult result = new FolderSyncResult(this);
        Vector added = result.addedFolders;
        Vector updated = result.updatedFolders;
        Vector deleted = result.deletedIds;
        
        while (parser.readNext()) {
            if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {
                // readNext moves from the status start tag to its text, which checkStatus then
                // examines.
                case 0x70C:
					parser.readNext();
					checkStatus(parser.text);
                    break;
                    
                case 0x70E:  // Changes
                    int depth = parser.getDepth();
                    // nextAtDepth keeps this loop inside the children of Changes, so the outer
                    // loop resumes after that element.
                    while (parser.nextAtDepth(depth)) {
                        if (parser.nodeType == 1) {
                            switch (parser.getFullTagId()) {
                            case 0x70F: // Add
                                // A folder rejected by ASFolder.parse is logged and skipped, and
                                // the other changes in the reply are still collected.
                                try {
                                    ASFolder folder = ASFolder.parse(parser);
                                    added.addElement(folder);
                                } catch (IllegalArgumentException e) {
                                    Log.errorWithCause("Failed to create folder.", e);
                                }
                                break;
                            
                            case 0x710: // Delete
                                parser.readNext(); // skip the child start tag
                                // The second readNext lands on the child's text, which is stored
                                // as the deleted folder id.
                                parser.readNext();
                                deleted.addElement(parser.text);
                                break;
                            
                            case 0x711: // Update
                                try {
                                    ASFolder folder = ASFolder.parse(parser);
                                    updated.addElement(folder);
                                } catch (IllegalArgumentException e) {
                                    Log.errorWithCause("Failed to create folder", e);
                                }
                                break;
                            }
                        }
                    }
                    break;
                    
                case 0x712: // SyncKey
                    parser.readNext();
                    result.syncKey = parser.text;
                    break;
                }
            }
        }

        this.result = result;
    }
    
    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        writer.writeStartTag(0x716);
        {
	        writer.writeAttribute(0x712, syncKey);
        }
        writer.writeEndTag();
    }

}

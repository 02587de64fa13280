/*
 * Requests the Mailbox class contents of one folder from the given sync key and hands each
 * returned entry's body to the supplied SyncItem, which then becomes the result. writeRequest
 * emits the folder, the sync key and a window size option. parseResponse must run before
 * readResponse, which reads a raw trailing body of length bytes and stores it, decoded as UTF-8,
 * as the item's source id. isPersistent reports the constructor flag instead of Command3's default
 * of true.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MailboxCommand extends Command3 
{
	private String syncKey;
	private String folderId;
	private int windowSize;
	private SyncItem listener;
	private Object result = null;
	private boolean persistent;
		
	public MailboxCommand(String folderId, String syncKey, int windowSize, SyncItem listener, boolean persistent)
	{
		this.folderId = folderId;
		this.syncKey = syncKey;
		this.windowSize = 1;
		this.listener = listener;
		this.persistent = persistent;
	}


	public final void parseResponse(WbxmlParser parser) {
		while (parser.readNext()) {
			if (parser.nodeType == 1) {
				switch (parser.getFullTagId()) {
				// Top-level 0x140D text is stored in the inherited name field, which getName
				// returns.
				case 0x140D: {
					parser.readNext();
					name = parser.text;
					break;
				}

				case 0x140E: {
					int depth = parser.getDepth();
					while (parser.nextAtDepth(depth)) {
						if (parser.nodeType == 1) {
							switch (parser.getFullTagId()) {
							case 0x1406: {
								// entryId is reset for each entry, and 0x000D must come before
								// 0x140B within the entry, otherwise setEntryId receives null.
								String entryId = null;

								int entryDepth = parser.getDepth();
								while (parser.nextAtDepth(entryDepth)) {
									if (parser.nodeType == 1) {
										switch (parser.getFullTagId()) {
										case 0x000D: {
											parser.readNext();
											entryId = parser.text;
											break;
										}

										case 0x140B: {
											listener.parseResponse(parser);
											listener.setEntryId(entryId);
											// result always refers to the listener, so it is
											// non-null once any entry contained a 0x140B element.
											result = listener;
											break;
										}

										case 0x140D: {
											parser.readNext();
											String summ = parser.text;
											// values other than "1" are ignored
											if (!summ.equals("1")) {
											}
											break;
										}
										}
									}
								}
								break;
							}
							}
						}
					}
					break;
				}
				}
			}
		}
	}


	public final void writeRequest(WbxmlWriter output) throws IOException {
		output.writeStartTag(0x1405);
			output.writeStartTag(0x1406);
				output.writeAttribute(0x1407, "Mailbox");
				output.writeAttribute(0x0012, folderId);
				output.writeAttribute(0x000d, syncKey);
				output.writeStartTag(0x1408);
					output.writeStartTag(0x1105);
					output.writeIntAttribute(0x1106, windowSize);
					output.writeEndTag();
				output.writeEndTag();
			output.writeEndTag();
		output.writeEndTag();
	}

	public final void readResponse(InputStream instr, int length) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++)
        {
            output.write(instr.read());
        }
        // If no 0x140B entry was parsed, result is null and the bytes just read are discarded.
        if (result instanceof SyncItem)
        {
        	SyncItem item = (SyncItem)result;
            item.setSourceId(new String(output.toByteArray(), "UTF-8"));
        }
	}
	
	public final Object getResult()
	{
		return result;
	}
	
	public final boolean isPersistent()
	{
		return persistent;
	}
}

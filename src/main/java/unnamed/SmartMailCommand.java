/*
 * Sends a reply or forward as a MailCommand whose command name is the given method, limited to
 * SmartReply or SmartForward. It also adds the item and collection ids after the parent's request
 * parameters.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class SmartMailCommand extends MailCommand {

	private String method;
	private String itemId;
	private String collectionId;
	
	public SmartMailCommand(TempFile message, String method, String itemId, String collectionId, boolean saveInSent) {
		super(message, saveInSent);
		// Any other method value is rejected, and a null method throws NullPointerException from
		// equals.
		if (!method.equals("SmartReply") && !method.equals("SmartForward")) {
			throw new IllegalArgumentException(
					"Unrecognized parameter method: " + method);
		}
		this.method = method;
		this.itemId = itemId;
		this.collectionId = collectionId;
	}
	
	public final String getCommandName() {
	    return this.method;
	}

	/**
	 * The parent's parameters come first; for example, saveInSent true, item 7 and collection 3
	 * give "&SaveInSent=T&ItemId=7&CollectionId=3".
	 */
	protected final void appendParams(StringBuffer request) {
		super.appendParams(request);
		request.append("&ItemId=");
		request.append(itemId);
		request.append("&CollectionId=");
		request.append(collectionId);
	}
	
	protected final void writeHeaders(ByteArrayOutputStream buffer) {
        super.writeHeaders(buffer);
    }

}

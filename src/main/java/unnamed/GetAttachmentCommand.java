/*
 * Downloads one attachment as a raw HTTP body rather than WBXML, copying it into the OutputStream
 * supplied at construction. appendParams puts the attachment name into the request parameters.
 * execute opens the connection, checks the response and streams the body in chunks of up to 1024
 * bytes. A redirect signalled by ErrorMessageException is followed and the loop repeats, up to
 * three attempts. After each attempt the finally block closes the connection and input stream, but
 * keeps the output stream open when a retry follows. The WBXML methods and getResult throw, since
 * the data goes straight to the stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public final class GetAttachmentCommand extends Command2 {

	private static String commandName = "GetAttachment";
	
	private String attachmentName;
	private OutputStream outputStream;

	public GetAttachmentCommand(String attachmentName, OutputStream outputStream) {
		super();

		this.attachmentName = attachmentName;
		this.outputStream = outputStream;
	}

	protected final void appendParams(StringBuffer params) {
		params.append("&AttachmentName=");
		params.append(attachmentName);
	}

	protected final void parseBody(ByteArrayOutputStream body) {
	}

	public final String getCommandName() {
		return GetAttachmentCommand.commandName;
	}

	protected final String getContentType() {
		return null;
	}

	protected final void execute() {
		if (Log.isDebugEnabled()) {
			Log.debug(new StringBuffer("Running command: ").append(
					GetAttachmentCommand.commandName).toString());
		}

		int attempts = 0;
		boolean retry;
		byte[] buffer = new byte[1024];
		int readCount = 0;

		do {
			retry = false;
			attempts++;
			try {
				// Aborts are checked before and after each blocking step. Returning here still
				// runs the finally block, which closes whatever was opened.
				if (aborted) {
					return;
				}

				this.connection = openConnection();
				HttpConnection conn = (HttpConnection) this.connection;

				if (aborted) {
					return;
				}

				if (Log.isDebugEnabled()) {
					Log.debug(new StringBuffer().append(commandName).append(
							": sending request").toString());
				}

				if (Log.isDebugEnabled()) {
					Log.debug(new StringBuffer().append(commandName).append(
							": reading response").toString());
					Log.debug(new StringBuffer("Response message: ").append(
							conn.getResponseMessage()).toString());
				}

				if (aborted) {
					return;
				}

				InputStream inputStream = this.inputStream = conn
						.openInputStream();
				
				if (aborted) {
					return;
				}
				checkResponse(conn);
				// Copies chunks of at most 1024 bytes until read reports end of stream with -1.
				while ((readCount = inputStream.read(buffer, 0, buffer.length)) > 0) {
					outputStream.write(buffer, 0, readCount);
				}

			} catch (ErrorMessageException ex) {
				Log.info(ex.getMessage());
				// attempts counts loop passes, so the first two redirects are followed and a third
				// throws NetworkException instead.
				if (attempts >= 3) {
					throw new NetworkException(new IOException(Translations
							.getString(123)));
				}
				handleRedirect(ex.detail);
				retry = true;
			} catch (ServiceException ex) {
				throw new SyncException(Translations.getString(110), false);
			} catch (IOException ex) {
				throw new NetworkException(ex);
			} finally {
				// The fields are read and nulled under connectionLock before closeAll, so each
				// resource is handed off once per attempt.
				synchronized (connectionLock) {
					OutputStream os;
					InputStream is;
					Connection con;
					
					// The output stream is kept open across a redirect retry.
					boolean keepOutput = retry && !aborted;
					os = keepOutput ? null : outputStream;
					is = inputStream;
					con = connection;
					inputStream = null;
					// The command's stream field is cleared only once no retry follows.
					if (!keepOutput) {
						outputStream = null;
					}
					connection = null;
					closeAll(con, is, os);
				}
			}
		} while (!aborted && retry);
	}

	public final Object getResult() {
		throw new RuntimeException(Translations.getString(70));
	}

	protected final void parseResponse(WbxmlParser parser) {
		throw new RuntimeException(Translations.getString(71));
	}

	protected final void writeRequest(WbxmlWriter writer) {
		throw new RuntimeException(Translations.getString(72));
	}
}

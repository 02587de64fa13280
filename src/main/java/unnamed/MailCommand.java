/*
 * Sends a stored message as the raw request body of a SendMail command, with content type
 * message/rfc822 and an optional SaveInSent flag in the query string. execute replaces the WBXML
 * path, so writeRequest and parseResponse do nothing. Instead, the message file is read twice:
 * first to count its bytes for Content-Length, then to stream it out. The response is checked and
 * drained, and getResult reports whether a run got that far. After each attempt the shared
 * connection fields are cleared and closed, and a failed attempt may be retried after a redirect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * <p>SendMail command: streams the message as an rfc822 request body.
 */
public class MailCommand extends Command2 {
    protected MailCommand() {
    }

    public MailCommand(TempFile message, boolean saveInSent) {
        this.message = message;
        this.saveInSent = saveInSent;
    }

    protected final String getContentType() {
        return "message/rfc822";
    }

    /**
     * Get the name of the command according to EAS
     */
    public String getCommandName() {
        return "SendMail";
    }

    protected void writeHeaders(ByteArrayOutputStream buffer) {
    }

    /**
     * Appends to a request string built elsewhere; with saveInSent false nothing is added.
     */
    protected void appendParams(StringBuffer request) {
        if (saveInSent) {
            request.append("&SaveInSent=T");
        }
    }

    /**
     * The request body is written directly from the message in execute()
     */
    protected final void writeRequest(WbxmlWriter writer) {
    }

    protected final void parseResponse(WbxmlParser reader) {
    }

    /**
     * False until an attempt in execute finishes sending the message and draining the response.
     */
    public final Object getResult() {
        return new Boolean(this.sent);
    }

    private TempFile message;
    private boolean saveInSent;
    private boolean sent = false;


    protected final void execute() {

        if (Log.isDebugEnabled()) {
            Log.debug("Running command: " + getCommandName());
        }


        boolean retry;
        // Counts attempts across redirect retries; the third ErrorMessageException gives up.
        int attempts = 0;
        do {
            retry = false;
            attempts++;
            try {
                // Returning inside the try still runs the finally block, so anything already
                // opened is closed.
                if (aborted) return;

                connection = openConnection();
                HttpConnection conn = (HttpConnection) connection;

                // Calculate content length
                InputStream is = this.message.openInputStream();
                // One 10 KB buffer serves both the counting pass and the sending pass.
                byte[] buf = new byte[10240];
                int length = 0;
                int readLen = 0;
                // The first pass only sums chunk sizes; for example, a 25000-byte message reads as
                // 10240 + 10240 + 4520.
                while ((readLen = is.read(buf)) > 0) {
                    length += readLen;
                }

                // Set before the output stream is opened, so the length is in place before any
                // body bytes go out.
                conn.setRequestProperty("Content-Length", String.valueOf(length));

                if (aborted) return;
                outputStream = conn.openOutputStream();


                if (aborted) return;
                if (Log.isDebugEnabled()) {
                    Log.debug(getCommandName() + ": sending request");
                }
                is = this.message.openInputStream();
                while ((readLen = is.read(buf)) > 0) {
                    outputStream.write(buf, 0, readLen);
                    outputStream.flush();
                }
                if (Log.isDebugEnabled()) {
                    Log.debug(getCommandName() + ": reading response");
                }

                if (aborted) return;
                inputStream = conn.openInputStream();

                if (aborted) return;
                // The response is checked before the body is drained, so an error reply skips the
                // draining and sent stays false.
                checkResponse(conn);

                // Reads and discards the rest of the reply; an IOException here is ignored because
                // checkResponse has already passed.
                int b = 0;
                try {
                    while (b != -1) {
                        b = inputStream.read();
                    }
                } catch (IOException e) { /* Ignore */ }

                this.sent = true;

            } catch (ErrorMessageException e) {
                // On attempts 1 and 2 the redirect detail is applied and the loop runs again; on
                // attempt 3 a NetworkException ends the command.
                Log.info(e.getMessage());
                // All attempts to retry this failed; give up
                if (attempts >= 3) {
                    throw new NetworkException(new IOException(Translations
                            .getString(123)));
                }
                handleRedirect(e.detail);
                retry = true;
            } catch (ServiceException e) {
                // A service error is not retried and becomes a SyncException.
                throw new SyncException(Translations
                        .getString(110), false);
            } catch (IOException e) {
                throw new NetworkException(e);
            } finally {
                // Fields are cleared under the lock before closing, so code that also locks on
                // connectionLock never sees a stream that is being closed.
                synchronized (connectionLock) {
                    OutputStream theOutputStream = outputStream;
                    InputStream theInputStream = inputStream;
                    Connection theConnection = connection;
                    inputStream = null;
                    outputStream = null;
                    connection = null;

                    closeAll(theConnection, theInputStream, theOutputStream);
                }
            }
        } while (!aborted && retry);
    }
}

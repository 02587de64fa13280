/*
 * Runs one ActiveSync command over HTTP. run stores the account and server info and lets the
 * subclass reset its result, then execute opens a connection whose URL and headers openConnection
 * builds. The subclass writes the WBXML body, and after checkResponse accepts a 200 reply it
 * parses the buffered reply in parseResponse, where it may call checkStatus. A redirect stores the
 * new location and loops, and the shared connection and stream fields are closed and cleared under
 * connectionLock after each attempt.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

/**
 * Base of the ActiveSync commands: builds the request URL and headers, POSTs the WBXML body the
 * subclass writes, maps the HTTP status to the sync exceptions and hands the reply to the subclass.
 */
public abstract class Command2 {

    protected Connection connection;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected ServerInfo serverInfo;
    protected SyncAccount config;
    /**
     * Volatile because the thread in execute reads it while another thread may set it; once true,
     * the loop ends after the current attempt and a reply already read is not parsed.
     */
    protected volatile boolean aborted;
    protected final Object connectionLock = new Object();
    private int status = 1;
    /**
     * Set by handleRedirect; once set, it replaces the account's server URL in every later
     * openConnection of this object.
     */
    private String redirectUrl;

    public abstract String getCommandName();

    protected abstract void writeRequest(WbxmlWriter writer) throws IOException;

    protected abstract void parseResponse(WbxmlParser parser);

    /** Runs the command for the account against a server of the given capabilities. */
    public final void run(SyncAccount account, ServerInfo info) {
        // Both fields must be set before execute, because openConnection reads the server URL,
        // credentials and device fields from config.
        this.config = account;
        this.serverInfo = info;
        initResult();
        execute();
    }

    /** The status the reply reported; 1 (success) when it reported none. */
    public final int getStatus() {
        return status;
    }

    protected final void checkStatus(String text) {
        // The text is trimmed first, so " 3 " gives 3; text that is not a number makes parseInt
        // throw NumberFormatException.
        status = Integer.parseInt(text.trim());
    }

    protected void initResult() {
    }

    protected void appendParams(StringBuffer params) {
    }

    protected String getHttpMethod() {
        return "POST";
    }

    protected String getContentType() {
        return "application/vnd.ms-sync.wbxml";
    }

    /** Opens the connection with method, query and headers set; nothing is sent yet. */
    protected final Connection openConnection() throws IOException {
        // With serverUrl S and command Sync the URL becomes
        // S/Microsoft-Server-ActiveSync?Cmd=Sync&User=...&DeviceId=...&DeviceType=..., followed by
        // whatever appendParams adds.
        StringBuffer url = new StringBuffer(redirectUrl != null ? redirectUrl
                : config.serverUrl + "/Microsoft-Server-ActiveSync");
        // The query is added only when the URL has none yet and the command has a name, so a
        // redirect location that already carries a query is used unchanged.
        if (url.toString().indexOf('?') == -1 && getCommandName().length() > 0) {
            url.append("?Cmd=").append(getCommandName());
            url.append("&User=").append(StringUtil3.urlEncode(config.username));
            url.append("&DeviceId=").append(config.deviceId);
            url.append("&DeviceType=").append(config.deviceType);
            appendParams(url);
        }
        HttpConnection conn = CookieHttpConnector.open(url.toString());
        conn.setRequestMethod(getHttpMethod());
        conn.setRequestProperty("Authorization", "Basic " + Base64.encode(config.username + ":" + config.password));
        // The version header is left out when the server's capabilities are unknown or give no
        // version above 0.
        if (serverInfo != null && serverInfo.protocolVersion > 0) {
            conn.setRequestProperty("MS-ASProtocolVersion", ProtocolUtil.getVersionName(serverInfo.protocolVersion));
        }
        if (!StringUtil3.isBlank(getContentType())) {
            conn.setRequestProperty("Content-Type", getContentType());
        }
        return conn;
    }

    /** Maps a reply status other than 200 to the exception the callers handle. */
    protected final void checkResponse(HttpConnection conn) throws IOException {
        int code = conn.getResponseCode();
        switch (code) {
        case 200:
            return;
        case 401:
            throw new GenericSyncException();
        case 413:
            throw new ServiceException(conn.getResponseMessage());
        case 301:
        case 302:
            // Both kinds of redirect carry the new location in the exception, which execute passes
            // to handleRedirect: 301 and 302 read Location, and 451 reads X-MS-Location.
            throw new ErrorMessageException("Redirected (" + code + ")", conn.getHeaderField("Location"));
        case 451:
            throw new ErrorMessageException("Redirected (451)", conn.getHeaderField("X-MS-Location"));
        default:
            throw new NetworkException(new IOException("HTTP " + code + " " + conn.getResponseMessage()), code);
        }
    }

    protected final void handleRedirect(String location) {
        redirectUrl = location;
    }

    /**
     * Closes input, then output, then the connection, skipping nulls; a close failure is logged,
     * not thrown, so it cannot replace the exception leaving execute.
     */
    protected static void closeAll(Connection connection, InputStream in, OutputStream out) {
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (connection != null)
                connection.close();
        } catch (IOException e) {
            Log.errorWithCause("Closing connection", e);
        }
    }

    /** Sends the request body and parses the reply, following up to two redirects. */
    protected void execute() {
        int attempts = 0;
        boolean retry;
        do {
            retry = false;
            attempts++;
            try {
                connection = openConnection();
                HttpConnection conn = (HttpConnection) connection;
                if (!StringUtil3.isBlank(getContentType())) {
                    // The body must be written before openInputStream, which moves an
                    // HttpConnection out of its setup state and sends the request.
                    outputStream = conn.openOutputStream();
                    writeRequest(new WbxmlWriter(outputStream));
                }
                inputStream = conn.openInputStream();
                checkResponse(conn);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The whole reply is read into memory until read returns -1, so the parser works
                // on a complete buffer.
                for (int n; (n = inputStream.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                if (body.size() > 0 && !aborted) {
                    parseResponse(new WbxmlParser(new ByteArrayInputStream(body.toByteArray())));
                }
            } catch (ErrorMessageException e) {
                // attempts counts this try: the first and second redirects set retry, and a
                // redirect on the third attempt throws the translated network error instead.
                if (attempts >= 3) {
                    throw new NetworkException(new IOException(Translations.getString(123)));
                }
                handleRedirect(e.detail);
                retry = true;
            } catch (ServiceException e) {
                throw new SyncException(Translations.getString(110), false);
            } catch (IOException e) {
                throw new NetworkException(e);
            } finally {
                // Runs after every attempt, including redirects and failures; the fields are
                // cleared inside the same lock that closes them, so code holding connectionLock
                // does not see streams that are already closed.
                synchronized (connectionLock) {
                    closeAll(connection, inputStream, outputStream);
                    connection = null;
                    inputStream = null;
                    outputStream = null;
                }
            }
        } while (!aborted && retry);
    }
}

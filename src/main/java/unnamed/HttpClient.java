/*
 * Sends data to a URL over the platform's HttpConnection and returns the response body as a
 * string. post refuses to send once the shared failure count reaches maxConnectionFailures, while
 * request skips that check. Both go through send, which opens the connection with one retry,
 * optionally deflates the body with DeflateOutputStream, writes it as a POST and reads the reply.
 * send counts every failure in errorCount and turns it into a SendException. All state is static,
 * so the count is shared by every caller.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpClient
{
    private static String contentLengthHeader = "Content-Length";
    private static String contentTypeHeader = "Content-Type";
    private static String contentEncodingHeader = "Content-Encoding";
    private static String userAgentHeader = "User-Agent";
    /**
     * Once two sends have failed, post throws without trying; a successful send does not lower the
     * count.
     */
    private static int maxConnectionFailures = 2;
    /**
     * Failed sends across all calls; raised in send's catch block.
     */
    private static int errorCount = 0;
    private static HttpConnection connection = null;
    
    static String post(final String url, final byte[] data, final boolean compressed) throws SendException {
        Logger2.logDebug(new StringBuffer("HTTP: Posting data to '").append(url).append("'").toString());
        final int errorCount;
        Logger2.logInfo(new StringBuffer("error_count: ").append(errorCount = HttpClient.errorCount).toString());
        if (errorCount >= maxConnectionFailures) {
            Logger2.logDebug(new StringBuffer("HTTP: Connection failures ").append(HttpClient.errorCount).append(".").toString());
            Logger2.logDebug("HTTP: Data sending disabled for this session.");
            throw new SendException("Reached max amount of connection failures");
        }
        return send(url, data, compressed);
    }
    
    static String request(final String url) throws SendException {
        try {
            Logger2.logDebug(new StringBuffer("HTTP: Request '").append(url).append("'").toString());
            return send(url, null, true);
        }
        catch (SendException ex) {
            // A failed request sets the shared count back to zero before rethrowing, which lets
            // post send again.
            errorCount = 0;
            throw ex;
        }
    }
    
    private static String send(final String url, byte[] bytes, final boolean compressed) throws SendException {
        Logger2.logDebug(new StringBuffer("HTTP: Compressed: ").append(compressed).toString());
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // Opened through a retry-once helper. A URL that does not give an HttpConnection fails
            // the cast and is handled by the catch below like any other failure.
            connection = openConnection(url);
            Logger2.logInfo(new StringBuffer("Got Connection: ").append(connection != null).toString());
            // Starts as GET; a body switches the method to POST below. All request properties are
            // set before any body bytes are written.
            connection.setRequestMethod("GET");
            connection.setRequestProperty(contentTypeHeader, "application/x-www-form-urlencoded");
            connection.setRequestProperty(userAgentHeader, "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            if (bytes != null) {
                // Deflation happens first so that Content-Length reflects the compressed size.
                // flush and then close make the compressor finish, and toByteArray is read after
                // close, which ByteArrayOutputStream allows.
                if (compressed) {
                    Logger2.logInfo("Deflating data..");
                    final ByteArrayOutputStream byteArrayOutputStream;
                    final DeflateOutputStream deflateOutputStream = new DeflateOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
                    deflateOutputStream.write(bytes);
                    deflateOutputStream.flush();
                    deflateOutputStream.close();
                    bytes = byteArrayOutputStream.toByteArray();
                    Logger2.logInfo("Data deflated.");
                }
                connection.setRequestMethod("POST");
                connection.setRequestProperty(contentLengthHeader, new StringBuffer().append(bytes.length).toString());
                if (compressed) {
                    connection.setRequestProperty(contentEncodingHeader, "Deflate");
                }
                outputStream = connection.openOutputStream();
                Logger2.logInfo(new StringBuffer("Got outputStream: ").append(outputStream != null).toString());
                Logger2.logInfo("Writing data...");
                outputStream.write(bytes);
                outputStream.flush();
                Logger2.logInfo("Data sent");
            }
            final String responseMessage = connection.getResponseMessage();
            final int responseCode = connection.getResponseCode();
            Logger2.logDebug(new StringBuffer("HTTP: Response: ").append(responseCode).append(" ").append(responseMessage).toString());
            // For any status other than 200, the error body is read only for the log, and read
            // errors are ignored. The SendException thrown here lands in the catch below, which
            // counts it and wraps it again, so the final message carries both prefixes.
            if (responseCode != 200) {
                try {
                    inputStream = connection.openInputStream();
                    final byte[] buffer = new byte[1024];
                    final ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        errorBody.write(buffer, 0, read);
                    }
                    final String errorText = new String(errorBody.toByteArray());
                    Logger2.logInfo(new StringBuffer("Response exception data: ").append(errorText).toString());
                }
                catch (IOException ex) {}
                throw new SendException(new StringBuffer("Could not send data. Response: ").append(responseCode).append(" ").append(responseMessage).toString());
            }
            inputStream = connection.openInputStream();
            final byte[] buffer = new byte[1024];
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            int read;
            // Reads until read returns 0 or -1 at end of stream; the bytes become a String in the
            // platform default encoding.
            while ((read = inputStream.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
            final String response = new String(body.toByteArray());
            Logger2.logInfo(new StringBuffer("Response data: ").append(response).toString());
            try {
                body.close();
            }
            catch (Exception ex2) {
                Logger2.logError("Cannot close byte array output stream", ex2);
            }
            Logger2.logDebug("HTTP: Data sent to server.");
            return response;
        }
        catch (Exception ex3) {
            // Every exception from connecting, deflating, writing, reading or a non-200 status
            // raises the shared count by one.
            ++errorCount;
            Logger2.logError(new StringBuffer().append(ex3.getMessage()).append(", error count: ").append(errorCount).toString(), ex3);
            throw new SendException(new StringBuffer("Could not send data: ").append(ex3.getMessage()).toString(), ex3);
        }
        finally {
            // Each resource is closed in its own try so that a failing close does not leave the
            // others open; close errors are only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (Exception ex4) {
                Logger2.logError("Cannot close output stream", ex4);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception ex4) {
                Logger2.logError("Cannot close input stream", ex4);
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex4) {
                Logger2.logError("Cannot close connection", ex4);
            }
        }
    }
    
    /**
     * On an IOException it waits 200 ms and tries once more; a second IOException propagates to
     * send.
     */
    private static HttpConnection openConnection(final String name) throws IOException {
        try {
            return (HttpConnection)Connector.open(name);
        }
        catch (final IOException ex) {
            Logger2.logDebug(new StringBuffer("Failed to open HttpConnection, retrying once.\n").append(ex.toString()).toString());
            try {
                // An interrupt during the wait is ignored, and the retry still happens.
                Thread.sleep(200L);
            }
            catch (InterruptedException ex2) {}
            return (HttpConnection)Connector.open(name);
        }
    }
}

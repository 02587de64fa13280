/*
 * Probes an autodiscover endpoint built from the e-mail domain: postTo POSTs an XML request, then
 * acts on the status code. It re-enters itself for redirects, retries with text/xml, or restarts
 * postAtScheme for a redirect address, until a server URL is found. All nested posts share
 * visitedUrls, which stops loops and returns null once more than six posts would be made. cancel
 * may come from another thread; lock and cancelled order it against stream opening, and
 * AutoDiscoveryTestThread advances status.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Autodiscovery test worker
 */
public final class AutoDiscoverRequest {
    /**
     * The constructor leaves status at 0, which is none of these values, so the owner must set
     * PENDING before the test thread will claim the request.
     */
    public static final int PENDING = 1;
    public static final int STARTED = 2;
    public static final int COMPLETED = 3;

    private static String WBXML_CONTENT_TYPE = "application/vnd.ms-sync.wbxml";
    private static String XML_CONTENT_TYPE = "text/xml; charset=utf-8";

    private String emailAddress;
    private String userName;
    private String password;
    private int scheme;
    private ServerInfo serverInfo;
    private String location;
    /**
     * Keys of the form url;contentType for every post made by this request, nested ones included.
     */
    private Vector visitedUrls;
    private Object lock = new Object();
    private boolean cancelled = false;
    private OutputStream outputStream;
    private InputStream inputStream;

    public String result = null;
    public int status;

    /**
     * Idempotent: the first call closes any open streams, ignoring close failures, and sets
     * cancelled, after which the guarded checks in postTo return null instead of opening a
     * connection or stream.
     */
    public void cancel() {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            cancelled = true;
        }
    }

    public AutoDiscoverRequest(String emailAddress, String userName, String password, int scheme, ServerInfo serverInfo) {
        this.visitedUrls = new Vector();
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.password = password;
        this.scheme = scheme;
        this.serverInfo = serverInfo;
        this.status = 0;
    }

    public String requestWbxml() throws IOException {
        return postAtScheme(WBXML_CONTENT_TYPE);
    }

    /**
     * Returns null when the address has no domain to build a URL from; otherwise makes one post at
     * the current scheme.
     */
    private String postAtScheme(String contentType) throws IOException {
        String url;
        if ((url = buildUrl(scheme)) == null)
            return null;
        else
            return postTo(url, contentType);
    }

    private String postTo(String url, String contentType) throws IOException {
        // Skipping a pair already tried breaks redirect loops; the entry is recorded before the
        // limit check, so a seventh distinct attempt returns null and at most six posts go out.
        if (visitedUrls.contains(url + ";" + contentType))
            return null;

        visitedUrls.addElement(url + ";" + contentType);
        if (visitedUrls.size() > 6)
            return null;

        Log.debug("Posting to: " + url);

        HttpConnection connection = null;
        location = null;
        String result = null;
        try {
            String xml = "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\">" + "<Request>" + "<EMailAddress>" + this.emailAddress + "</EMailAddress>" + "<AcceptableResponseSchema>" + "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006" + "</AcceptableResponseSchema>" + "</Request>" + "</Autodiscover>";

            if (Log.isDebugEnabled()) {
                Log.debug("Payload is: " + xml);
            }

            // Default-charset bytes; their length is sent as Content-Length below.
            byte[] buffer = xml.getBytes();

            // Opening under lock after the cancelled check means cancel either runs first and this
            // returns null, or sees outputStream set and can close it.
            synchronized (lock) {
                if (cancelled)
                    return null;

                Log.debug("Autodiscover test: " + url);

                connection = CookieHttpConnector.getInstance().open(url);

                connection.setRequestMethod("POST");

                // Defaults to 12.1; with serverInfo given, protocolVersion 1 selects 2.5 and any
                // other value 12.0.
                String version = "12.1";

                if (serverInfo != null)
                    version = serverInfo.protocolVersion == 1 ? "2.5" : "12.0";

                connection.setRequestProperty("MS-ASProtocolVersion", version);

                // Basic credentials userName:password, Base64-encoded, are sent only to https
                // URLs.
                if (url.toLowerCase().startsWith("https://")) {
                    String userName = this.userName;
                    if (Log.isDebugEnabled()) {
                        Log.debug("Auth: " + userName);
                    }
                    userName += ':' + this.password;
                    String encoded = Base64.encode(userName);
                    connection.setRequestProperty("Authorization", "Basic " + encoded); //$NON-NLS-1$ //$NON-NLS-2$
                }

                connection.setRequestProperty("Content-Type", contentType);

                String locale = System.getProperty("microedition.locale");
                if (locale != null) {
                    connection.setRequestProperty("Content-Language", locale);
                }

                connection.setRequestProperty("Content-Length", String.valueOf(buffer.length));
                outputStream = connection.openOutputStream();
            }

            // Written outside the lock so a concurrent cancel can close the stream; an IOException
            // from that reaches the caller.
            outputStream.write(buffer);

            int response = connection.getResponseCode();

            Log.debug("Response : " + response);

            String message = null;
            // First pass reads bodies: 301 and 302 also take the target from Location or else
            // X-MS-Location, 200 only with a text content type, 415 always; other codes leave
            // message null, so the check below returns null.
            switch (response) {
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_MOVED_PERM: {
                    location = connection.getHeaderField("Location");
                    if (location == null) {
                        location = connection.getHeaderField("X-MS-Location");
                    }
                    synchronized (lock) {
                        if (cancelled) {
                            return null;
                        } else {
                            inputStream = connection.openInputStream();
                        }
                    }
                    message = readStream(inputStream);
                    Log.debug("Redirected to: " + location);
                    break;
                }
                case HttpConnection.HTTP_OK: {
                    String contentTypeHeader = connection.getHeaderField("content-type");
                    if (contentTypeHeader.startsWith("text/")) {
                        synchronized (lock) {
                            if (cancelled) {
                                return null;
                            } else {
                                inputStream = connection.openInputStream();
                            }
                        }
                        message = readStream(inputStream);
                        Log.debug("Response message: " + message);
                    }
                    break;
                }
                case HttpConnection.HTTP_UNSUPPORTED_TYPE: {
                    synchronized (lock) {
                        if (cancelled) {
                            return null;
                        } else {
                            inputStream = connection.openInputStream();
                        }
                    }
                    message = readStream(inputStream);
                    break;
                }
                default:
                    break;
            }

            if (message == null) {
                return null;
            }

            switch (response) {
                case HttpConnection.HTTP_OK:
                    // A found URL is also kept in the public result field.
                    this.result = AutoDiscoveryManager.extractServerUrl(message);

                    if (this.result != null) {
                        return this.result;
                    }

                    // With no server URL the answer must carry a redirect address; its domain is
                    // retried at scheme 0 (bare domain), then scheme 1 (autodiscover subdomain),
                    // both over https. A missing redirect throws, and the Throwable handler below
                    // logs it, so null is returned.
                    String emailAddress = AutoDiscoveryManager.extractRedirect(message);

                    if (emailAddress == null) {
                        throw new IllegalArgumentException("There was no redirect in the redirect");
                    }

                    this.emailAddress = emailAddress;
                    this.scheme = 0;

                    result = postAtScheme(WBXML_CONTENT_TYPE);

                    if (result != null) {
                        return result;
                    }

                    this.scheme = 1;

                    result = postAtScheme(WBXML_CONTENT_TYPE);

                    return result;
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_MOVED_PERM: {
                    if (location != null) {
                        // Copied to a local because each nested postTo clears the location field;
                        // WBXML is tried first, then text/xml at the same target.
                        String location = this.location.toString();
                        result = postTo(location, WBXML_CONTENT_TYPE);
                        return result != null ? result : postTo(location, XML_CONTENT_TYPE);
                    }
                    Log.debug("Redirect with no location");
                    break;
                }
                // 415 retries the same scheme with text/xml.
                case HttpConnection.HTTP_UNSUPPORTED_TYPE:
                    return postAtScheme(XML_CONTENT_TYPE);
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable e) {
            Log.warnWithCause("Autodiscovery.", e);
        } finally {
            // Clears the shared stream fields under lock so a later cancel finds nothing stale;
            // nested posts reuse these same fields.
            synchronized (lock) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                    outputStream = null;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                    inputStream = null;
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads to end of stream in 1 KB chunks and decodes with the default charset: an empty body
     * gives "", an IOException propagates, and any other failure gives null.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        new MethodTrace();
        try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int read;
            while ((read = inputStream.read(temp)) > 0) {
                outstream.write(temp, 0, read);
            }
            byte[] buffer = outstream.toByteArray();
            if (buffer.length == 0)
                return "";
            else
                return new String(buffer);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable e) {
            return null;
        }
    }

    private String buildUrl(int scheme) {
        new MethodTrace();
        String host = null;
        int separatorIndex;

        if ((separatorIndex = emailAddress.indexOf('@')) >= 0 && separatorIndex + 1 < emailAddress.length()) {
            host = emailAddress.substring(separatorIndex + 1);
        }

        if (host == null || host.length() <= 0) {
            return null;
        }

        String path = host + "/autodiscover/autodiscover.xml";

        if ((scheme == 1) || (scheme == 2)) {
            path = "autodiscover." + path;
        }

        String scheme_prefix = (scheme == 2) ? "http://" : "https://";

        return scheme_prefix + path;
    }

}

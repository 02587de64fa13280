/*
 * Builds an HTTP/1.1 request head and writes it to a stream, while subclasses supply the body
 * length through getContentLength. Headers are kept in insertion order and looked up regardless of
 * case. writeTo writes the request line, fills in default headers that are not yet set, adds
 * length and type headers, then writes every header and the closing blank line. Requests are told
 * apart only by an id taken from a synchronized static counter, so two requests with the same URL
 * and headers are still unequal.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class HttpRequest
{
    private static byte[] CRLF;
    private static int idCounter;
    /**
     * Unique for each instance, drawn from nextId; equals, hashCode and toString use only this
     * value.
     */
    private int id;
    private Vector headers;
    private String method;
    private Url uri;
    
    protected HttpRequest(final Url uri) {
        this.id = nextId();
        this.headers = new Vector();
        this.method = "GET";
        this.uri = uri;
    }
    
    private static synchronized int nextId() {
        return ++HttpRequest.idCounter;
    }
    
    public final String getMethod() {
        return this.method;
    }
    
    public final void setMethod(final String s) {
        if (s == null) {
            throw new IllegalArgumentException("method may not be null");
        }
        // Stored upper-cased, so "post" is sent as POST.
        this.method = s.toUpperCase();
    }
    
    public abstract int getContentLength();
    
    public final String getProperty(final String s) {
        final Header header = this.findHeader(s);
        if (header != null) {
            return header.value;
        }
        return null;
    }
    
    /**
     * Scans the list with StringUtil3.compareIgnoreCase and returns the first header whose name
     * matches, or null when none does.
     */
    private Header findHeader(final String s) {
        Header header = null;
        final Enumeration<Header> elements = (Enumeration<Header>)this.headers.elements();
        while (elements.hasMoreElements()) {
            header = elements.nextElement();
            if (StringUtil3.compareIgnoreCase(s, header.name) == 0) {
                return header;
            }
        }
        return null;
    }
    
    /**
     * Blank names or values are refused. A header found by findHeader keeps its first spelling of
     * the name and takes the new value, so setting "host" after "Host" overwrites it rather than
     * adding a second line.
     */
    public final void setHeader(final String s, final String value) {
        if (StringUtil3.isBlank(s) || StringUtil3.isBlank(value)) {
            throw new IllegalArgumentException("key and value must not be empty");
        }
        final Header header = this.findHeader(s);
        if (header != null) {
            header.value = value;
        }
        else {
            this.headers.addElement(new Header(s, value));
        }
    }
    
    public final void writeTo(final OutputStream outputStream) {
        try {
            final StringBuffer sb = new StringBuffer().append(this.method).append(" ");
            final Url uri = this.uri;
            final StringBuffer target = new StringBuffer();
            // A path not starting with "/" gets one, including the empty path of a URL without a
            // path. The query follows directly, since Url.parse stores it with its leading "?".
            if (!uri.path.startsWith("/")) {
                target.append("/");
            }
            target.append(uri.path);
            target.append(uri.query);
            writeLine(outputStream, sb.append(target.toString()).append(" HTTP/1.1").toString());
            // Defaults are added to the request's own header list and stay there. Each is set only
            // when the caller has not already given a value.
            this.setDefaultHeader("Host", this.uri.host);
            this.setDefaultHeader("User-Agent", "Nokia MfE/1.1");
            this.setDefaultHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            this.setDefaultHeader("Accept-Language", "en-us,en;q=0.5");
            this.setDefaultHeader("Connection", "keep-alive");
            // A length of 0 forces Content-Length: 0. A length of -1 means unknown and adds only a
            // default Content-Type. Any other value sets Content-Length, overwriting a caller's
            // value, plus a default type that keeps a caller's value.
            final int contentLength = this.getContentLength();
            if (contentLength == 0) {
                this.setHeader("Content-Length", String.valueOf(0));
            }
            else if (contentLength == -1) {
                this.setDefaultHeader("Content-Type", "text/plain");
            }
            else {
                this.setHeader("Content-Length", String.valueOf(contentLength));
                this.setDefaultHeader("Content-Type", "text/plain");
            }
            // Headers go out as "name: value" lines in insertion order, and the blank line after
            // them ends the head.
            final Enumeration elements = this.headers.elements();
            while (elements.hasMoreElements()) {
                final String name = ((Header)elements.nextElement()).name;
                final String defaultValue = "";
                final Header header = this.findHeader(name);
                if (header != null) {
                    writeLine(outputStream, new StringBuffer().append(name).append(": ").append(header.value).toString());
                    continue;
                }
                if (!StringUtil3.isBlank(defaultValue)) {
                    writeLine(outputStream, new StringBuffer().append(name).append(": ").append(defaultValue).toString());
                }
            }
            outputStream.write(HttpRequest.CRLF);
        }
        catch (IOException ex) {
            // An I/O failure is rethrown unchecked through sneakyThrow, so callers receive the
            // original IOException without a throws clause.
            throw sneakyThrow(ex);
        }
    }
    
    private static void writeLine(final OutputStream outputStream, final String s) throws IOException {
        // Encodes the text with the platform default charset.
        outputStream.write(s.getBytes());
        outputStream.write(HttpRequest.CRLF);
    }
    
    private void setDefaultHeader(final String s, final String s2) {
        if (this.getProperty(s) == null) {
            this.setHeader(s, s2);
        }
    }
    
    @Override
    public boolean equals(final Object o) {
        return o instanceof HttpRequest && this.id == ((HttpRequest)o).id;
    }
    
    @Override
    public int hashCode() {
        return 527 + this.id;
    }
    
    @Override
    public String toString() {
        return String.valueOf(this.id);
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    static {
        HttpRequest.CRLF = new byte[] { 13, 10 };
        HttpRequest.idCounter = 0;
    }
}

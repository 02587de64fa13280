/*
 * Reports the content length of a request: with no request body it parses the content-length
 * property, with a ByteArrayOutputStream body it returns the buffered size, and with any other
 * body it returns -1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class ContentLengthResponse extends HttpRequest {
    private final HttpConnectionImpl owner;

    ContentLengthResponse(HttpConnectionImpl o, Url url){
        super(url);
        owner = o;
    }

    public final int getContentLength() {
        String contentLength;
        if(HttpConnectionImpl.getRequestBody(owner) == null) {
            try {
                contentLength = getProperty("content-length");
                if(StringUtil3.isBlank(contentLength)){
                    return 0;
                }
                return Integer.parseInt(contentLength);
            }
            catch (Exception e) {
            }
        }
        else if(HttpConnectionImpl.getRequestBody(owner) instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream)HttpConnectionImpl.getRequestBody(owner)).size();
        }
        else {
            return -1;
        }
        // Reached only when the header parse throws, so an unparseable value gives 0, the same as
        // a blank one.
        return 0;
    }
}

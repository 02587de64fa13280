/*
 * Parses absolute URLs into scheme, host, optional port, path, query and fragment, and prints them
 * back without the fragment. HttpRequest reads the path and query for its request line and the
 * host for its Host header. Equality and hash use the printed form, so URLs that differ only in
 * fragment are equal. An explicit ":80" makes a URL differ from the same URL without it.
 */
package unnamed;

public final class Url
{
    public String scheme = "";
    public String host = "";
    String path = "";
    private int port = 0;
    String query = "";
    String fragment;
    
    public final int getPort() {
        // An explicit port wins; otherwise http gives 80, https gives 443 and any other scheme
        // gives 0.
        if (this.port > 0) {
            return this.port;
        }
        if ("http".equals(this.scheme)) {
            return 80;
        }
        if ("https".equals(this.scheme)) {
            return 443;
        }
        return 0;
    }
    
    private Url() {
    }
    
    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }
    
    @Override
    public final boolean equals(final Object o) {
        return o != null && o instanceof Url && this.toString().equals(o.toString());
    }
    
    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.scheme);
        sb.append("://");
        sb.append(this.host);
        if (this.port > 0) {
            sb.append(":");
            sb.append(this.port);
        }
        sb.append(this.path);
        sb.append(this.query);
        return sb.toString();
    }
    
    public static Url parse(final String s) {
        if (s == null) {
            throw new IllegalArgumentException();
        }
        final Url url = new Url();
        // The scheme is everything before the first ':', lower-cased, and it must be followed by
        // "//". After that check, start points at the authority.
        final int colon = s.indexOf(58);
        if (colon == -1) {
            throw new IllegalArgumentException("does not contain a valid scheme");
        }
        url.scheme = s.substring(0, colon).toLowerCase();
        int start = colon + 3;
        if (s.length() < start) {
            throw new IllegalArgumentException("does not contain a valid scheme");
        }
        if (!"://".equals(s.substring(colon, start))) {
            throw new IllegalArgumentException("does not contain a valid scheme");
        }
        int userInfoStart = -1;
        int portStart = -1;
        int pathStart = -1;
        // Scans the authority up to the first '/'. An '@' ends the user info, whose text is not
        // kept: any host and port seen before it are dropped and scanning restarts after it. A
        // second '@', or a second ':' after the user info, is rejected.
        for (int n = start; n < s.length(); ++n) {
            final char c = s.charAt(n);
            if (c == '@') {
                if (userInfoStart >= 0) {
                    throw new IllegalArgumentException("@ sign in illegal position in authority");
                }
                if (portStart >= 0) {
                    portStart = -1;
                    url.host = "";
                }
                userInfoStart = start;
                start = n + 1;
            }
            else if (c == ':') {
                if (portStart >= 0) {
                    throw new IllegalArgumentException(": sign in illegal position in authority");
                }
                portStart = n + 1;
                url.host = s.substring(start, n);
            }
            else if (c == '/') {
                if (portStart >= 0) {
                    url.port = Integer.parseInt(s.substring(portStart, n));
                    if (url.port <= 0 || url.port > 65535) {
                        throw new IllegalArgumentException("port out of range");
                    }
                }
                else {
                    url.host = s.substring(start, n);
                }
                pathStart = n;
                break;
            }
        }
        // With no '/', there is no path: the rest of the text is the port or the host, and path
        // stays empty.
        if (pathStart == -1) {
            if (portStart >= 0) {
                url.port = Integer.parseInt(s.substring(portStart));
                if (url.port <= 0 || url.port > 65535) {
                    throw new IllegalArgumentException("port out of range");
                }
            }
            else {
                url.host = s.substring(start);
            }
        }
        else {
            final int queryStart = s.indexOf(63, pathStart);
            final int fragmentStart = s.indexOf(35, queryStart);
            if (queryStart >= 0) {
                url.path = s.substring(pathStart, queryStart);
                // indexOf from queryStart returns -1 when there is no '#', so the whole rest of
                // the text becomes the query.
                if (fragmentStart < queryStart) {
                    url.query = s.substring(queryStart);
                }
                else {
                    url.fragment = s.substring(fragmentStart);
                    url.query = s.substring(queryStart, fragmentStart);
                }
            }
            else {
                url.path = s.substring(pathStart);
            }
        }
        return url;
    }
}

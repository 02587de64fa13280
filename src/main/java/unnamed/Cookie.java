package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One cookie of the browser's cookie jar, parsed from a Set-Cookie header ("name=value; path=/;
 * domain=.host; max-age=60").
 */
final class Cookie {
    private String name;
    private String value;
    private String domain = "";
    private String path = "/";
    /** Expiry time in milliseconds, or -1 for a session cookie. */
    private long expires = -1;

    /** Without a domain attribute the cookie keeps the host that set it as its domain. */
    Cookie(String header, String host) {
        domain = host;
        Vector parts = StringUtil3.splitToVector(header, ';');
        String first = (String) parts.elementAt(0);
        int eq = first.indexOf('=');
        name = first.substring(0, eq).trim();
        value = first.substring(eq + 1).trim();
        for (int i = 1; i < parts.size(); i++) {
            String part = (String) parts.elementAt(i);
            eq = part.indexOf('=');
            String key = (eq < 0 ? part : part.substring(0, eq)).trim().toLowerCase();
            String val = eq < 0 ? "" : part.substring(eq + 1).trim();
            if (key.equals("domain")) {
                domain = val;
            } else if (key.equals("path")) {
                path = val;
            } else if (key.equals("max-age")) {
                expires = System.currentTimeMillis() + Long.parseLong(val) * 1000;
            }
        }
    }

    Cookie(DataInputStream in) throws IOException {
        name = in.readUTF();
        value = in.readUTF();
        domain = in.readUTF();
        path = in.readUTF();
        expires = in.readLong();
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(value);
        out.writeUTF(domain);
        out.writeUTF(path);
        out.writeLong(expires);
    }

    boolean isExpired() {
        return expires != -1 && expires <= System.currentTimeMillis();
    }

    /** Whether the cookie goes with a request to the URL: its host ends with the domain and its path starts with the path. */
    boolean matchesUrl(String url) {
        Url target = Url.parse(url);
        String file = target.path.length() == 0 ? "/" : target.path;
        return target.host.endsWith(domain) && file.startsWith(path) && !isExpired();
    }

    String toHeaderValue() {
        return name + "=" + value;
    }

    /** Cookies are the same when name, domain and path match. */
    public boolean equals(Object o) {
        if (!(o instanceof Cookie)) {
            return false;
        }
        Cookie other = (Cookie) o;
        return name.equals(other.name) && domain.equals(other.domain) && path.equals(other.path);
    }
}

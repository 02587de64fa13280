package unnamed;

/**
 * Turns a web address as typed in a contact into a URL the platform can open.
 */
public final class UrlUtil {
    /** Prefixes "http://" when the address names no scheme. */
    public static String toUrl(String address) {
        String url = address.trim();
        if (url.indexOf("://") == -1) {
            url = "http://" + url;
        }
        return url;
    }
}

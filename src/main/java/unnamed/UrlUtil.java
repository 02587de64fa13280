package unnamed;

/**
 * Turns a directory phone number into the URL that makes the platform call it.
 */
public final class UrlUtil {
    public static String toUrl(String number) {
        // Only surrounding spaces are trimmed: " 123 " gives "tel:123".
        return "tel:" + number.trim();
    }
}

package unnamed;

import org.bouncycastle.util.encoders.UrlBase64;

/** Base64 text over bouncycastle's encoders. */
public final class Base64 {

    /** Option: keep the text on one line instead of breaking it every 76 characters. */
    public static final int DONT_BREAK_LINES = 8;
    /** Option: the URL and file-name safe alphabet. */
    public static final int URL_SAFE = 16;

    /**
     * Options 0 gives the standard alphabet, broken into 76-character lines.
     */
    public static String encode(byte[] data) {
        return encode(data, 0);
    }

    public static String encode(String text) {
        // Uses the platform default charset and never breaks lines.
        return encode(text.getBytes(), DONT_BREAK_LINES);
    }

    public static String encode(byte[] data, int options) {
        String text = new String((options & URL_SAFE) != 0 ? UrlBase64.encode(data)
                : org.bouncycastle.util.encoders.Base64.encode(data));
        // Text of 76 characters or fewer needs no break.
        if ((options & DONT_BREAK_LINES) != 0 || text.length() <= 76) {
            return text;
        }
        // length / 38 reserves two characters per 76, one CRLF per line; 152 characters reserve 4
        // and need 2.
        StringBuffer lines = new StringBuffer(text.length() + text.length() / 38);
        for (int i = 0; i < text.length(); i += 76) {
            if (i > 0) {
                lines.append("\r\n");
            }
            lines.append(text.substring(i, Math.min(i + 76, text.length())));
        }
        return lines.toString();
    }

    public static byte[] decode(String text) {
        return org.bouncycastle.util.encoders.Base64.decode(text);
    }
}

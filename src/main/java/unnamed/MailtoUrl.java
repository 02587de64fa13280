/*
 * Represents a mailto link found in text and gets its bare address. toString makes sure the text
 * starts with "mailto:". getAddress removes that prefix, cuts the text at the first "?" and caches
 * the result. It also splits any query into name=value pairs and decodes the values, but it does
 * not keep them.
 */
package unnamed;

import java.util.Vector;

/**
 * A MailtoUrl represents a mailto: url found in a text.
 */
public final class MailtoUrl extends TextSpan
{
    private String address = null;

    public MailtoUrl(String complete_text, SpanBounds bounds)
    {
        super(complete_text, bounds);
    }

    /**
     * Returns just the address portion of this mailto url with the query part removed.
     * @return string repesenting the address of this mailto url.
     */
    public final String getAddress()
    {
        // The address is computed once; later calls return the cached string.
        if (address == null)
        {
            // Skips the seven characters of "mailto:", which toString always supplies.
            String fromMailto = toString().substring(7);
            int queryIdx = fromMailto.indexOf("?");
            if (queryIdx >= 0) {
                this.address = fromMailto.substring(0, queryIdx);
                // The query is parsed only if at least two characters follow "?"; for "a@b?x",
                // queryIdx is 3 and the length is 5, so it is not parsed.
                if (queryIdx + 2 < fromMailto.length()) {
                    String query = fromMailto.substring(queryIdx + 1);
                    Vector vec = splitOn(query, '&');
                    for (int n = 0; n < vec.size(); ++n) {
                        String param = (String) vec.elementAt(n);
                        Vector pair = splitOn(param, '=');
                        // Parameters without "=" or with more than one are ignored; "a=b=c" splits
                        // into three parts.
                        if (pair.size() == 2) {
                            String name  = (String) pair.elementAt(0);
                            String value = urlDecode((String) pair.elementAt(1));
                            // the known parameters are recognised but not used
                            if (name.toLowerCase().equals("subject") || name.toLowerCase().equals("amp;subject")) {
                            } else if (name.toLowerCase().equals("body") || name.toLowerCase().equals("amp;body")) {
                            } else if (name.toLowerCase().equals("to") || name.toLowerCase().equals("amp;to")) {
                            } else if (name.toLowerCase().equals("cc") || name.toLowerCase().equals("amp;cc")) {
                            } else if (name.toLowerCase().equals("bcc") || name.toLowerCase().equals("amp;bcc")) {
                            }
                        }
                    }
                }
            } else {
                this.address = fromMailto;
            }
        }
        return this.address;
    }

    public final String toString() {
        StringBuffer ret_val = new StringBuffer();
        // The check is case-sensitive and looks only at position 0, so "MAILTO:x" becomes
        // "mailto:MAILTO:x".
        if (super.toString().indexOf("mailto:") != 0) {
            ret_val.append("mailto:");
        }
        ret_val.append(super.toString());
        return ret_val.toString();
    }

    private static String urlDecode(String value) {
        StringBuffer decoded = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            switch (c) {
            case '%':
                // A "%" with fewer than two characters after it is dropped and the rest is kept,
                // so "a%2" decodes to "a2".
                if (i + 2 < value.length()) {
                    try {
                        int ic = Integer.parseInt(value.substring(i + 1, i + 3), 16);
                        // Each escape becomes one byte, decoded with the platform's default
                        // charset, so a multi-byte sequence is decoded one byte at a time.
                        String s = new String(new byte[] { (byte) ic });
                        decoded.append(s);
                    } catch (NumberFormatException nfe) {
                        // invalid escapes are skipped
                    }
                    // The two hex characters are skipped even when they failed to parse.
                    i += 2;
                }
                break;
            default:
                decoded.append(c);
                break;
            }
        }
        return decoded.toString();
    }

    private static Vector splitOn(String value, char c) {
        Vector vec = new Vector();
        // Empty input gives an empty vector; otherwise a trailing separator gives a final empty
        // part, so "a&" becomes "a" and "".
        if (value == null || value.length() == 0) {
            return vec;
        }
        int nextC = -1;
        while ((nextC = value.indexOf(c)) >= 0) {
            vec.addElement(value.substring(0, nextC));
            value = value.substring(nextC + 1);
        }
        vec.addElement(value);
        return vec;
    }
}

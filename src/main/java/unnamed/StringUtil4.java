/*
 * String helpers for the JSON code. unescape turns escape sequences in parsed text back into
 * chars; escape wraps a string in quotes with JSON escapes; serialize writes JsonObject trees,
 * arrays, strings and numbers as text. replace and indexOfEscape skip any match whose backslash is
 * itself escaped, so an escaped backslash followed by u is not read as a unicode escape.
 */
package unnamed;

import java.util.Enumeration;

public final class StringUtil4 {

    /**
     * Row 0 holds the sequences to find and row 1 holds the replacements at the same index.
     */
    private static final String[][] ESCAPES = { { "\\/" }, { "/" } };

    /**
     * Resolves backslash-slash, drops backslash-r, turns backslash-n into a newline, and decodes
     * backslash-u followed by four hex digits. Other escapes, such as backslash-quote or
     * backslash-t, are left as they are.
     */
    static String unescape(final String str) {

        if (str == null || str.length() == 0) {
            return str;
        }

        String toReturn = str;
        for (int i = 0; i < ESCAPES[0].length; i++) {
            toReturn = replace(toReturn, ESCAPES[0][i], ESCAPES[1][i]);
        }
        toReturn = replace(toReturn, "\\r", "");
        toReturn = replace(toReturn, "\\n", "\n");

        // Each pass rescans from the start and decodes one escape: for backslash-u0041, the digits
        // 0041 parse to 65, giving 'A'.
        for (int i = indexOfEscape(toReturn, "\\u"); i != -1; i = indexOfEscape(toReturn, "\\u")) {
            final String unicode = toReturn.substring(i + 2, i + 6);
            final char c = (char) Integer.parseInt(unicode, 16);
            toReturn = toReturn.substring(0, i) + String.valueOf(c)
                    + toReturn.substring(i + 6, toReturn.length());
        }

        return toReturn;
    }


    /**
     * Always returns a quoted literal; null and empty input both give two quote chars.
     */
    static String escape(final String str) {

        if (str == null || str.length() == 0) {
            return "\"\"";
        }

        char b;
        char c = 0;
        String hhhh;
        final int len = str.length();
        final StringBuffer buf = new StringBuffer(len + 4);

        buf.append('"');
        for (int i = 0; i < len; i++) {
            // b keeps the previous char, so '/' is escaped only when it follows '<'.
            b = c;
            c = str.charAt(i);

            switch (c) {
            case '\\':
            case '"':
                buf.append('\\');
                buf.append(c);
                break;
            case '/':
                if (b == '<') {
                    buf.append('\\');
                }
                buf.append(c);
                break;
            case '\b':
                buf.append("\\b");
                break;
            case '\t':
                buf.append("\\t");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '\f':
                buf.append("\\f");
                break;
            case '\r':
                buf.append("\\r");
                break;
            default:
                // Other control chars below space get a four-hex-digit escape: for char 0x1F,
                // "000" plus "1f" gives "0001f", and its last four chars give backslash-u001f.
                if (c < ' ') {
                    hhhh = "000" + Integer.toHexString(c);
                    buf.append("\\u" + hhhh.substring(hhhh.length() - 4));
                } else {
                    buf.append(c);
                }
            }
        }

        buf.append('"');

        return buf.toString();
    }

    /**
     * Null becomes null; strings are quoted through escape; Long and Integer print as bare digits;
     * objects recurse; arrays defer to JsonArray; anything else is quoted from its toString.
     */
    static String serialize(final Object object, final int indentDepth) {

        if (object == null || object.equals(null)) {
            return "null";
        }

        if (object instanceof String) {
            return escape((String) object);
        }

        if (object instanceof Long || object instanceof Integer) {
            return object.toString();
        }

        if (object instanceof JsonObject) {

            // indent is passed unchanged to nested values, so every nesting level uses the same
            // number of leading spaces.
            int indent = indentDepth;
            JsonObject jsonObject = (JsonObject) object;
            final int keysCount = jsonObject.entries.size();
            final Enumeration keys;

            if (keysCount == 0) {
                return "{}";
            }

            keys = jsonObject.entries.keys();

            Object key;

            final StringBuffer toReturn = new StringBuffer("{");

            // A single key stays on one line, as {"k": v}; with more keys, each goes on its own
            // line after indent spaces.
            if (keysCount == 1) {
                key = keys.nextElement();
                toReturn.append(escape(key.toString()));
                toReturn.append(": ");
                toReturn.append(serialize(jsonObject.entries.get(key), indent));
            } else {

                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    // Before the first key the buffer holds only "{", so the length test puts a
                    // plain newline there and ",\n" before each later key.
                    if (toReturn.length() > 1) {
                        toReturn.append(",\n");
                    } else {
                        toReturn.append('\n');
                    }
                    for (int i = 0; i < indent; i++) {
                        toReturn.append(' ');
                    }
                    toReturn.append(escape(key.toString()));
                    toReturn.append(": ");
                    toReturn.append(serialize(
                            jsonObject.entries.get(key),
                            indent));
                }

                // After the last pair, a newline and one space come before the closing brace.
                if (toReturn.length() > 1) {
                    toReturn.append('\n');
                    toReturn.append(' ');
                }
            }

            toReturn.append('}');
            return toReturn.toString();
        }

        if (object instanceof JsonArray) {
            return ((JsonArray) object).toIndentedString(indentDepth);
        }

        return escape(object.toString());
    }

    /**
     * True for null, empty, or text that trim reduces to nothing.
     */
    public static boolean isBlank(final String str) {
        if (str == null) {
            return true;
        }
        if (str.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces matches one at a time, rescanning from the start after each, and skips matches
     * whose backslash is escaped; for example, a\/b becomes a/b.
     */
    private static String replace(final String line, final String oldString,
            final String newString) {
        int i = 0;
        String toReturn = line;
        while ((i = indexOfEscape(toReturn, oldString)) != -1) {
            toReturn = toReturn.substring(0, i) + newString
                    + toReturn.substring(i + oldString.length());
        }
        return toReturn;
    }

    /**
     * Finds the first occurrence of escape whose leading backslash is not itself escaped, that is,
     * preceded by an even number of backslashes.
     */
    private static int indexOfEscape(final String str, final String escape) {
        int i = str.indexOf(escape);
        while (i != -1) {
            int backslashes = 0;
            // Example: when two backslashes precede u, the escape's own backslash has one
            // backslash before it, an odd count, so that match is skipped and the search resumes
            // after it.
            for (int j = i - 1; j >= 0 && str.charAt(j) == '\\'; j--) {
                backslashes++;
            }
            if (backslashes % 2 == 0) {
                return i;
            }
            i = str.indexOf(escape, i + 1);
        }
        return -1;
    }
}

/*
 * Parses JSON text into JsonObject, JsonArray and JsonString trees. parse first removes whitespace
 * outside quoted strings. parseAt then works recursively: it finds where the value starting at an
 * index ends, builds the matching node, and returns it in a JsonResult with that end index, so the
 * caller can continue at the next char. Every scalar, numbers, booleans and null included, comes
 * back as a JsonString of its raw text.
 */
package unnamed;

public final class JsonParser {

    private static final char[] WHITESPACE_CHARS = { ' ', '\n', '\r', '\t' };

    /**
     * Null or empty input returns a JsonResult with its defaults: a null value and endIndex 0.
     */
    public static JsonResult parse(String json) {
        if (json == null || json.equals("")) {
            return new JsonResult();
        }

        // strip whitespace that is not inside a quoted string
        StringBuffer sb = new StringBuffer(json.trim());
        // The quote state starts true when the text begins with a quote, because the loop starts
        // at index 1 and never sees that first char. A quote preceded by a backslash does not
        // toggle the state.
        boolean jumpOverWhiteSpace = sb.charAt(0) == '"';
        for (int i = 1; i < sb.length();) {

            char c = sb.charAt(i);

            if ('"' == c && sb.charAt(i - 1) != '\\') {
                jumpOverWhiteSpace = !jumpOverWhiteSpace;
            }
            if (!jumpOverWhiteSpace && isWhitespace(c)) {
                sb.deleteCharAt(i);
            } else {
                i++;
            }
        }
        json = sb.toString();

        return parseAt(json, 0);
    }

    /**
     * Returns the node for the value starting at startIndex together with the index of its last
     * char; the text must already be stripped of whitespace by parse.
     */
    private static JsonResult parseAt(String json, final int startIndex) {
        final JsonResult res = new JsonResult();
        JsonValue valueFromJson = null;

        int pos = startIndex;
        int endIndex = -1;
        char c = json.charAt(startIndex);

        // Arrays and objects find their end by counting open and close chars outside strings.
        // Strings have the same open and close char, so they skip the counting and use the
        // fallback scan below.
        if (JsonType.isOpenDelimiter(json.charAt(startIndex))) {
            final JsonType s = JsonType.ofOpenChar(json.charAt(startIndex));
            final char open = s.getOpen();
            final char close = s.getClose();
            int openCount = 1;
            int closeCount = 0;
            boolean inString = false;
            final int jsonLength = json.length();

            if (open != close) {
                for (int i = startIndex + 1; closeCount < openCount
                        && i < jsonLength; i++) {
                    final char current = json.charAt(i);

                    if ('"' == current && json.charAt(i - 1) != '\\') {
                        inString = !inString;
                    }
                    if (!inString && current == open) {
                        openCount++;
                    }
                    if (!inString && current == close) {
                        closeCount++;
                    }

                    // Reaching the last char of the text also ends the scan. Example: for [1,[2]]
                    // starting at 0, the '[' at 3 makes two opens, and the ']' at 5 and at 6 make
                    // two closes, so endIndex is 6.
                    if ((openCount == closeCount) || ((jsonLength) == (i + 1))) {
                        endIndex = i;
                        break;
                    }
                }
            }

            // no end found by counting: take the first closing char that is not escaped
            if (endIndex == -1) {
                for (int i = startIndex + 1; i < jsonLength; i++) {
                    final char current = json.charAt(i);
                    if (current == close && json.charAt(i - 1) != '\\') {
                        endIndex = i;
                        break;
                    }
                }
            }

        } else {
            // The condition is always true, so only the breaks end this loop. A scalar runs up to
            // the char before the next ',', '}' or ']'.
            for (int i = startIndex + 1; startIndex < json.length(); i++) {

                if (i >= json.length()) {
                    endIndex = json.length() - 1;
                    break;
                }
                final char character = json.charAt(i);
                if (',' == character || '}' == character || ']' == character) {
                    endIndex = i - 1;
                    break;
                }
            }
        }

        final JsonType type = JsonType.isOpenDelimiter(c) ? JsonType
                .ofOpenChar(c) : JsonType.OTHER;
        if (JsonType.ARRAY.equals(type)) {
            final JsonArray array = new JsonArray();
            // An empty array such as [] has its end at startIndex + 1, so the element loop is
            // skipped.
            if (startIndex + 1 != endIndex) {
                JsonResult parsed;
                // Each element is parsed from the char after '[' or ','; the loop continues while
                // the element ended before the closing bracket and a comma follows it. Example:
                // for [1,2], "1" ends at 1 and pos 2 is ',', then "2" ends at 3 and pos 4 is ']',
                // so the loop stops.
                do {
                    pos++;
                    parsed = parseAt(json, pos);
                    array.addItem(parsed.value);
                    pos = parsed.endIndex + 1;
                } while (parsed.endIndex < endIndex
                        && json.charAt(pos) == ',');
            }
            valueFromJson = array;
        } else if (JsonType.OBJECT.equals(type)) {
            final JsonObject obj = new JsonObject();
            JsonResult current;

            do {
                pos++;
                // Keys are parsed with parseAt like any value and cast to JsonString, so a key
                // must be quoted text or bare scalar text.
                final JsonResult keyResult = parseAt(json, pos);
                final JsonString jsString = (JsonString) keyResult.value;

                if (!jsString.text.equals("}")) {
                    int s = keyResult.endIndex;
                    s += 1;
                    // After a key, the next char must be ':', otherwise a RuntimeException reports
                    // its position.
                    if (':' != json.charAt(s)) {
                        throw new RuntimeException(
                                "Invalid JSON structure, expected key value separator ':' at position "
                                        + s);
                    }
                    s++;
                    current = parseAt(json, s);

                    try {
                        // A JsonException from addValue is printed and that pair is dropped;
                        // parsing continues with the next pair.
                        obj.addValue(jsString.text, current.value);
                    } catch (final JsonException e) {
                        e.printStackTrace();
                    }

                    pos = current.endIndex + 1;
                } else {
                    // closing brace read in place of a key: the object is empty
                    current = new JsonResult();
                    current.value = new JsonString("");
                    current.endIndex = pos;
                }

            } while (current.endIndex < endIndex
                    && json.charAt(pos) == ',');

            valueFromJson = obj;
        } else if (JsonType.STRING.equals(type)) {
            // The surrounding quotes are dropped, and escapes are resolved by the JsonString
            // constructor.
            valueFromJson = new JsonString(json.substring(startIndex + 1,
                    endIndex));
        } else {
            // Scalars keep their raw text, trimmed, so 12 and true become JsonString texts "12"
            // and "true".
            valueFromJson = new JsonString(json.substring(startIndex,
                    endIndex + 1).trim());
        }

        res.value = valueFromJson;
        res.endIndex = endIndex;
        return res;
    }

    /**
     * Only space, newline, carriage return and tab count as whitespace.
     */
    private static boolean isWhitespace(final char c) {
        for (int i = 0; i < WHITESPACE_CHARS.length; i++) {
            if (WHITESPACE_CHARS[i] == c) {
                return true;
            }
        }
        return false;
    }

}

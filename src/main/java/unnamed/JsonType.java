/*
 * Names the three delimited JSON kinds by their open and close chars, plus OTHER for everything
 * else. JsonParser looks up a kind from the first char of a value and uses its delimiters to find
 * where that value ends.
 */
package unnamed;

final class JsonType {

    public static final JsonType ARRAY = new JsonType('[', ']', "Array");
    public static final JsonType OBJECT = new JsonType('{', '}', "Object");
    public static final JsonType STRING = new JsonType('"', '"', "String");
    /**
     * OTHER has no delimiters (both chars are zero) and is left out of TYPES, so no lookup ever
     * returns it.
     */
    public static final JsonType OTHER = new JsonType("Other");

    private static final JsonType[] TYPES = { ARRAY, OBJECT, STRING };

    private char openChar;
    private char closeChar;
    private String name;

    private JsonType(final String name) {
        this.name = name;
    }

    private JsonType(final char openChar, final char closeChar,
            final String name) {
        this.openChar = openChar;
        this.closeChar = closeChar;
        this.name = name;
    }

    final char getClose() {
        return this.closeChar;
    }

    final char getOpen() {
        return this.openChar;
    }

    public final String toString() {
        return this.name;
    }

    static boolean isOpenDelimiter(final char c) {
        JsonType s;

        for (int i = 0; i < TYPES.length; i++) {
            s = TYPES[i];
            if (s.openChar == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a char that opens no kind, so callers test isOpenDelimiter first.
     */
    static JsonType ofOpenChar(final char c) {
        JsonType s;

        for (int i = 0; i < TYPES.length; i++) {
            s = TYPES[i];
            if (s.openChar == c) {
                return TYPES[i];
            }
        }
        return null;
    }
}

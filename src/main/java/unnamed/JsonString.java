/*
 * Holds scalar JSON text whose escapes are resolved by StringUtil4.unescape at construction;
 * toString returns that text.
 */
package unnamed;

final class JsonString extends JsonValue {

    String text;

    public JsonString(final String text) {
        this.text = StringUtil4.unescape(text);
    }

    public final String toString() {
        return this.text;
    }
}

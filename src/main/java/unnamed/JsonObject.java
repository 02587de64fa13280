/*
 * Maps String keys to values in a Hashtable and renders them as a JSON object whose key order
 * follows the Hashtable's enumeration, which is not defined. addValue gathers repeated keys into a
 * JsonArray, and setValue with a null value removes the key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class JsonObject extends JsonValue
{
    Hashtable entries;
    
    JsonObject() {
        entries = new Hashtable();
    }
    
    final JsonObject addValue(final String s, final Object o) throws JsonException {
        // A first value is stored as is, a second turns the entry into a JsonArray of both, and
        // later ones are appended to that array.
        final Object raw;
        if ((raw = this.getRaw(s)) == null) {
            this.setValue(s, o);
        }
        else if (raw instanceof JsonArray) {
            ((JsonArray)raw).addItem(o);
        }
        else {
            this.setValue(s, new JsonArray().addItem(raw).addItem(o));
        }
        return this;
    }
    
    public final String getString(final String s) {
        // A missing or null key gives an empty string; a JsonString gives its text field, and any
        // other value gives its toString.
        final String s2;
        final Object raw;
        if ((raw = this.getRaw(s2 = s)) != null) {
            if (raw instanceof JsonString) {
                final JsonString jsonString;
                return (jsonString = (JsonString)raw).text;
            }
            return raw.toString();
        }
        return "";
    }
    
    final Object getRaw(final String key) {
        // Hashtable.get throws on a null key, so null is answered here instead.
        if (key == null) {
            return null;
        }
        return entries.get(key);
    }
    
    final JsonObject setValue(final String s, final Object o) throws JsonException {
        if (s == null) {
            throw new JsonException("Null key.");
        }
        if (o != null) {
            entries.put(s, o);
        }
        else {
            final String s2 = s;
            entries.remove(s2);
        }
        return this;
    }
    
    public final String toString() {
        try {
            final Enumeration<String> keys = entries.keys();
            final StringBuffer sb = new StringBuffer("{");
            while (keys.hasMoreElements()) {
                // A length above 1 means an entry already follows the opening brace, so a comma is
                // needed.
                if (sb.length() > 1) {
                    sb.append(',');
                }
                final Object obj;
                sb.append(StringUtil4.escape((obj = keys.nextElement()).toString()));
                sb.append(':');
                sb.append(StringUtil4.serialize(entries.get(obj), 0));
            }
            sb.append('}');
            return sb.toString();
        }
        catch (final Exception ex) {
            return null;
        }
    }
}

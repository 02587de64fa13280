/*
 * Holds an ordered list of items and renders it as a JSON array, either compact through toString
 * or indented through toIndentedString. Every item is rendered by StringUtil4.serialize.
 */
package unnamed;

import java.util.Vector;

final class JsonArray extends JsonValue
{
    Vector items;
    
    private String join(final String s) {
        final int size = items.size();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                sb.append(s);
            }
            // Items are joined with the separator, so an empty list gives an empty string and
            // toString gives [].
            sb.append(StringUtil4.serialize(items.elementAt(i), 0));
        }
        return sb.toString();
    }
    
    JsonArray() {
        items = new Vector();
    }
    
    final JsonArray addItem(final Object obj) {
        items.addElement(obj);
        return this;
    }
    
    public final String toString() {
        try {
            return new StringBuffer("[").append(join(",")).append(']').toString();
        }
        catch (final Exception ex) {
            // Any failure while rendering an item makes toString return null instead of throwing.
            return null;
        }
    }
    
    /**
     * With n = 2 and items a and b, the result is [, newline, two spaces, a, comma, newline, two
     * spaces, b, newline, one space and ]. A single item stays on the bracket line.
     */
    final String toIndentedString(final int n) {
        final int n2;
        if ((n2 = items.size()) == 0) {
            return "[]";
        }
        final StringBuffer sb = new StringBuffer("[");
        if (n2 == 1) {
            sb.append(StringUtil4.serialize(items.elementAt(0), n));
        }
        else {
            sb.append('\n');
            for (int i = 0; i < n2; ++i) {
                if (i > 0) {
                    sb.append(",\n");
                }
                for (int j = 0; j < n; ++j) {
                    sb.append(' ');
                }
                sb.append(StringUtil4.serialize(items.elementAt(i), n));
            }
            sb.append('\n');
            sb.append(' ');
        }
        sb.append(']');
        return sb.toString();
    }
}

// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// An in-memory PIM item: per field an ordered list of values, each with its attributes, plus
// categories. Changes reach the shared list only through commit().
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

abstract class InMemoryItem implements PIMItem {
    final InMemoryList list;
    /** The committed record in the store this item was read from or committed to, or null. */
    InMemoryItem record;
    // Integer field -> Vector of Object[] { value, Integer attributes }. Values are String,
    // String[], byte[], Long, Integer or Boolean; arrays are copied on the way in and out.
    private final Hashtable values = new Hashtable();
    private final Vector categories = new Vector();

    InMemoryItem(InMemoryList list) { this.list = list; }

    /** Replaces this item's content with a copy of the other's. */
    void copyFrom(InMemoryItem other) {
        values.clear();
        for (Enumeration e = other.values.keys(); e.hasMoreElements(); ) {
            Object field = e.nextElement();
            Vector source = (Vector) other.values.get(field);
            Vector copy = new Vector();
            for (int i = 0; i < source.size(); i++) {
                Object[] value = (Object[]) source.elementAt(i);
                copy.addElement(new Object[] { value[0], value[1] });
            }
            values.put(field, copy);
        }
        categories.removeAllElements();
        for (int i = 0; i < other.categories.size(); i++) {
            categories.addElement(other.categories.elementAt(i));
        }
    }

    /** What the store's file keeps of the item: values and categories (an event adds its repeat rule). */
    Object[] content() { return new Object[] { values, categories, null }; }

    /** Takes back content read from the store's file. */
    void setContent(Object[] content) {
        values.putAll((Hashtable) content[0]);
        categories.addAll((Vector) content[1]);
    }

    public PIMList getPIMList() { return list; }
    public void commit() throws PIMException { list.commit(this); }

    public int countValues(int field) {
        list.checkField(field);
        Vector v = (Vector) values.get(new Integer(field));
        return v == null ? 0 : v.size();
    }

    public int getAttributes(int field, int index) { return ((Integer) value(field, index, -1)[1]).intValue(); }

    public void removeValue(int field, int index) {
        list.checkField(field);
        Integer key = new Integer(field);
        Vector v = (Vector) values.get(key);
        if (v == null) {
            throw new IndexOutOfBoundsException("No value " + index + " for field " + field);
        }
        v.removeElementAt(index);
        if (v.isEmpty()) {
            values.remove(key);
        }
    }

    public String getString(int field, int index) { return (String) value(field, index, STRING)[0]; }
    public void addString(int field, int attributes, String value) { add(field, attributes, STRING, value); }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, attributes, STRING, value);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) ((String[]) value(field, index, STRING_ARRAY)[0]).clone();
    }

    public void addStringArray(int field, int attributes, String[] value) {
        if (value != null && value.length != list.stringArraySize(field)) {
            throw new IllegalArgumentException("Field " + field + " needs " + list.stringArraySize(field) + " elements");
        }
        add(field, attributes, STRING_ARRAY, value == null ? null : value.clone());
    }

    public byte[] getBinary(int field, int index) {
        return (byte[]) ((byte[]) value(field, index, BINARY)[0]).clone();
    }

    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        add(field, attributes, BINARY, slice(value, offset, length));
    }

    public void setBinary(int field, int index, int attributes, byte[] value, int offset, int length) {
        set(field, index, attributes, BINARY, slice(value, offset, length));
    }

    public long getDate(int field, int index) { return ((Long) value(field, index, DATE)[0]).longValue(); }
    public void addDate(int field, int attributes, long value) { add(field, attributes, DATE, new Long(value)); }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, attributes, DATE, new Long(value));
    }

    public int getInt(int field, int index) { return ((Integer) value(field, index, INT)[0]).intValue(); }
    public void addInt(int field, int attributes, int value) { add(field, attributes, INT, new Integer(value)); }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) value(field, index, BOOLEAN)[0]).booleanValue();
    }

    public String[] getCategories() {
        String[] result = new String[categories.size()];
        categories.copyInto(result);
        return result;
    }

    public void addToCategory(String category) throws PIMException {
        if (!list.isCategory(category)) {
            throw new PIMException("Unknown category " + category, 1);
        }
        if (!categories.contains(category)) {
            categories.addElement(category);
        }
    }

    /**
     * A null category is silently ignored here, unlike JSR-75, which throws NullPointerException.
     */
    public void removeFromCategory(String category) { categories.removeElement(category); }

    /** True if every value of the matching item equals (strings: is contained in) one of ours. */
    boolean matches(InMemoryItem matching) {
        for (Enumeration e = matching.values.keys(); e.hasMoreElements(); ) {
            Object field = e.nextElement();
            Vector wanted = (Vector) matching.values.get(field);
            Vector own = (Vector) values.get(field);
            for (int i = 0; i < wanted.size(); i++) {
                Object want = ((Object[]) wanted.elementAt(i))[0];
                boolean found = false;
                for (int j = 0; own != null && j < own.size() && !found; j++) {
                    found = valueMatches(want, ((Object[]) own.elementAt(j))[0]);
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True if a string or string array element contains the (lower case) text, ignoring case. */
    boolean containsText(String text) {
        for (Enumeration e = values.elements(); e.hasMoreElements(); ) {
            Vector v = (Vector) e.nextElement();
            for (int i = 0; i < v.size(); i++) {
                Object value = ((Object[]) v.elementAt(i))[0];
                if (value instanceof String && contains((String) value, text)) {
                    return true;
                }
                if (value instanceof String[]) {
                    String[] array = (String[]) value;
                    for (int k = 0; k < array.length; k++) {
                        if (array[k] != null && contains(array[k], text)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean valueMatches(Object want, Object have) {
        if (want instanceof String) {
            return contains((String) have, ((String) want).toLowerCase());
        }
        if (want instanceof String[]) {
            String[] w = (String[]) want;
            String[] h = (String[]) have;
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null && w[i].length() > 0
                        && (h[i] == null || !contains(h[i], w[i].toLowerCase()))) { return false; }
            }
            return true;
        }
        if (want instanceof byte[]) {
            byte[] w = (byte[]) want;
            byte[] h = (byte[]) have;
            boolean same = w.length == h.length;
            for (int i = 0; same && i < w.length; i++) {
                same = w[i] == h[i];
            }
            return same;
        }
        return want.equals(have);
    }

    private static boolean contains(String value, String lowerCaseText) {
        return value.toLowerCase().indexOf(lowerCaseText) >= 0;
    }

    private static byte[] slice(byte[] value, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        return copy;
    }

    private Object[] value(int field, int index, int type) {
        list.checkType(field, type);
        Vector v = (Vector) values.get(new Integer(field));
        if (v == null) {
            throw new IndexOutOfBoundsException("No value " + index + " for field " + field);
        }
        return (Object[]) v.elementAt(index);
    }

    private void add(int field, int attributes, int type, Object value) {
        list.checkType(field, type);
        if (value == null) {
            throw new NullPointerException("Null value for field " + field);
        }
        Integer key = new Integer(field);
        Vector v = (Vector) values.get(key);
        if (v == null) {
            v = new Vector();
            values.put(key, v);
        }
        v.addElement(new Object[] { value, new Integer(attributes & list.supportedAttributes(field)) });
    }

    private void set(int field, int index, int attributes, int type, Object value) {
        Object[] entry = value(field, index, type);
        if (value == null) {
            throw new NullPointerException("Null value for field " + field);
        }
        entry[0] = value;
        entry[1] = new Integer(attributes & list.supportedAttributes(field));
    }
}

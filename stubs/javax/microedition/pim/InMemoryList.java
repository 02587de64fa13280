// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// Common part of the in-memory lists: a handle onto a shared InMemoryPIM.Store plus the
// table of supported fields and their data types.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

abstract class InMemoryList implements PIMList {
    final InMemoryPIM.Store store;
    private final int[] fields;
    private final int[] types;
    private final int uidField;
    private boolean closed;

    InMemoryList(InMemoryPIM.Store store, int[] fields, int[] types, int uidField) {
        this.store = store;
        this.fields = fields;
        this.types = types;
        this.uidField = uidField;
    }

    /** A new empty item of this list's kind, bound to this handle. */
    abstract InMemoryItem newItem();

    /** Attribute bits the field keeps; others are dropped when values are added. */
    int supportedAttributes(int field) { return 0; }
    public String getName() { return store.name; }

    public void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    public boolean isSupportedField(int field) { return indexOf(field) >= 0; }
    public int[] getSupportedFields() { return (int[]) fields.clone(); }

    public boolean isSupportedAttribute(int field, int attribute) {
        return isSupportedField(field)
                && (attribute == PIMItem.ATTR_NONE || (attribute & supportedAttributes(field)) == attribute);
    }

    public int getFieldDataType(int field) { return types[checkField(field)]; }

    /**
     * Always throws once the type check passes, unlike the JSR-75 class, which returns the array
     * size of a supported string array field.
     */
    public int stringArraySize(int field) {
        checkType(field, PIMItem.STRING_ARRAY);
        throw new IllegalArgumentException("Field " + field + " has no string array size");
    }

    public boolean isCategory(String category) throws PIMException {
        checkOpen();
        synchronized (store) {
            return store.categories.contains(category);
        }
    }

    public void addCategory(String category) throws PIMException {
        checkOpen();
        if (category == null) {
            throw new NullPointerException();
        }
        synchronized (store) {
            if (!store.categories.contains(category)) {
                store.categories.addElement(category);
            }
        }
    }

    public Enumeration items() throws PIMException { return select(null, null); }

    /** Items having, for every value of matchingItem, a value equal to it (strings: containing it, ignoring case). */
    public Enumeration items(PIMItem matchingItem) throws PIMException {
        if (!(matchingItem instanceof InMemoryItem) || ((InMemoryItem) matchingItem).list.store != store) {
            throw new IllegalArgumentException("Item does not come from this list");
        }
        return select((InMemoryItem) matchingItem, null);
    }

    /** Items with a string (or string array element) containing matchingValue, ignoring case. */
    public Enumeration items(String matchingValue) throws PIMException {
        if (matchingValue == null) {
            throw new NullPointerException();
        }
        return select(null, matchingValue.toLowerCase());
    }

    /** Copies of the committed items that pass the filter, each linked to its record. */
    private Enumeration select(InMemoryItem matching, String text) throws PIMException {
        checkOpen();
        Vector result = new Vector();
        synchronized (store) {
            for (int i = 0; i < store.items.size(); i++) {
                InMemoryItem record = (InMemoryItem) store.items.elementAt(i);
                if ((matching == null || record.matches(matching)) && (text == null || record.containsText(text))) {
                    InMemoryItem copy = newItem();
                    copy.copyFrom(record);
                    copy.record = record;
                    result.addElement(copy);
                }
            }
        }
        return result.elements();
    }

    /** Adds a new item to the store (giving it a UID if it has none) or updates its record. */
    void commit(InMemoryItem item) throws PIMException {
        checkOpen();
        synchronized (store) {
            if (item.record == null) {
                if (item.countValues(uidField) == 0) {
                    item.addString(uidField, PIMItem.ATTR_NONE, store.newUid(uidField));
                }
                item.record = newItem();
                store.items.addElement(item.record);
            } else if (!store.items.contains(item.record)) {
                throw new PIMException("Item has been removed from the list", 6);
            }
            item.record.copyFrom(item);
            store.save();
        }
    }

    void remove(PIMItem item) throws PIMException {
        checkOpen();
        if (item == null) {
            throw new NullPointerException();
        }
        InMemoryItem record = item instanceof InMemoryItem ? ((InMemoryItem) item).record : null;
        synchronized (store) {
            if (record == null || !store.items.removeElement(record)) {
                throw new PIMException("Item is not in the list", 6);
            }
            store.save();
        }
    }

    int checkField(int field) {
        int index = indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("Unsupported field " + field);
        }
        return index;
    }

    /** Checks that the field is supported and, unless type is -1, of that data type. */
    void checkType(int field, int type) {
        int actual = types[checkField(field)];
        if (type >= 0 && actual != type) {
            throw new IllegalArgumentException("Field " + field + " has data type " + actual + ", not " + type);
        }
    }

    private void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("List is closed", 2);
        }
    }

    private int indexOf(int field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Growable list backed by an array. insertAt doubles the array when it is full and shifts the tail
 * right; removeAt shifts the tail left and nulls the freed slot, so slots from count upward stay
 * null. Lookups use equals and accept null as an element.
 */
package unnamed;

/**
 * Growable list of objects. The buffer handed out by getBuffer may be longer than the list; the
 * slots past the end hold null.
 */
public final class ObjectList {

    private Object[] items;
    private int count;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        // A capacity of zero or less becomes 1, so the doubling in insertAt always grows the array
        // (0 * 2 would stay 0).
        items = new Object[capacity > 0 ? capacity : 1];
    }

    public final int size() {
        return count;
    }

    public final void add(Object o) {
        insertAt(count, o);
    }

    public final void addAll(ObjectList list) {
        for (int i = 0; i < list.count; i++) {
            add(list.items[i]);
        }
    }

    /**
     * index may equal count, which appends. Above count, arraycopy gets a negative length and
     * throws.
     */
    public final void insertAt(int index, Object o) {
        if (count == items.length) {
            // For example, when all 10 slots are full, the 11th insert first copies the elements
            // into a 20-slot array.
            Object[] grown = new Object[items.length * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = o;
        count++;
    }

    public final Object get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public final Object setAt(int index, Object o) {
        Object old = get(index);
        items[index] = o;
        return old;
    }

    public final int indexOf(Object o) {
        for (int i = 0; i < count; i++) {
            if (o == null ? items[i] == null : o.equals(items[i])) {
                return i;
            }
        }
        return -1;
    }

    public final boolean contains(Object o) {
        return indexOf(o) != -1;
    }

    public final boolean remove(Object o) {
        int index = indexOf(o);
        if (index == -1) {
            return false;
        }
        removeAt(index);
        return true;
    }

    public final Object removeAt(int index) {
        Object old = get(index);
        // For example, with count 5, removing index 1 copies elements 2..4 down to 1..3 and then
        // nulls slot 4.
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
        return old;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    /** A copy of the elements. */
    public final Object[] toArray() {
        Object[] copy = new Object[count];
        System.arraycopy(items, 0, copy, 0, count);
        return copy;
    }

    /** Copies the elements to the start of target and returns it. */
    public final Object[] copyInto(Object[] target) {
        // target must hold at least count elements or arraycopy throws; slots past count in target
        // keep their old contents.
        System.arraycopy(items, 0, target, 0, count);
        return target;
    }

    /**
     * Returns the live array, not a copy: its length is the capacity, and writes through it change
     * the list.
     */
    public final Object[] getBuffer() {
        return items;
    }
}

/*
 * Identity record compared only by address; displayName and timestamp play no part in equals or
 * hashCode.
 */
package unnamed;

/**
 * Container for an address, a display name and a timestamp; equality is by address.
 */
public final class IdentifiedItem {
    public String address;
    public String displayName;
    public long timestamp;

    public int hashCode() {
        if (address == null)
            return 0;
        else
            return address.hashCode();
    }

    public boolean equals(Object anotherObject) {
        if (anotherObject == null || !(anotherObject instanceof IdentifiedItem))
            return false;
        // An item with a null address equals nothing, not even itself, though it hashes to 0.
        if (this.address == null)
            return false;

        IdentifiedItem another = (IdentifiedItem) anotherObject;
        return this.address.equals(another.address);
    }

    public String toString() {
        if (address == null)
            return "null";
        else
            return address;
    }
}

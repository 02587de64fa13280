// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// In-memory PIM: one shared contact store and one shared event store per JVM; every
// openPIMList call returns a new handle onto the shared store.
package javax.microedition.pim;

import java.util.Vector;

final class InMemoryPIM extends PIM {
    private final Store contacts = new Store("Contacts");
    private final Store events = new Store("Calendar");

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType == CONTACT_LIST) {
            return new InMemoryContactList(contacts);
        }
        if (pimListType == EVENT_LIST) {
            return new InMemoryEventList(events);
        }
        throw new PIMException("PIM list type " + pimListType + " is not supported", 0);
    }

    /** The shared content of one list type; lock it while touching items or categories. */
    static final class Store {
        final String name;
        final Vector items = new Vector();       // committed InMemoryItem records, never handed out
        final Vector categories = new Vector();  // String
        private int lastUid;

        Store(String name) { this.name = name; }

        /** A UID not yet used by any committed item of this store; call with the store locked. */
        String newUid(int uidField) {
            while (true) {
                String uid = String.valueOf(++lastUid);
                boolean used = false;
                for (int i = 0; i < items.size() && !used; i++) {
                    InMemoryItem item = (InMemoryItem) items.elementAt(i);
                    used = item.countValues(uidField) > 0 && uid.equals(item.getString(uidField, 0));
                }
                if (!used) {
                    return uid;
                }
            }
        }
    }
}

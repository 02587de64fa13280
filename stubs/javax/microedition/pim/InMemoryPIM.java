// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// In-memory PIM: one shared contact store and one shared event store per JVM; every
// openPIMList call returns a new handle onto the shared store. Where MicroEmulator keeps its record
// stores in files (under user.home/.microemulator), each store is kept beside them in pim/<name>:
// read when the list is first opened, written when an item is committed or removed.
package javax.microedition.pim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.util.FileRecordStoreManager;

final class InMemoryPIM extends PIM {
    private final Store contacts = new Store("Contacts");
    private final Store events = new Store("Calendar");

    /**
     * The mode is never checked, so every handle can be written whatever was asked. A list type
     * other than these two gives PIMException here; the JSR-75 class throws
     * IllegalArgumentException for an undefined list type or mode.
     */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        InMemoryList list;
        if (pimListType == CONTACT_LIST) {
            list = new InMemoryContactList(contacts);
        } else if (pimListType == EVENT_LIST) {
            list = new InMemoryEventList(events);
        } else {
            throw new PIMException("PIM list type " + pimListType + " is not supported", 0);
        }
        list.store.load(list);
        return list;
    }

    /** The shared content of one list type; lock it while touching items or categories. */
    static final class Store {
        final String name;
        final Vector items = new Vector();       // committed InMemoryItem records, never handed out
        final Vector categories = new Vector();  // String
        private int lastUid;
        private File file;                       // where the store is kept, or null (in memory only)
        private boolean loaded;

        Store(String name) { this.name = name; }

        /** Reads the store's file, if it has one, the first time a list onto it is opened. */
        synchronized void load(InMemoryList list) throws PIMException {
            if (loaded) {
                return;
            }
            loaded = true;
            if (MIDletBridge.getMicroEmulator() != null && MIDletBridge.getRecordStoreManager() instanceof FileRecordStoreManager) {
                file = new File(new File(Config.getConfigPath(), "pim"), name);
            }
            if (file == null || !file.isFile()) {
                return;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    Vector saved = (Vector) in.readObject();
                    for (int i = 0; i < saved.size(); i++) {
                        InMemoryItem item = list.newItem();
                        item.setContent((Object[]) saved.elementAt(i));
                        items.addElement(item);
                    }
                    categories.addAll((Vector) in.readObject());
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                throw new PIMException("Cannot read " + file + ": " + e, 3);
            }
        }

        /** Writes the store to its file, if it has one; call with the store locked. */
        void save() throws PIMException {
            if (file == null) {
                return;
            }
            Vector saved = new Vector();
            for (int i = 0; i < items.size(); i++) {
                saved.addElement(((InMemoryItem) items.elementAt(i)).content());
            }
            try {
                file.getParentFile().mkdirs();
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
                try {
                    out.writeObject(saved);
                    out.writeObject(categories);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                throw new PIMException("Cannot write " + file + ": " + e, 6);
            }
        }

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

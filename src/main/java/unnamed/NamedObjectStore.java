/*
 * Stores objects under string names by saving each one as a record in a RecordStoreWrapper2 and
 * keeping a name-to-record-ID map, which ObjectMap persists in its own record store named
 * "NAMED_MAP" plus the store name. Adding a name saves the map at once unless the public dirty
 * flag is set; while it is set, map changes stay in memory until endUpdate saves them and clears
 * the flag. Reads look the ID up in the in-memory map and then load that record.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class NamedObjectStore {

    public RecordStoreWrapper2 recordStore;
    public ObjectMap namedMap;
    public boolean dirty = false;
    /**
     * Passed to the record store as its compressed setting and to ObjectMap when it opens its own
     * store.
     */
    boolean secure = false;

    public NamedObjectStore(String name) throws RecordStoreException {
        this(name, false);
    }

    public NamedObjectStore(String name, boolean secure) throws RecordStoreException {
        this.secure = secure;
        open(name);
    }

    private void open(String name) throws RecordStoreException {
        if (recordStore == null) {
            recordStore = new RecordStoreWrapper2();
            recordStore.compressed = secure;
        }
        // A new map is built only when open reports success, and any previous map's store is
        // closed first so it is not left open.
        if (recordStore.open(name)) {
            if (namedMap != null) {
                namedMap.recordStore.close();
            }
            namedMap = new ObjectMap(this, name);
        }
    }

    public final void close() {
        recordStore.close();
        namedMap.recordStore.close();
    }

    public final void endUpdate() {
        if (dirty) {
            dirty = false;
            namedMap.save();
        }
    }

    public final void putObject(Object data, String name) throws CryptoException, SerializationException, RecordStoreException {
        int recordId = recordStore.addObject(data);
        // An existing name is repointed to the new record, and its old record stays in the store.
        namedMap.putRecordId(name, recordId, !dirty);
    }

    public final boolean setObject(String name, Object data) throws CryptoException, SerializationException, RecordStoreException {
        new Trace();

        int recordId = namedMap.lookupRecordId(name);
        boolean replace = true;
        // -1 from the map means the name is unknown, so this adds rather than overwrites; the
        // result is true only when an existing record was replaced.
        if (recordId == -1) {
            // create a record for the object and add the record id to the map
            recordId = recordStore.addObject(data);
            namedMap.putRecordId(name, recordId, !dirty);
            replace = false;
        } else {
            // just store over existing
            recordStore.setObject(recordId, data);
        }
        return replace;
    }

    public final Object getObject(String name) throws CryptoException, SerializationException, RecordStoreException {
        new Trace();

        Object result = null;
        int recordId = namedMap.lookupRecordId(name);
        if (recordId == -1) {
            result = null;
        } else {
            try {
                result = recordStore.getObject(recordId);
            } catch (SerializationException e) {
                Log.debug("Deserializing problem: " + name);
                throw e;
            } catch (CryptoException ce) {
                Log.debug("Decryption problem: " + name);
                throw ce;
            }
        }

        return result;
    }

    public final void destroy() throws RecordStoreException {
        recordStore.destroy();
        namedMap.recordStore.destroy();
    }

    /**
     * Checks the in-memory map only, so names added during a batch count even before endUpdate
     * saves them.
     */
    public final boolean hasObject(String name) {
        return namedMap.map.containsKey(name);
    }
}

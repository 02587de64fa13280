/*
 * Holds the name-to-record-ID Hashtable for NamedObjectStore and persists it as a single
 * serialized object in its own record store. The constructor loads the map from that store, and
 * save writes it back, adding the record the first time and overwriting it afterwards.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

public final class ObjectMap {

    public Hashtable map;
    RecordStoreWrapper2 recordStore;
    /**
     * ID of the record that holds the map; it stays -1 until a record is read or added, and that
     * decides whether save adds or overwrites.
     */
    private int recordId = -1;

    public ObjectMap(NamedObjectStore store, String name) throws RecordStoreException {
        String recordStoreName = "NAMED_MAP" + name;
        recordStore = new RecordStoreWrapper2(recordStoreName, store.secure);
        RecordEnumWrapper re = recordStore.enumerateRecords();
        // Every record is read and the last one that deserializes wins; recordId ends as the last
        // ID enumerated, even if that record failed to load.
        while (re.enumeration.hasNextElement()) {
            recordId = re.enumeration.nextRecordId();
            try {
                map = (Hashtable) recordStore.getObject(recordId);
            } catch (SerializationException e) {
                Log.error("Retrieve recordId: " + recordId + ", error: " + e.getMessage());
            } catch (CryptoException ce ) {
                Log.error( "Retrieve recordId: " + recordId + ", decryption error: " + ce.getMessage() );
            }
        }
        // With no readable map, an empty one is saved at once; if a record existed but failed to
        // load, recordId is already set and save overwrites that record.
        if (map == null) {
            map = new Hashtable();
            save();
        }
    }

    public final int lookupRecordId(String name) {
        Integer id = (Integer) map.get(name);
        return (id == null) ? -1 : id.intValue();
    }

    public final int putRecordId(String name, int recordId, boolean save) {
        // Returns the ID the name had before, or -1 if the name was new.
        Integer rId = (Integer) map.put(name, new Integer(recordId));
        if (save) {
            save();
        }
        return (rId == null) ? -1 : rId.intValue();
    }

    public final void save() {
        boolean updating = false;
        try {
            if (recordId >= 0) {
                updating = true;
                recordStore.setObject(recordId, map);
            } else {
                recordId = recordStore.addObject(map);
            }
        } catch ( CryptoException ce ) {
            Log.errorWithCause("Unexpected encryption exception saving ObjectMap", ce);
            throw new IllegalArgumentException( "NamedObjectStore::ObjectMap::save: " + ce.getMessage() );
        } catch (Exception ex) {
            Log.errorWithCause("Unexpected exception saving ObjectMap", ex);
            if (updating) {
                Log.debug("Updating: " + recordId + ", map: " + map.toString());
            } else {
                Log.debug("Adding: " + recordId + ", map: " + map.toString());
            }
            // The exception's class name and message fill the arguments of the translated message.
            String[] extraInfo = { ex.getClass().getName(), ex.getMessage() };
            throw new IllegalArgumentException(Translations.getWithArgs(4, extraInfo));
        }
    }
}

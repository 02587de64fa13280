/*
 * Persists ASFolder objects in a BTree object store named FolderSyncStore, keyed by each folder's
 * server id. Each value is serialized and then passed through Serializer.encrypt. Every method
 * takes the shared lock, opens a fresh store, does one operation, closes it in finally and clears
 * the field, so no handle stays open between calls. The sync key lives in memory and reaches the
 * store only through migrateToBTree, under a reserved record key that both readers skip.
 * Encryption and decryption failures surface as StoreException.
 */
package unnamed;

import com.melreno.airsync.api.objects.ASFolder;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a store of AirSync Folder objects.
 */
public final class FolderStore {
    /**
     * Guards syncKey and the store field; because every method holds it, at most one handle from
     * this object is open at a time.
     */
    Object lock = new Object();
    /**
     * Non-null only inside a locked method, between open and the close in finally.
     */
    BTreeObjectStore store = null;
    /**
     * In-memory only; setSyncKey does not write it to the store.
     */
    String syncKey = "0";
    
    /**
     * Serializes and encrypts the current in-memory sync key and writes it under the reserved
     * record key. A CryptoException is rethrown as StoreException, and the store is still closed.
     */
    public final void migrateToBTree() throws StoreException, SerializationException {
        synchronized (this.lock) {
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                byte[] bytes = Serializer.serialize(syncKey);
                byte[] secured = Serializer.encrypt(bytes, ByteCipher.isEnabled());
                // The sync key is kept in the same store under a reserved record key
                this.store.update("79ecedc9-037f-4349-82d4-8ea05b1870ea", secured);
            } catch (CryptoException e) {
                  throw new StoreException("Encryption error migrateNamedObjectToBTree: " + e.getMessage());
            } finally {
                this.store.close();
                this.store = null;
            }
        }
    }

    public final String getSyncKey() {
        synchronized (this.lock) {
            return this.syncKey;
        }
    }
    
    public final void setSyncKey(String key) {
        synchronized (this.lock) {
            this.syncKey = key;
        }
    }

    /**
     * True when a record keyed by the folder's server id exists; nothing is decrypted.
     */
    public final boolean hasFolder(ASFolder folder) throws StoreException {
        synchronized (this.lock) {
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                return this.store.hasRecord(folder.getServerId());
            } finally {
                this.store.close();
                this.store = null;
            }
        }
    }
    
    /**
     * Writes through update under the server id, exactly as updateFolder does; only the error text
     * differs.
     */
    public final void addFolder(ASFolder folder) throws StoreException, SerializationException {
        synchronized (this.lock) {
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                byte[] bytes = Serializer.serialize(folder);
                byte[] secured = Serializer.encrypt(bytes, ByteCipher.isEnabled());
                this.store.update(folder.getServerId(), secured);
            } catch (CryptoException e) {
                throw new StoreException("Encryption error add: " + e.getMessage());
            } finally {
                this.store.close();
                this.store = null;
            }
        }
    }

    /**
     * Takes the raw server id, so no ASFolder needs to be built to delete a record.
     */
    public final void removeFolder(String serverId) throws StoreException {
        synchronized (this.lock) {
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                this.store.remove(serverId);
            } finally {
                this.store.close();
                this.store = null;
            }
        }
    }

    public final void updateFolder(ASFolder folder) throws StoreException, SerializationException {
        synchronized (this.lock) {
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                byte[] bytes = Serializer.serialize(folder);
                byte[] secured = Serializer.encrypt(bytes, ByteCipher.isEnabled());
                this.store.update(folder.getServerId(), secured);
            } catch (CryptoException e) {
                throw new StoreException("Encryption error update: " + e.getMessage());
            } finally {
                this.store.close();
                this.store = null;
            }
        }
    }

    /**
     * Returns a Vector of deserialized objects, skipping the reserved sync key record and records
     * with a null value. One decryption failure throws and discards the folders gathered so far.
     */
    public final Vector getFolders() throws StoreException, SerializationException {
        synchronized (this.lock) {
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                Vector folders = new Vector();
                Enumeration entries = this.store.getRecordNamesWithPrefix("");
                while (entries.hasMoreElements()) {
                    BTreeEntry record = (BTreeEntry) entries.nextElement();
                    byte[] bytes;
                    String key = record.key;
                    // Skip the reserved sync key record
                    if (key.equals("79ecedc9-037f-4349-82d4-8ea05b1870ea")) continue;
                    if ((bytes = record.value) == null) continue;
                    try {
                        byte[] decrypted = Serializer.decrypt(bytes);
                        Object folder = Serializer.deserialize(decrypted);
                        folders.addElement(folder);
                    } catch (CryptoException e) {
                        throw new StoreException("Decryption error getFolders: " + e.getMessage());
                    }
                }
                return folders;
            } finally {
                this.store.close();
                this.store = null;
            }
        }
    }

    /**
     * Maps the requested type to a folder type: 0 to 2, 1 to 9 and 2 to 8. Any other type keeps
     * -1. Example: type 1 looks for folder type 9 and returns the server id of the first folder in
     * enumeration order with that type.
     */
    public final String getCollectionId(int type) throws StoreException, SerializationException {
        synchronized (this.lock) {
            int folderType = -1;
            switch (type) {
                case 0: {
                    folderType = 2;
                    break;
                }
                case 1: {
                    folderType = 9;
                    break;
                }
                case 2: {
                    folderType = 8;
                    break;
                }
            }
            try {
                this.store = new BTreeObjectStore("FolderSyncStore");
                this.store.open(true);
                Enumeration entries = this.store.getRecordNamesWithPrefix("");
                while (entries.hasMoreElements()) {
                    BTreeEntry record = (BTreeEntry) entries.nextElement();
                    byte[] bytes;
                    if (record.key.equals("79ecedc9-037f-4349-82d4-8ea05b1870ea") || (bytes = record.value) == null) continue;
                    ASFolder folder;
                    try {
                        byte[] decrypted = Serializer.decrypt(bytes);
                        folder = (ASFolder) Serializer.deserialize(decrypted);
                    }
                    catch (CryptoException e) {
                        throw new StoreException("Decryption error getCollectionId: " + e.getMessage());
                    }
                    // The first match wins, so when two folders share a type, the one enumerated
                    // first decides the result.
                    if (folder.getType() != folderType) continue;
                    return folder.getServerId();
                }
                // "0" is returned when no stored folder has the mapped type.
                return "0";
            }
            finally {
                this.store.close();
                this.store = null;
            }
        }
    }
}

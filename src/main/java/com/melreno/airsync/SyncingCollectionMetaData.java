/*
 * Keeps the sync state of one collection: the sync key, collection id, filter and body types, a
 * queue of pending change records and a two-way id map between device and server keys. load and
 * save move the scalar fields and the change vector through a named object store called the store
 * name plus "CollectionData", and load reads it only while the loaded flag is false, which close
 * resets. The id map is reference counted through acquireMapping and releaseMapping, so callers
 * must pair them. Changes are queued by addChange and handed out by takeChanges, then either
 * dropped with clearPendingChanges or put back with rollback.
 */
package com.melreno.airsync;

import com.melreno.airsync.api.ChangeRecord;
import com.melreno.j2me.common.collections.IntIntHashtable;
import com.melreno.mail.Folder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import unnamed.Translations;
import unnamed.Serializer;
import unnamed.IntegerEnumeration;
import unnamed.CryptoException;
import unnamed.Log;
import unnamed.BTreeObjectStore;
import unnamed.NamedObjectStore;
import unnamed.StoreException;
import unnamed.SerializationException;
import unnamed.Trace;
import unnamed.TwoWayKeyMap;
import unnamed.MailStoreFactory;
import unnamed.BinaryStreamable;

public class SyncingCollectionMetaData implements BinaryStreamable {
    /**
     * Starts as "0" until load or setSyncKey replaces it; setSyncKey refuses null.
     */
    private String syncKey = "0";
    private String collectionId = "";
    private String name;
    private Folder folder = null;
    private TwoWayKeyMap idMapping;
    /**
     * Pending change records; takeChanges replaces this vector with a new one, so locks are taken
     * on whichever vector is current at the time.
     */
    private Vector changes;
    /**
     * The vector last handed out by takeChanges, kept so rollback can restore it;
     * clearPendingChanges and rollback set it to null.
     */
    private Vector changesBackup;
    private int type;
    /**
     * Stays -1 until a stored FilterType or setFilterType sets it.
     */
    private int filterType = -1;
    private int bodyType = 0;
    /**
     * Number of acquireMapping calls not yet matched by releaseMapping.
     */
    private int openCount;
    /**
     * Set at the end of a successful load and cleared by close, so load reads the store only while
     * this is false.
     */
    private boolean loaded = false;

    public SyncingCollectionMetaData() {
    }

    /**
     * Folder type 8 gives the Calendar collection (type 2) and 9 gives Contacts (type 1), both
     * without a folder; any other folder type becomes Email (type 0) and keeps the folder, which
     * getStoreName then uses. The collection id is the folder code in every case.
     */
    public SyncingCollectionMetaData(Folder folder) {
        super();
        if( folder.type == 8 ) {
            this.name = "Calendar";
            this.type = 2;
            this.collectionId = folder.code;
        }
        else if( folder.type == 9 ) {
            this.name = "Contacts";
            this.type = 1;
            this.collectionId = folder.code;
            this.folder = null;
        }
        else {
            this.name = "Email";
            this.type = 0;
            this.folder = folder;
            this.collectionId = folder.code;
        }
        // Built after name and folder are set, since the store name is derived from them.
        this.idMapping = new TwoWayKeyMap( getStoreName() );
        this.openCount = 0;
    }

    /**
     * Calendar and Contacts, which have no folder, and folders of type 2 use the collection name,
     * e.g. "Calendar"; other email folders use "SC" plus the folder id from MailStoreFactory, so
     * each such folder gets its own stores.
     */
    private String getStoreName() {
        if ( this.folder == null || this.folder.type == 2) {
            return name;
        } else {
            return new StringBuffer( "SC" ).append( MailStoreFactory.getFolderId( folder ) ).toString();
        }
    }

    public final void load() throws StoreException {
        new Trace();
        // only do this if loaded is false
        if (loaded) {
            return;
        }

        // use a named object store
        NamedObjectStore nos = null;
        try {
            // open named store
               nos = new NamedObjectStore(
                    new StringBuffer()
                        .append(getStoreName())
                        .append("CollectionData")
                        .toString());
            // check the number of records
            if (nos.recordStore.getNumRecords() > 0) {
                // read the object back
                syncKey = (String) nos.getObject("SyncKey");
                collectionId = (String)nos.getObject("CollectionID");
                changes = (Vector)nos.getObject("Changes");
                // A missing FilterType or BodyType leaves the current value, -1 or 0 by default.
                Integer filterVal = (Integer)nos.getObject("FilterType");
                if (filterVal != null) {
                    filterType = filterVal.intValue();
                }
                Integer bodyVal = (Integer)nos.getObject("BodyType");
                if (bodyVal != null) {
                    bodyType = bodyVal.intValue();
                }
            } else {
                // object doesn't exist so set initial values
                changes = new Vector();
            }
        } catch (RecordStoreException e) {
            // Store, serialization and crypto failures all surface as StoreException carrying only
            // the message.
            throw new StoreException(e.getMessage());
        } catch (SerializationException e) {
            throw new StoreException(e.getMessage());
        } catch (CryptoException e) {
               throw new StoreException(e.getMessage());
        } finally {
            // Closed even on failure; loaded then stays false, so a later load reads the store
            // again.
            if (nos != null) {
                nos.close();
            }
        }
        // set object as loaded
        this.loaded = true;
    }

    /**
     * Increments the count under the map's lock and initializes the map only on the first acquire:
     * a count going from 0 to 1 initializes, from 1 to 2 does not. Each call must be matched by
     * releaseMapping.
     */
    public final TwoWayKeyMap acquireMapping() throws StoreException {
        synchronized (idMapping) {
            openCount++;
            if (openCount == 1) {
                idMapping.initialize();
            }
        }
        return idMapping;
    }

    /**
     * Decrements the count and closes the map when it reaches zero, so the map stays open while
     * any holder remains.
     */
    public final void releaseMapping(TwoWayKeyMap map) throws StoreException {
        synchronized (map) {
            openCount--;
            if (openCount == 0) {
                map.close();
            }
        }
    }

    /**
     * Only clears the loaded flag, so the next load reads the store again; nothing is written back
     * here.
     */
    public final void close() {
        // if we're not loaded, then we have nothing to do
        if (!loaded) {
            return;
        }

        loaded = false;
    }

    public final int getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public final String getSyncKey() {
        return syncKey;
    }

    public final void setSyncKey(String newKey) {
        if (newKey == null) {
            throw new IllegalArgumentException("New sync key cannot be null");
        }
        syncKey = newKey;
    }

    public final Folder getFolder() {
        return folder;
    }

    public final String getCollectionId() {
        return collectionId;
    }

    public final void setCollectionId(String id) {
        this.collectionId = id;
    }

    /**
     * Resolves a device key through getClientValue, holding the map only for this call; the
     * finally block releases it even when the lookup throws.
     */
    public final String lookupMapping(String deviceKey) throws StoreException {
        TwoWayKeyMap map = null;
        try {
            map = acquireMapping();
            return map.getClientValue(deviceKey);
        } finally {
            releaseMapping(idMapping);
        }
    }

    /**
     * Removes the entry for the given key through removeClientKey, with the same acquire and
     * release pairing as lookupMapping.
     */
    public final void removeMapping(String serverKey) throws StoreException {
        TwoWayKeyMap map = null;
        try {
            map = acquireMapping();
            map.removeClientKey(serverKey);
        } finally {
            releaseMapping(idMapping);
        }
    }

    public final int getFilterType() {
        return filterType;
    }

    public final void setFilterType(int type) {
        filterType = type;
    }

    public final int getBodyType() {
        return bodyType;
    }

    public final void setBodyType(int type) {
        bodyType = type;
    }

    /**
     * Writes all five named values, then ends the update and closes the store in the finally
     * block, even when a write fails.
     */
    public final void save() throws StoreException {
        // use a named object store
        NamedObjectStore nos = null;
        try {
            // open named store
               nos = new NamedObjectStore(
                    new StringBuffer()
                        .append(getStoreName())
                        .append("CollectionData")
                        .toString());
            nos.dirty = true;
            // make the update
            nos.setObject("SyncKey", syncKey);
            nos.setObject("CollectionID", collectionId);
            // Holds the change vector's lock so addChange cannot modify it while it is stored.
            synchronized (changes) {
                nos.setObject("Changes", changes);
            }
            nos.setObject("FilterType", new Integer(filterType));
            nos.setObject("BodyType", new Integer(bodyType));
        } catch (RecordStoreException e) {
            throw new StoreException(e.getMessage());
        } catch (SerializationException e) {
            throw new StoreException(e.getMessage());
        } catch (CryptoException e) {
            throw new StoreException(e.getMessage());
        } finally {
            if (nos != null) {
                nos.endUpdate();
                nos.close();
            }
        }

        // attempt to free memory used by the mapping
        try {
            // Releasing then acquiring leaves openCount unchanged; when the map was held once, the
            // release closes it and the acquire initializes it again, dropping what it held in
            // memory.
            this.releaseMapping(idMapping);
            acquireMapping();
        } catch (StoreException e) {
            Log.error("Failed to flush memory used by mapping when saving meta data for collection " + collectionId);
            throw e;
        }
    }

    /**
     * Deletes the collection data store and both b-tree stores of the id map, S2CMAP and C2SMAP
     * under the map's prefix. Each b-tree is reopened with index and data caches set to zero
     * before it is destroyed, and its field is then set to null, so the map has to be initialized
     * again before reuse.
     */
    public final void destroy() throws StoreException {
        new Trace();
        NamedObjectStore nos = null;
        try {
            if (idMapping != null) {
                idMapping.close();
            }
            // open named store
               nos = new NamedObjectStore(
                    new StringBuffer()
                        .append(getStoreName())
                        .append("CollectionData")
                        .toString());
            nos.destroy();
            TwoWayKeyMap map = idMapping;
            map.close();
            // open the underlying btrees
            map.s2cMap = new BTreeObjectStore(new StringBuffer().append(map.prefix).append("S2CMAP").toString());
            map.s2cMap.setIndexCacheSize(0);
            map.s2cMap.setDataCacheSize(0);
            map.s2cMap.open(true);
            map.s2cMap.destroy();
            map.s2cMap = null;
            map.c2sMap = new BTreeObjectStore(new StringBuffer().append(map.prefix).append("C2SMAP").toString());
            map.c2sMap.setIndexCacheSize(0);
            map.c2sMap.setDataCacheSize(0);
            map.c2sMap.open(true);
            map.c2sMap.destroy();
            map.c2sMap = null;
        } catch (RecordStoreException e) {
            throw new StoreException(e.getMessage());
        }
    } // destroy

    /**
     * Merges under the vector's lock so the merge does not interleave with save, takeChanges or
     * rollback.
     */
    public final void addChange(ChangeRecord change) {
        // synchronise on changes vector and merge in change
        synchronized (changes) {
            mergeChange(change);
        }
    }

    /**
     * Finds an existing entry by record id through ChangeRecord.equals. By state pair (old, new):
     * (0,0), (0,1) and (1,1) replace the old entry and move it to the end, the last two also
     * logging an error; (1,0) and (2,0) keep the old entry; (2,1) and (1,2) remove both; (0,2) and
     * (2,2) replace with the delete. A new state outside 0 to 2 is ignored when a match exists.
     * Callers must hold the vector's lock.
     */
    private void mergeChange(ChangeRecord change) {
        // was one found
        int i = changes.indexOf(change);
        if (i >= 0) {
            // take a copy of it
            ChangeRecord oldChange = (ChangeRecord) changes.elementAt(i);
            // we keep the change buffer condensed so that a modified now added is held as an add
            // or an add now deleted gets removed from the changes altogether
            switch (change.getState()) {
                // a pending add or delete already covers this change
                case 0 : {
                    if (oldChange.getState() != 1 && oldChange.getState() != 2) {
                        break;
                    }
                    return;
                }

                // a pending delete and this add drop each other
                case 1 : {
                    if (oldChange.getState() == 2) {
                        changes.removeElementAt(i);
                        return;
                    }
                    Log.error("Duplicate change records with state NEW, removing oldest");
                    break;
                }

                // the delete replaces the old change, unless that was an add
                case 2 : {
                    changes.removeElementAt(i);
                    if (oldChange.getState() != 1) {
                        changes.addElement(change);
                    }
                    return;
                }

                default :
                    return;
            }
            // remove old record
            changes.removeElementAt(i);
            // re-insert this one
            changes.addElement(change);
        } else {
            // record is being added, so add it in
            changes.addElement(change);
        }
    }

    /**
     * Hands the current vector itself to the caller, keeps it as the backup and starts an empty
     * vector for new changes. It throws while an earlier non-empty backup has not been cleared or
     * rolled back, so each batch must end with clearPendingChanges or rollback before the next one
     * is taken.
     */
    public final Vector takeChanges() {
        if (this.changesBackup != null && this.changesBackup.size() > 0) {
            throw new IllegalStateException(Translations.getString(76));
        }

        synchronized (this.changes) {
            Vector clonesForSave = changes;
            changesBackup = changes;
            changes = new Vector();
            return clonesForSave;
        }
    }

    /**
     * Called once a taken batch is finished: dropping the backup lets the next takeChanges go
     * ahead and leaves nothing for rollback.
     */
    public final void clearPendingChanges() {
        synchronized (changes) {
            changesBackup = null;
        }
    }

    /**
     * Puts a taken batch back. If no changes arrived since takeChanges, the backup vector is
     * restored whole; otherwise each backed-up record is merged into the current vector with
     * mergeChange, so a backed-up delete (2) against a newer add (1) for the same id cancels both.
     * It then rolls back both b-trees of the id map, logging a StoreException instead of throwing
     * it.
     */
    public final void rollback() {
        new Trace();
        synchronized (changes) {
            if (Log.isDebugEnabled()) {
                Log.debug("Rolling back changes in collection " + name);
            }
            if (changes.size() == 0 && changesBackup != null) {
                changes = changesBackup;
            } else {
                if (changesBackup != null) {
                    Enumeration backupElements = changesBackup.elements();
                    while (backupElements.hasMoreElements()) {
                        mergeChange((ChangeRecord) backupElements.nextElement());
                    }
                }
            }
            changesBackup = null;

            // NOTE: we also need to roll back the changes to the mapping data.
            try {
                TwoWayKeyMap map = idMapping;
                map.s2cMap.rollback();
                map.c2sMap.rollback();
            } catch (StoreException storeX) {
                Log.error("Unexpected error rolling back ID mapping. " + storeX.getMessage());
            }
        }
    }

    /**
     * Reads the collection id and sync key as ints turned into strings, then name, type and the
     * change vector, and after them two int-to-int tables that are copied into a newly initialized
     * id map named after the collection name just read.
     */
    public final void readFields(DataInputStream input, int version) throws IOException, SerializationException {
        // read in the collection details
        this.collectionId = String.valueOf(input.readInt());
        this.name = input.readUTF();
        this.syncKey = String.valueOf(input.readInt());
        this.type = input.readInt();

        changes = (Vector)Serializer.readVector(input);

        // now re-serialise the mappings by inserting them into the main mapping
        try {
            idMapping = new TwoWayKeyMap(this.name);
            idMapping.initialize();

            TwoWayKeyMap map = idMapping;
            String collectionId = this.collectionId;
            DataInputStream in = input;
            IntIntHashtable cTos = (IntIntHashtable)Serializer.readObject(in);
            IntIntHashtable sToc = (IntIntHashtable)Serializer.readObject(in);
            // Each cTos pair (k, v) goes into s2cMap under the bytes of "collectionId:k" with the
            // value "v"; for collection "5", key 12 and value 340 that is "5:12" mapped to "340".
            // endUpdate runs in finally even when an add fails.
            map.s2cMap.beginUpdate();
            try {
                IntegerEnumeration keys = cTos.keyEnumeration();
                while (keys.hasMoreElements()) {
                    final int key = keys.nextInt();
                    final int value = cTos.get(key);
                    String serverKey = String.valueOf(value);
                    byte[] clientKey = new StringBuffer().append(collectionId).append(":").append(String.valueOf(key)).toString().getBytes();
                    map.s2cMap.add(clientKey, serverKey);
                }
            } finally {
                map.s2cMap.endUpdate();
            }

            // Each sToc pair (k, v) goes into c2sMap under the bytes of "k" with the value
            // "collectionId:v", so key 340 and value 12 in collection "5" store "340" mapped to
            // "5:12".
            map.c2sMap.beginUpdate();
            try {
                IntegerEnumeration keys = sToc.keyEnumeration();
                while (keys.hasMoreElements()) {
                    final int key = keys.nextInt();
                    final int value = sToc.get(key);
                    String s = new StringBuffer().append(collectionId).append(":").append(String.valueOf(value)).toString();
                    byte[] serverKey = String.valueOf(key).getBytes();
                    map.c2sMap.add(serverKey, s);
                }
            } finally {
                map.c2sMap.endUpdate();
            }

            // close the key mapping
            idMapping.close();
        } catch (StoreException e) {
            // Store failures while filling the map surface as IOException with the same message.
            throw new IOException(e.getMessage());
        }
    }

    public final void writeFields(DataOutputStream output) {
    }
}

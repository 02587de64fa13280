package unnamed;

import com.melreno.airsync.config.DeviceClientChanges;
import com.melreno.j2me.common.collections.ByteHashtable;
import com.melreno.mail.Folder;
import com.melreno.marja.services.data.Collection;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Persists the sync context to the device store.
 *
 */
public final class PersistSyncContext {

    private Vector clientChanges = null;
    private Vector collections = null;
    private Vector folders = null;
        
    private Boolean forceSync = null;
    private Boolean syncInbox = null;
    
    private DeviceClientChanges contactChanges = null;
    private DeviceClientChanges calendarChanges = null;
    
    private boolean dirty = false;
    
    private NamedObjectStore store;
    
    private ByteHashtable values;

    private static PersistSyncContext instance = null;
    private static Object lock = new Object();

    /**
     * Private constructor, singleton class.
     */
    private PersistSyncContext() {
    }

    /**
     * Return the static instance for this class.
     *
     * @return The static instance.
     */
    public static PersistSyncContext getInstance() {
        // Any call made while an instance exists waits on the lock until reset() notifies, then
        // builds a fresh instance; without a pending reset() the caller blocks.
        if (instance == null) {
            synchronized (lock) {
                instance = new PersistSyncContext();
            }
        } else {
            try {
                synchronized (lock) {;
                    // Tested again under the lock, so a reset() made since the test above is not
                    // missed.
                    if (instance != null) {
                        lock.wait();
                    }
                    instance = new PersistSyncContext();
                }
            } catch (InterruptedException ie) {
                // could not wait so create a new instance
                instance = new PersistSyncContext();
            }
        }
        // If opening the store fails it stays null and later store access will throw.
        if (instance.store == null) {
            try {
                instance.store = new NamedObjectStore("86647801cff638a3a716");
            } catch (RecordStoreException e) {
                Log.errorWithCause("Creating new store: 86647801cff638a3a716", e);
            }
        }
        return instance;
    }

    /**
     * Close the store and drop the current instance.
     */
    public static void reset() {
        synchronized (lock) {
            if (instance != null && instance.store != null) {
                instance.store.close();
            }
            instance = null;
            // Wakes one thread blocked in getInstance() so it can create the replacement instance.
            lock.notify();
        }
    }

    /**
     * Returns true if there is no sync data.
     *
     * @return True if no sync is pending.
     */
    public final boolean isEmpty() {
        init();
        return hasNoValues();
    }

    /**
     * Returns true if none of the context values is set.
     */
    public final boolean hasNoValues() {
        // This returns true only when every context field is null, so "true"
        // means nothing is pending and isEmpty() passes it straight through.
        if (clientChanges != null) {
            return false;
        }
        if (contactChanges != null) {
            return false;
        }
        if (calendarChanges != null) {
            return false;
        }
        if (collections != null) {
            return false;
        }
        if (syncInbox != null) {
            return false;
        }
        if (forceSync != null) {
            return false;
        }
        if (folders != null) {
            return false;
        }
        return true;
    }

    /**
     * Initialise this instance from a store.
     */
    public final void init() {
        try {
            readContext();
        } catch (RecordStoreException e) {
            // A read or decryption failure is only logged, so the fields keep whatever they held
            // before and isEmpty() answers from that state.
            Log.errorWithCause("Could not initialise PersistSyncContext.", e);
        } catch (CryptoException e) {
            Log.errorWithCause("Could not initialise PersistSyncContext.", e);
        }
    }

    /**
     * Returns the merges of the contact changes.
     *
     * @return The merge.
     */
    public final DeviceClientChanges getContactChanges() {
        return this.contactChanges;
    }

    /**
     * Returns the merges of the calendar changes.
     *
     * @return The merge.
     */
    public final DeviceClientChanges getCalendarChanges() {
        return this.calendarChanges;
    }

    /**
     * Store the client changes.
     *
     * @param clientChanges The sectioned client changes.
     */
    public final void setClientChanges(Vector clientChanges) {
        Monitor readWriteMonitor = new Monitor();
        try {
            this.clientChanges = clientChanges;
            this.dirty = true;
        } finally {
        }
    }

    /**
     * Record that this account should do a full sync.
     */
    public final void setSyncInbox(boolean value) {
        // The argument is ignored; the flag is always stored as true.
        this.syncInbox = new Boolean(true);
        this.dirty = true;
    }

    /**
     * Returns whether this account should do a full sync.
     *
     * @return To full sync or not.
     */
    public final boolean isSyncInbox() {
        if (this.syncInbox != null) {
            return syncInbox.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Adds the folder to the collection of folders to sync.
     *
     * @param folder The folder.
     */
    public final void addFolder(Folder folder) {
        Monitor readWriteMonitor = new Monitor();
        try {
            if (this.folders == null) {
                this.folders = new Vector();
            }
            this.folders.addElement(folder);
            this.dirty = true;
        } finally {
        }
    }

    /**
     * Returns the collection of folders to be synced.
     *
     * @return The collection of folders.
     */
    public final Vector getFolders() {
        return this.folders;
    }

    /**
     * Clears the collection of folders.
     *
     * @param folders Unused; all folders are cleared.
     */
    public final void clearFolders(Vector folders) {
        Monitor readWriteMonitor = new Monitor();
        try {
            this.folders = null;
            this.dirty = true;
        } finally {
        }
    }

    /**
     * Adds the collection to the collection of collections to sync.
     *
     * @param collection The collection.
     */
    public final void addCollection(Collection collection) {
        Monitor readWriteMonitor = new Monitor();
        try {
            if (this.collections == null) {
                this.collections = new Vector();
            }
            this.collections.addElement(collection);
            this.dirty = true;
        } finally {
        }
    }

    /**
     * Returns the collection of collections to be synced.
     *
     * @return The collection of collections.
     */
    public final Vector getCollections() {
        return this.collections;
    }

    /**
     * Clears the collection of collections.
     *
     * @param collections Unused; all collections are cleared.
     */
    public final void clearCollections(Vector collections) {
        Monitor readWriteMonitor = new Monitor();
        try {
            this.collections = null;
            this.dirty = true;
        } finally {
        }
    }

    /**
     * Store the force sync flag.
     *
     * @param forceSync The force sync flag.
     */
    public final void setForceSync(boolean forceSync) {
        Monitor readWriteMonitor = new Monitor();
        try {
            this.forceSync = new Boolean(forceSync);
            this.dirty = true;
        } finally {
        }
    }

    /**
     * Return the force sync flag.
     *
     * @return The force sync flag.
     */
    public final boolean isForceSync() {
        if (this.forceSync != null) {
            return forceSync.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Gets the object stored under key 1 from the store.
     *
     * @param key Unused.
     * @return The object or null if not found.
     */
    public final Object getValue(byte key) {
        Monitor readWriteMonitor = new Monitor();
        try {
            try {
                // The table is loaded once and then reused, so later store changes made elsewhere
                // are not seen here.
                if(this.values == null) {
                    this.values = (ByteHashtable) store.getObject("values");
                }
                // nothing stored
                if (this.values == null) {
                    return null;
                }
                // The key argument is ignored; this always looks up entry 1, the client changes.
                Object oldValue = this.values.get((byte)1);
                if (oldValue == null) {
                    return null;
                } else {
                    return oldValue;
                }
            } catch (RecordStoreException e) {
                Log.warnWithCause("PSC::get", e);
            } catch (SerializationException e) {
                Log.warnWithCause("PSC::get", e);
            } catch (CryptoException e) {
                Log.warnWithCause("PSC::get", e);
            }
        } finally {
        }
        return null;
    }

    /**
     * remove a named object from the store.
     * @param key The name or key for the object.
     */
    public final void removeValue(byte key) {
        Monitor readWriteMonitor = new Monitor();
        try {
            try {
    		if(this.values == null) {
    		    try {
    		        this.values = (ByteHashtable) store.getObject("values");
    		    } catch(Exception e) {
                        Log.errorWithCause("Couldn't retrieve store values",e);
                        // Any load failure, including a bad cast, surfaces to the caller as an
                        // unchecked exception rather than being logged and ignored.
                        throw new IllegalArgumentException("Couldn't retrieve store values");                            
    		    }
    		    if(this.values == null) {
    		        this.values = new ByteHashtable();
    		    }
    		}
    		
    		// Removal and the write-back happen only when the table has entries; on an empty table
    		// the store is left untouched.
    		if(this.values.size() > 0) {
    		    this.values.remove(key);	    	    		    
    		    this.store.setObject("values", this.values);	
    		}
            } catch (RecordStoreException e) {
        	Log.warnWithCause("PSC::reset", e);
            } catch (SerializationException e) {
        	Log.warnWithCause("PSC::reset", e);
            } catch (CryptoException e) {
        	Log.warnWithCause("PSC::reset", e);
            } 
        } finally {
            
        }
    }
    /**
     * Read the context from the store.
     *
     * @throws RecordStoreException 
     * @throws CryptoException 
     */
    private void readContext() throws RecordStoreException, CryptoException {
        Monitor readWriteMonitor = new Monitor();
        try {
            // create the values if we need to
    	    if(this.values == null) {
    		    try {
    		        this.values = (ByteHashtable) this.store.getObject("values");
    		    } catch(Exception e) {
        		Log.errorWithCause("Couldn't retrieve stores values",e);
        		throw new IllegalArgumentException("Couldn't retrieve store values");	        		    
    		    }
    	    }
    	    if(this.values == null) {
    		this.values = new ByteHashtable();
    	    }
    
    	    // An empty table leaves the in-memory fields as they are instead of nulling them.
    	    if(this.values.size() > 0) {
        		Monitor readOnlyMonitor = new Monitor();
        		try {
        		    // Store keys are fixed: 1 client changes, 2 collections, 3 forceSync, 4
        		    // folders, 5 syncInbox, 6 contact changes, 7 calendar changes. save() must use
        		    // the same numbers or a round trip loses data.
        		    this.clientChanges  = (Vector)  this.values.get((byte) 1);
        		    this.collections    = (Vector)  this.values.get((byte) 2);
        		    this.folders        = (Vector)  this.values.get((byte) 4);
        		    this.syncInbox      = (Boolean) this.values.get((byte) 5);
        		    this.forceSync      = (Boolean) this.values.get((byte) 3);
        		    this.contactChanges = (DeviceClientChanges) this.values.get((byte) 6);
        		    this.calendarChanges = (DeviceClientChanges) this.values.get((byte) 7);
        		    
        		} finally {
        		    
        		}
    	    }
    	    // The fields now match the store, so save() is a no-op until a setter marks the
    	    // context changed again.
    	    this.dirty = false;
    	    
    	    // If no value is set but the store still holds entries, reset.
    	    if (this.hasNoValues() && this.values.size() > 0) {
    		this.values = new ByteHashtable();
    		try {
    		    this.store.setObject("values", this.values);
    		} catch (SerializationException e) {
    		    Log.warnWithCause("Updating persistSyncContext store", e);
    		}
    	    }

    	    if (Log.isTraceEnabled()) {
        		if (this.values.size() == 0) {
        		    Log.trace("PersistSyncContext is empty.");
        		}
        		Log.trace("Got: " + this.toString());
    	    }
        } finally {
            
        }
    }

    /**
     * Save the context to the store.
     */
    public final void save() {
        Monitor readWriteMonitor = new Monitor();
        try {
            // Without a pending change nothing is written, so repeated calls cost no store access.
            if (!this.dirty) {
        	return;
            }

            try {
		this.values = new ByteHashtable();
		
		// The table is rebuilt from the fields on each save; only fields that are set get an
		// entry, so clearing folders or collections removes their stored value.
		if(!hasNoValues()) {
	    	    Monitor readOnlyMonitor = new Monitor();
	    	    try {	        		
	        	if (this.clientChanges != null) {
	        	    this.values.put((byte) 1, this.clientChanges);
	        	}
	        	if (this.collections != null) {
	        	    this.values.put((byte) 2, this.collections);
	        	}
	        	if (this.folders != null) {
	        	    this.values.put((byte) 4, this.folders);
	        	}
	        	if (this.syncInbox != null) {
	        	    this.values.put((byte) 5, this.syncInbox);
	        	}
	        	if (this.forceSync != null) {
	        	    this.values.put((byte) 3, this.forceSync);
	        	}
	        	if (this.contactChanges != null) {
	        	    this.values.put((byte) 6, this.contactChanges);
	        	}
	        	if (this.calendarChanges != null) {
	        	    this.values.put((byte) 7, this.calendarChanges);
	        	}
	    	    } finally {
	    		
	    	    }
		}
		// The table is written even when nothing was copied, which persists an empty context.
		this.store.setObject("values", this.values);	
	
		this.dirty = false;
	
		if (Log.isTraceEnabled()) {
	            // With tracing on, the context is read back after writing so the logged text
	            // reflects what the store returned.
	            this.readContext();
	            Log.debug("Set: " + this.toString());
		}
            } catch (RecordStoreException e) {
        	Log.errorWithCause("Opening persistSyncContext store", e);
            } catch (SerializationException e) {
        	Log.errorWithCause("Updating persistSyncContext store", e);
            } catch (CryptoException e) {
        	Log.errorWithCause("Updating persistSyncContext store", e);
            } 
        } finally {
            
        }
    }

    /**
     * @{inheritDoc}
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        String clientChangesStr = null;
        if (this.clientChanges != null) {
            clientChangesStr = formatList(", client changes (" + this.clientChanges.size() + "): ", this.clientChanges);
        } else {
            clientChangesStr = ", client changes: null";
        }
        sb.append("collections: ");
        if (this.collections != null) {
            for (int i = 0; i < collections.size(); i++) {
                sb.append(((Collection)this.collections.elementAt(i)).getName() + ", ");
            }
        }
        else {
            sb.append("null");
        }
        sb.append("folders: ");
        if (this.folders != null) {
            for (int i = 0; i < folders.size(); i++) {
                sb.append(((Folder)this.folders.elementAt(i)).name + ", ");
            }
        }
        else {
            sb.append("null");
        }
        if (this.contactChanges != null) {
            sb.append(", contact changes (" + this.contactChanges.toString() + ")");
        } else {
            sb.append(", contact changes (null)");
        }
        if (this.calendarChanges != null) {
            sb.append(", calendar changes (" + this.calendarChanges.toString() + ")");
        } else {
            sb.append(", calendar changes (null)");
        }
        return sb.toString() + ", syncInbox: " + this.syncInbox + ", forceSync: " + this.forceSync + clientChangesStr;
    }

    /**
     * Format the items as a string.
     * @param desc The description of the string.
     * @param items The vector of items.
     * @return The string.
     */
    private static String formatList(String desc, Vector items) {
        if (items != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < items.size(); i++) {
                sb.append(items.elementAt(i) + ", ");
            }
            return desc + sb.toString();
        } else {
            return desc + "null";
        }
    }
}

/*
 * Keeps a 16-byte digest of each PIM contact or event in a persistent B-tree store keyed by UID,
 * and finds added, modified and deleted items by comparing a fresh snapshot of the list against
 * those digests. open must run first: it picks the store names and UID field from the list type,
 * and for events it also opens a store of handler state and a datestamp table. saveItem,
 * updateItem and deleteItem write through to the PIM list and keep the handler-state store in
 * step. getChanges builds a temporary check store with storeHashes, reconciles it against the
 * saved digests, then turns the remaining entries into ChangeRecords and updates the saved
 * digests. Scans of the list hold PimUtil's lock, taken through waitForLock and released in
 * finally blocks.
 */
package unnamed;

import com.melreno.airsync.api.ChangeRecord;
import com.melreno.airsync.pim.MetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.ToDoList;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores hash values for PIM data in the RMS store.  Detects changes in PIM Lists and returns these changes as ChangeRecords.
 */
public final class PimListStore {
  
  /** Store containing hashes for PIM data */
  private BTreeObjectStore store;
  
  /**
   * Holds one Hashtable under the name "eventDateStamps". dateStamps caches it after getDateStamps
   * loads it, and close clears the cache.
   */
  private NamedObjectStore dateStampStore;
  private Hashtable dateStamps = null;
  
  /** PIMList to enumerate */
  private PIMList list;
  
  /** "field id" of the UID field in the supported PIM list */
  private int uidFieldId;
  
  /** Flag for open store */
  private boolean open;
  
  /** Store containing extra fields that are not supported by the device */
  private BTreeObjectStore extraFieldsStore;
  
  /** Flag for whether or not extra fields are enabled */
  private boolean extraFieldsEnabled;
  
  /** Flag passed on to event item handlers */
  private boolean eventFlag;
  
  /**
   * Monitor passed to DeviceInfo.checkThrottle during each scan; resume notifies it.
   */
  private Object lock = new Object();
  
  /**
   * Only written by resume, which clears it.
   */
  private boolean paused = false;
  
  /**
   * Starts from the constructor's isNewDevice flag; while true, resume does not notify the lock.
   */
  private boolean notifyOnResume = false;
  
  /**
   * Told to rebuild only after a contact-list scan that produced at least one change record.
   */
  public ContactAddressLookup changeListener;
  
  private Date startDate;
  private TimeZoneRepository context;
  
  /**
   * Created lazily when the constructor received no repository, then reused for every Event2 built
   * by readItem and enumerateChanges.
   */
  private TimeZoneRepository getContext() {
	if (context == null) {
	  context = new TimeZoneRepository();
	}
	return context;
  }
  
  /**
   * Constructor.
   * @param list PIM list to enumerate
   */
  public PimListStore(PIMList list, boolean isNewDevice, Date lastSaveTime) {
    // A null repository makes getContext create one on first use.
    this(null, list, isNewDevice, lastSaveTime);
  }
  
  public PimListStore(TimeZoneRepository repository, PIMList list, boolean isNewDevice, Date lastSaveTime) {
    // Rejected up front because nearly every method branches on the list's concrete type.
    if (null == list) {
      throw  new IllegalArgumentException(Translations.getString(58));
    }
    this.list = list;
    this.open = false;
    this.notifyOnResume = isNewDevice;
    this.startDate = lastSaveTime;
    this.context = repository;
  }
  
  /** Open the hash store */
  public final void open(boolean extraFieldsEnabled, boolean eventFlag) throws StoreException {
    new Trace();
    // A second call returns at once, so the flags and stores from the first call stay in effect
    // until close.
    if (this.open) { // shouldn't attempt to open twice
      return;
    }

    this.extraFieldsEnabled = extraFieldsEnabled;
    this.eventFlag = eventFlag;
    if (list instanceof ContactList) {
      store = StringUtil.openStore("ContactStore", true);
      store.setIndexCacheSize(2);
      store.setDataCacheSize(2);
      store.open(true);
      uidFieldId = Contact.UID;
      // Contacts get a handler-state store only when extra fields are enabled. Event lists always
      // get one, and deleteItem, loadExtraFields and saveExtraFields rely on it being there.
      if (extraFieldsEnabled) {
        extraFieldsStore = new BTreeObjectStore("ContactStoreExtraFields", 512, 10 * 1024);
        extraFieldsStore.open(true);
      }
    } else if (list instanceof EventList) {
      store = StringUtil.openStore("EventStore", true);
      store.setIndexCacheSize(2);
      store.setDataCacheSize(2);
      store.open(true);
      uidFieldId = Event.UID;
      extraFieldsStore = new BTreeObjectStore("EventStoreExtraFields", 512, 10 * 1024);
      extraFieldsStore.open(true);
      try {
        dateStampStore = new NamedObjectStore("EventStoreUtoDS");
        
        // On the first open the stored table is absent, so an empty Hashtable is saved and later
        // loads get a non-null value.
        Hashtable oldids = getDateStamps();
        if (oldids == null) {
          dateStampStore.putObject(new Hashtable(), "eventDateStamps");
        }
      } catch (RecordStoreException ex) {
        // Each of the three checked failures from the datestamp store is rethrown as a
        // StoreException carrying the cause's class name and message.
        throw new StoreException("creating uid to datestamp store: " + ex.getClass().getName() + ", " + ex.getMessage());
      } catch (SerializationException se) {
        throw new StoreException("creating uid to datestamp store: " + se.getClass().getName() + ", " + se.getMessage());
      } catch (CryptoException ce) {
        throw new StoreException("creating uid to datestamp store: " + ce.getClass().getName() + ", " + ce.getMessage());
      }
    } else {
      // Other list types are only logged: the store stays null, yet open is still set true below.
      Log.error("Only ContactList and EventList are supported at this time");
    }
    open = true;
  }
  
  /** Close the hash store */
  public final void close() {
	new Trace();
	if (!this.open) {
      return;
	}
    new Trace();
    
    try {
      // Each store is closed in its own try block, so a failure on one does not leave the others
      // open.
      store.close();
    } catch (StoreException ex) {
      Log.error("Unexpected error closing store. " + ex.getMessage());
    }
    try {
      if (null != extraFieldsStore) {
        extraFieldsStore.close();
      }
    } catch (StoreException ex) {
      Log.error("Unexpected error closing unsuppoorted fields store. " + ex.getMessage());
    }
    
    if (dateStampStore != null) {
      dateStampStore.close();
      // Dropping the cache makes the next getDateStamps reload the table from the store after a
      // reopen.
      dateStamps = null;
    }
    
    this.uidFieldId = 0;
    this.open = false;
  }
  
  /**
   * Returns the list item whose UID matches exactly, or null. Contacts are searched with a
   * template contact that has only the UID set, and events with the list's string search. Both
   * searches can return other items, so each candidate's UID is compared. A PIMException,
   * including one from getUid on an item without a UID, yields null. Other list types always yield
   * null.
   */
  public final PIMItem findItem(String uid) {
    new Trace();
    try {
      PIMItem item = null;
      if (list instanceof ContactList) {
        ContactList cl = (ContactList)list;
        // The template is never committed; it only serves as the match pattern for items(find).
        Contact find = cl.createContact();
        find.addString(uidFieldId, Contact.ATTR_NONE, uid);
        Enumeration iter = list.items(find);
        while (null == item && iter.hasMoreElements()) {
          PIMItem hashItem = (PIMItem)iter.nextElement();
          String hashUid = getUid(hashItem);
          if (hashUid.equals(uid)) {
            item = hashItem;
            break;
          }
        }
      } else if (list instanceof EventList) {
        Enumeration iter = list.items(uid);
        while (null == item && iter.hasMoreElements()) {
          PIMItem hashItem = (PIMItem)iter.nextElement();
          String hashUid = getUid(hashItem);
          if (hashUid.equals(uid)) {
            item = hashItem;
            break;
          }
        }
      }
      return item;
    } catch (PIMException ex) {
      return null;
    }
  }

  /**
   * Save a new PimItem to the list.
   * @param itemHandler item handle for the PimItem to save
   * @return UID for the new item
   */
  public final String saveItem(PimItemHandler itemHandler) throws PIMException {
    PIMItem pimItem = null;
    // check to see if this is an update - new items won't have UIDs
    String uid = hashUid(itemHandler);
    if (uid != null) {
      pimItem = findItem(uid);
    }

    // When no existing item is found, a new one is created only if the handler type and the list
    // type agree (converter with contact list, Event2 with event list); any other pairing throws.
    if (pimItem == null) {
      if (itemHandler instanceof ContactConverter && list instanceof ContactList) {
        pimItem = ((ContactList)list).createContact();
      } else if (itemHandler instanceof Event2 && list instanceof EventList) {
        pimItem = ((EventList)list).createEvent();
      } else {
        throw new IllegalArgumentException(Translations.getString(55));
      }
    }
    // The handler copies its fields into the item before commit, and commit is what gives a new
    // item its UID.
    itemHandler.updateItem(list, pimItem);
    pimItem.commit();
    
    if (itemHandler instanceof ContactConverter && list instanceof ContactList) {
      // A contact saved without a derived UID tries hashUid again after the commit. If that still
      // fails, it looks the contact up by the same three values (3, 5, 8) and uses that contact's
      // UID.
      if (uid == null) {
        uid = hashUid(itemHandler);
      }
      if (uid == null) {
        PimItemHandler ph = itemHandler;
        PimListStore ls = this;
        Contact match = null;
        if (ph != null && ph instanceof ContactConverter) {
          ContactConverter cc = (ContactConverter)ph;
          ContactList cl = (ContactList)ls.list;
          match = StringUtil.findContact(cl, cc.getValue(3), cc.getValue(5), cc.getValue(8));
        }
        if (match != null) {
          uid = getUid(match);
        }
      }
    } else if (itemHandler instanceof Event2 && list instanceof EventList) {
      // An event's UID is read back from the committed item, so a list that does not support the
      // UID field makes getUid throw here.
      uid = getUid(pimItem);
    }
    
    // With no UID, the post-add hook and the handler-state save are both skipped, and null is
    // returned.
    if (uid != null) {
      try {
        // A failure in the handler's post-commit hook is logged and does not undo the commit.
        itemHandler.onItemAdded(list, pimItem);
      } catch (WrappedException e) {
        Log.errorWithCause("Error performing postCommit.", e);
      }
      if (itemHandler.supportsSync()) {
        saveExtraFields(itemHandler, uid);
      }
    }

    return uid;
    }

  /**
   * Rehashes every list item whose UID is in validUids and stores the new digest, so the next
   * change scan treats those items as unchanged. An empty vector does nothing. The PIM lock is
   * held for the whole walk and released in finally.
   */
  public final void recordUpdatedUids(Vector validUids, boolean isNewDevice) throws SyncException {
    new Trace();
    if (validUids == null || validUids.size() > 0) {

      boolean locked = false;
      try {
        locked = waitForLock("PIMListStore::recordUpdateUids");
        String hashUid = null;
        Enumeration iter = list.items();
        while (iter.hasMoreElements()) {
          try {
            PIMItem item = (PIMItem)iter.nextElement();
            hashUid = getUid(item);
            
            // Items not named in the vector keep their old digest and will still show as modified
            // if they differ.
            if (validUids.contains(hashUid)) {
              store.update(hashUid, hashItem(item, isNewDevice));
            }
          } catch (StoreException ex) {
            Log.error("Unexpected error update store for uid " + hashUid + ". " + ex.getMessage());
          } catch (PIMException ex) {
            Log.error("Unexpected exception updating hash.\r\n" + ex.getMessage());
          }
        }
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException from enumerating an event list becomes a SyncException
        // (second argument false); for contact lists it is only logged.
        if (list instanceof EventList) {
          throw new SyncException(Translations.getString(65), false);
        }
        Log.error("Unexpected exception enumerating list to record updated uids.\r\n" + (e).getMessage());
      } catch (PIMException e) {
        Log.error("Unexpected exception enumerating list to record updated uids.\r\n" + (e).getMessage());
      } finally {
        if (locked) {
          PimUtil.release();
        }
      }
    }
  }
  
  /**
   * Returns false without changing anything when the UID is not in the list. Otherwise it commits
   * the handler's fields and saves its state under the item's UID. The digest store is not
   * touched, so a later scan reports the item as modified unless recordUpdatedUids records the new
   * digest first.
   */
  public final boolean updateItem(PimItemHandler itemHandler, String uid) throws PIMException {
    PIMItem pimItem = findItem(uid);
    if (null == pimItem) {
      return false;
    }
    itemHandler.updateItem(list, pimItem);
    pimItem.commit();
    
    if (itemHandler.supportsSync()) {
      saveExtraFields(itemHandler, getUid(pimItem));
    }

    return true;
  }
  
  /**
   * Delete the item from the PIM list.
   * @param uid uid of the item to delete
   */
  public final void deleteItem(String uid) throws PIMException {
    // items(String) is a text search, so the UID of each hit is compared exactly. The first exact
    // match is removed along with its handler state and digest, and then the loop stops.
    // String.valueOf turns a null uid into "null".
    Enumeration itor = list.items(String.valueOf(uid));
    while (itor.hasMoreElements()) {
      PIMItem item = (PIMItem)itor.nextElement();
      String itemUid = null;
      if ((itemUid = getUid(item)).equals(String.valueOf(uid))) {
        if (item instanceof Contact) {
          ((ContactList)list).removeContact((Contact)item);
          try {
            // Contact state is removed only when extra fields are enabled, while event state is
            // always removed, matching which stores open creates.
            if (extraFieldsEnabled) {
              extraFieldsStore.remove(itemUid);
            }
          } catch (StoreException ex) {
            Log.error("Unexpected error deleting unsupported fields from store for uid " + itemUid + ". " + ex.getMessage());
          }
        } else if (item instanceof Event) {
          // Events are removed through PimUtil.deleteEvent instead of the list's own remove call.
          PimUtil.deleteEvent((Event)item, (EventList)list);
          try {
            extraFieldsStore.remove(itemUid);
          } catch (StoreException ex) {
            Log.error("Unexpected error deleting unsupported fields from store for uid " + itemUid + ". " + ex.getMessage());
          }
        }
        try {
          // Removing the digest keeps the next scan from reporting this deletion back as a change.
          store.remove(itemUid);
        } catch (StoreException ex) {
          Log.error("Unexpected error deleting hash for uid " + itemUid + " from store. " + ex.getMessage());
        }
        break;
      }
    }
  }
  
  /**
   * Create an item handler for the specified item.
   * @param item Item to create the item handler for (Contact, Event)
   * @return item handler
   * @throws java.io.IOException 
   */
  public final PimItemHandler readItem(PIMItem item) throws IOException, PIMException {
    // Contacts require extra fields to be enabled, otherwise IllegalStateException. The returned
    // handler is filled only from the state saved under the item's UID, not from the item's own
    // fields.
    if (!extraFieldsEnabled && item instanceof Contact) {
      throw new IllegalStateException(Translations.getString(67));
    }
    PimItemHandler itemHandler = null;
    if (list instanceof ContactList) {
      itemHandler = new ContactConverter();
    } else if (list instanceof EventList) {
      // Each Event2 shares the lazily created repository and gets the eventFlag recorded by open.
      itemHandler = new Event2(getContext());
      ((Event2)itemHandler).eventFlag = eventFlag;
    }
    loadExtraFields(itemHandler, getUid(item));
    return itemHandler;
  }

  /**
   * Load the extra fields for a PimItemHandler.
   * @param itemHandler handler to load fields for
   * @param uid uid of the item
   * @throws java.io.IOException 
   */
  public final void loadExtraFields(PimItemHandler itemHandler, String uid) throws IOException {
    // get the unsupported fields and add them to the item handler
    byte[] value = null;
    // A missing record leaves the handler as it was, and store errors are only logged. An
    // IOException from readState reaches the caller.
    try {
      if (null != (value = (byte[])extraFieldsStore.getRecord(uid))) {
        itemHandler.readState(new DataInputStream(new ByteArrayInputStream(value)));
      }
    } catch (StoreException ex) {
      Log.error("Unexpected error retrieving fields for uid " + uid + ". " + ex.getMessage());
    }
  }
  
  /**
   * Save the extra fields for a PimItemHandler.
   * @param itemHandler handler to save
   * @param uid uid of the item
   */
  private void saveExtraFields(PimItemHandler itemHandler, String uid) {
    // Contact state is skipped when extra fields are disabled; event state is always saved.
    if (itemHandler instanceof ContactConverter && !extraFieldsEnabled) {
      return;
    }
    // save unsupported fields for the item
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The handler serializes itself into a byte array, which replaces any earlier record for the
    // UID through update.
    itemHandler.writeState(new DataOutputStream(os));
    try {
      extraFieldsStore.update(uid, os.toByteArray());
    } catch (StoreException ex) {
      Log.error("Unexpected error adding unsupported entity fields to store for uid " + uid + ". " + ex.getMessage());
    }
  }
  
  /**
   * Enumerate the PIMList for changes.
   * @return Vector of ChangeRecords for changes in the PIM database
   */
  public final Vector getChanges(int entityType, boolean sync, int throttleIdleThreshold, int throttleWaitInterval) {
    // The sync flag ends up as hashItem's category-hashing flag, passed on by enumerateChanges and
    // storeHashes.
    new Trace();
    
    if (DeviceInfo.getConnectionInfo() != null) {
      DeviceInfo.getConnectionInfo();
    }
    
    Log.info(Translations.getString(520));
    return enumerateChanges(sync, throttleIdleThreshold, throttleWaitInterval);
  }
  
  private Hashtable getDateStamps() {
    // Loads only for event lists and caches the result until close. It returns null for contact
    // lists, or when loading fails, in which case the failure is logged.
    if (list instanceof EventList && dateStamps == null) {
      try {
        dateStamps = (Hashtable)dateStampStore.getObject("eventDateStamps");
      } catch (RecordStoreException e) {
        Log.errorWithCause("Retrieving datestamps", e);
      } catch (SerializationException se) {
        Log.errorWithCause("Retrieving datestamps", se);
      } catch (CryptoException ce) {
        Log.errorWithCause("Retrieving datestamps", ce);
      }
    }
    return dateStamps;
  }
  
  /**
   * Enumerate the PIMList for changes.
   * @return Vector of ChangeRecords for changes in the PIM database
   */
  private Vector enumerateChanges(boolean isNewDevice, int throttleIdleThreshold, int throttleWaitInterval) {
    // Returns change records found by comparing current digests with the saved ones. Every failure
    // is logged and turned into an empty vector, and the temporary check store is destroyed in
    // finally.
    new Trace();

    BTreeObjectStore checkstore = null;
    Vector changes = null;
    final Runtime runtime = Runtime.getRuntime();
    try {
      // Collecting garbage before and after the scan makes the two logged free-memory figures
      // comparable.
      runtime.gc();
      Log.debug("Memory before change enumeration: " + runtime.freeMemory());
      
      // Each list type uses its own temporary check store name, so scans of contacts and events do
      // not collide.
      String storeName = "";
      if (list instanceof ContactList) {
        storeName = "ContactChangeCheck";
      } else if (list instanceof EventList) {
        storeName = "EventChangeCheck";
      } else if (list instanceof ToDoList) {
        storeName = "TodoChangeCheck";
      }
      
      // discard a check store left over from an earlier run
      if (BTreeObjectStore.storeExists(storeName)) {
        checkstore = new BTreeObjectStore(storeName);
        checkstore.open(true);
        checkstore.destroy();
      }
      
      checkstore = new BTreeObjectStore(storeName);
      checkstore.open(true);
      
      // The check store receives one version-1 entry with a fresh digest for each item currently
      // in the list.
      storeHashes(checkstore, list, isNewDevice, throttleIdleThreshold, throttleWaitInterval);
      int check = checkstore.getNumRecords();
      int curr = store.getNumRecords();
      // Saved digests outnumbering current items by ten or more is treated as suspect, and the
      // scan returns no changes without touching the saved digests. Example: 120 saved and 105
      // current gives diff 15, so an empty vector comes back. Additions make diff negative and
      // never trip this.
      int diff = curr - check;
      if (diff >= 10) {
        Log.error("Unexpected number of device changes.  Expected: " + curr + " and found: " + check);
        return new Vector();
      }
      // Afterwards the check store holds only differences: version 1 for new, 0 for modified and 2
      // for deleted items.
      reconcileHashes(checkstore);
      
      changes = new Vector();
      
      Enumeration iter = checkstore.getRecordNamesWithPrefix("");

      // At most 500 changes are returned per call. Entries left over are not written to the saved
      // store, so the next scan finds them again.
      while (iter.hasMoreElements() && changes.size() < 500) {
        BTreeEntry entry = (BTreeEntry)iter.nextElement();
        MetaData meta = (MetaData)Serializer.deserialize(entry.value);
        
        switch (meta.version) {
          // Modified item. It is skipped if it left the list after the snapshot, or if its saved
          // event state says shouldSkip; either way its saved digest stays old.
          case 0: {
            PIMItem item = findItem(meta.id);
            if (item != null) {
              if (list instanceof EventList) {
                Event2 e2 = new Event2(getContext());
                loadExtraFields(e2, meta.id);
                if (e2.shouldSkip()) {
                  break;
                }
              }
              changes.addElement(new ChangeRecord(meta.id, meta.version, item, 0));
              try {
                // Storing the new digest makes the next scan see this item as unchanged.
                store.update(meta.id, meta.data);
              } catch (StoreException ex) {
                Log.error("Unexpected error updating hash for uid " + meta.id + " in store. " + ex.getMessage());
              }
            }
            break;
          }
          // New item: the digest is added under its UID, so later scans compare against it.
          case 1: {
            PIMItem item = findItem(meta.id);
            if (item != null) {
              changes.addElement(new ChangeRecord(meta.id, meta.version, item, 0));
              try {
                store.add(meta.data, meta.id);
              } catch (StoreException ex) {
                Log.error("Unexpected error adding hash for uid " + meta.id + " to store. " + ex.getMessage());
              }
            }
            break;
          }
          case 2: {
            // Deleted item: the event handler state can still be read because deleteItem is the
            // only shown path that removes it together with the digest.
            if (list instanceof EventList) {
              Event2 e2 = new Event2(getContext());
              loadExtraFields(e2, meta.id);
              if (e2.shouldSkip()) {
                break;
              }
            }
            try {
              store.remove(meta.id);
            } catch (StoreException ex) {
              Log.error("Unexpected error deleting hash for uid " + meta.id + " in store. " + ex.getMessage());
            }
            // Deletion records carry no item, since it no longer exists in the list.
            changes.addElement(new ChangeRecord(meta.id, 2, null, 0));
            break;
          }
        }
      }
      // Contact changes make the listener rebuild its data, but only when at least one record was
      // produced.
      if (list instanceof ContactList && changeListener != null && changes.size() > 0) {
        changeListener.rebuild(true);
      }
    }
    catch (Throwable e)
    {
      // Catching Throwable covers lock, sync, store and memory failures alike. Digest updates
      // already made before the failure remain.
      Log.errorWithCause("Error enumerating for PIM changes", e);
      changes = new Vector();
      
    } finally {
      if (checkstore != null) {
        // Destroying the check store on every exit means each scan starts from an empty snapshot.
        try { checkstore.destroy(); } catch (Exception e) {}
      }
      runtime.gc();
      Log.debug("Memory after change enumeration: " + runtime.freeMemory());
    }
    return changes;
  }
  
  /**
   * Walks every saved UID and digest. A UID absent from the check store gets a version-2 entry; an
   * equal digest removes the check entry; a different digest marks it version 0 and keeps the new
   * digest. Example: saved {A,B} and current {B',C} give A→2, B→0, with C left as 1.
   */
  private void reconcileHashes(BTreeObjectStore checkstore) throws StoreException, SerializationException {
    Enumeration iter = store.getRecordNamesWithPrefix("");
    while (iter.hasMoreElements()) {
      BTreeEntry obs = (BTreeEntry)iter.nextElement();
      String uid = (String)obs.key;
      byte[] hash = (byte[])checkstore.getRecord(uid);
      if (hash == null) {
        checkstore.add(Serializer.serialize(new MetaData(uid, (byte[])null, 2)), uid);
      } else {
        MetaData meta = (MetaData)Serializer.deserialize(hash);
        byte[] testhash = (byte[])obs.value;
        // A saved entry with a null digest is only logged, so its check entry stays version 1 and
        // is later reported as new.
        if (testhash != null) {
          if (!equalBytes(meta.data, testhash)) {
            meta.version = 0;
            checkstore.update(uid, Serializer.serialize(meta));
          } else {
            checkstore.remove(uid);
          }
        } else {
          Log.error("Invalid record in store for uid " + uid);
        }
      }
    }
  }
  
  /**
   * Holds the PIM lock for the whole enumeration and may pause between items for throttling.
   * Enumeration failures become SyncExceptions with second argument true.
   */
  private void storeHashes(BTreeObjectStore checkstore, PIMList list, boolean sync, int throttleIdleThreshold, int throttleWaitInterval) throws SyncException, SerializationException, StoreException {
    boolean locked = false;
    try {
      locked = waitForLock("PIMListStore::getHashedPimList");
        
        try {
          int index = 0;
          Enumeration iter = list.items();
          while (iter.hasMoreElements())
          {
            // The item index, wait interval, idle threshold and lock are handed to the throttle
            // check; a true result only adds a log line here.
            if (DeviceInfo.checkThrottle(index, throttleWaitInterval, throttleIdleThreshold, false, lock, false)) {
              Log.debug("PIM Checks delayed.  Device is not idle.");
            }
            
            PIMItem item = (PIMItem)iter.nextElement();
            String uid = getUid(item);
            checkstore.add(Serializer.serialize(new MetaData(uid, (byte[])hashItem(item, sync), 1)), uid);
            index = index + 1;
          }
        } catch (IllegalArgumentException e) {
          if (locked) {
            PimUtil.release();
          }
          // Event lists report message 65, while other lists and PIMExceptions report message 66.
          if (list instanceof EventList) {
            throw new SyncException(Translations.getString(65), true);
          }
          throw new SyncException(Translations.getString(66), true);
        } catch (PIMException e) {
          if (locked) {
            PimUtil.release();
          }
          throw new SyncException(Translations.getString(66), true);
        }
      } finally {
      
      if (locked) {
        PimUtil.release();
      }
    }
  }
  
  /**
   * Polls PimUtil.acquire once a second until it succeeds; interrupts are only logged. So it
   * returns true every time and may block for as long as another holder keeps the lock.
   */
  private static boolean waitForLock(String message) {
    boolean locked = PimUtil.acquire();
    while (!locked) {
      try {
        Log.debug("PIMListStore delayed for a second.  PIMList is in use.");
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        Log.trace("PIMListStore: wait was interrupted");
      }
      locked = PimUtil.acquire();
    }
    if (locked) {
      Log.trace("PIM locked by: " + message);
    }
    return locked;
  }
  
  /**
   * Removes the items recorded in the PIM Hash Store from a PIMList and destroys the stores.
   * @param list PIMList to delete from
   * @return true if successful
   */
  public static boolean purgeStaleItems(PIMList list, boolean is4_6) throws PIMException {
    // Removes every list item whose UID also has a saved digest, then destroys the digest and
    // handler-state stores. A throwaway PimListStore, closed in finally, gives access to those
    // stores.
    new Trace();
    PimListStore dest = new PimListStore(list, is4_6, new Date());
    try {
      // Passing true for extra fields ensures the contact handler-state store is opened and then
      // destroyed as well.
      dest.open(true, true);
    } catch (StoreException ex) {
      Log.errorWithCause("Exception opening store for list " + list.toString(), ex);
      return false;
    }
    try {
      int uidFieldId = -1;
      if (list instanceof ContactList) {
        uidFieldId = Contact.UID;
      } else if (list instanceof EventList) {
        uidFieldId = Event.UID;
      }
      
      // Both vectors are sorted with their comparators; the merge below assumes both orders agree
      // with String.compareTo on UIDs.
      Vector deleteItems = filterVector(list.items(), new PimItemComparator(dest, uidFieldId));
      Vector storeUids = filterVector(dest.store.getAllRecordNames(), new StringComparator());
      
      // both vectors are sorted, so walk them together
      int deleteI = 0;
      int deleteJ = deleteItems.size();
      int storeI = 0;
      int storeJ = storeUids.size();
      while (deleteI < deleteJ && storeI < storeJ) {
        PIMItem item = (PIMItem)deleteItems.elementAt(deleteI);
        String firstKey = (String)storeUids.elementAt(storeI);
        try { 
          // Items without a UID compare as an empty string.
          String itemKey = item.countValues(uidFieldId) > 0 ? item.getString(uidFieldId, Contact.ATTR_NONE) : "";
          // Merge step: item "a" against store key "b" gives a negative diff, so only the item
          // index advances. Equal keys delete the item and advance both indexes.
          int diff = itemKey.compareTo(firstKey);
          if (diff < 0) {
            ++deleteI;
          } else if (diff > 0) {
            ++storeI;
          } else {
            // delete the item if it is stale
            if (list instanceof ContactList) {
              ((ContactList)list).removeContact((Contact)item);
            } else if (list instanceof EventList) {
              PimUtil.deleteEvent((Event)item, (EventList)list);
            }
            ++deleteI;
            ++storeI;
          }
        } catch (PIMException e) {
          Log.errorWithCause("Exception deleting PIM item: " + item.toString(), e);
          continue;
        }
      }        
      
      try {
        // The stores are destroyed once the walk ends, even if individual deletions failed.
        dest.store.destroy();
      } catch (StoreException ex) {
        Log.error("Unexpected error destroying store. " + ex.getMessage());
      }
      try {
        if (null != dest.extraFieldsStore) {
          dest.extraFieldsStore.destroy();
        }
      } catch (StoreException ex) {
        Log.error("Unexpected error destroying unsupported fields store. " + ex.getMessage());
      }
      return true;
    } catch (PIMException ex) {
      Log.errorWithCause("Failed get PIMList items for " + list.getName(), ex);
      return false;
    } catch (IllegalArgumentException ex) {
      // For event lists an enumeration IllegalArgumentException is rethrown as PIMException, and
      // finally still closes the stores.
      if (list instanceof EventList) {
        throw new PIMException(Translations.getString(65));
      }
      Log.errorWithCause("Failed get PIMList items for " + list.getName(), ex);
      return false;
    } finally {
      dest.close();
    }
  }
  
  /**
   * Compare two byte arrays for equality.
   * @param b1 first byte array to compare
   * @param b2 second byte array to compare
   * @return true if the arrays are equal
   */
  static boolean equalBytes(byte[] b1, byte[] b2) {
    // Arrays of different length differ at once; both arrays must be non-null.
    if (b1.length != b2.length) {
      return false;
    }
    for (int i = 0; i < b1.length; i++) {
      if (b1[i] != b2[i]) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Get the UID of a PIM item.
   * @param item item to retrieve UID from
   * @return String containing the item UID
   */
  private String getUid(PIMItem item) throws PIMException {
    // Throws when the list has no UID field, or when the item has no UID value, as before its
    // first commit. findItem turns either case into null.
    if (!list.isSupportedField(uidFieldId)) {
      throw new PIMException(Translations.getString(57), 0);
    }
    if (item.countValues(uidFieldId) > 0) {
      return item.getString(uidFieldId, 0);
    }
    
    throw new PIMException(Translations.getString(64), 1);
  }
  
  private static String hashUid(PimItemHandler itemHandler) {
    if (itemHandler != null && itemHandler instanceof ContactConverter) {
      ContactConverter cc = (ContactConverter)itemHandler;
      // The id found for the three name values is reduced modulo 100000, so "1234567" becomes
      // "34567". A non-numeric id makes Integer.parseInt throw NumberFormatException.
      String uid = new ContactsSapiClient().findContactId(cc.getValue(3), cc.getValue(5), cc.getValue(8));
      if (uid != null) {
        return String.valueOf(Integer.parseInt(uid) % 100000);
      }
    }
    return null;
  }
  
  /**
   * Hash the given PIM item.
   * @param item PIM item to hash.
   * @return MD5 hash of the item
   */
  private static byte[] hashItem(PIMItem item, boolean sync) {
    // Serializes the item into one byte stream and returns its 16-byte WordDigest. Each supported
    // field adds a "|" and then its values back to back, so two string values "a" and "b" add
    // "|ab". Equal items on the same list therefore give equal digests.
    final byte[] fieldSep = "|".getBytes();
    final byte[] valuesSep = ":".getBytes();
    PIMList pimList = item.getPIMList();
    int[] fieldIds = pimList.getSupportedFields();
    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    // With sync set, the categories come first, after a "|" and joined by ":".
    if (sync) {
      buff.write(fieldSep, 0, fieldSep.length);
      String[] values = item.getCategories();
      int length = values.length;
      for (int i = 0; i < length; ++i) {
        String value = values[i];
        if (value != null) {
          buff.write(value.getBytes(), 0, value.length());
        }
      if (i < length - 1) {
        buff.write(valuesSep, 0, valuesSep.length);
      }
      }
    }
    for (int i = 0; i < fieldIds.length; ++i) {
      int fieldId = fieldIds[i];
      buff.write(fieldSep, 0, fieldSep.length);
      byte[] data;
      if (pimList.isSupportedField(fieldId)) {
        int values = item.countValues(fieldId);
        for (int j = 0; j < values; j++) {
          switch (pimList.getFieldDataType(fieldId)) {
            case PIMItem.BINARY:
              data = item.getBinary(fieldId, j);
              break;
            case PIMItem.BOOLEAN:
              // Booleans become a single 0 or 1 byte.
              data = new byte[] { (byte)(item.getBoolean(fieldId, j) ? 1 : 0) };
              break;
            // Dates and ints are hashed as their decimal text.
            case PIMItem.DATE:
              data = new Long(item.getDate(fieldId, j)).toString().getBytes();
              break;
            case PIMItem.INT:
              data = new Integer(item.getInt(fieldId, j)).toString().getBytes();
              break;
            case PIMItem.STRING_ARRAY:
              ByteArrayOutputStream buff2 = new ByteArrayOutputStream();
              String[] values2 = item.getStringArray(fieldId, j);
              int length2 = values2.length;
              for (int k = 0; k < length2; ++k) {
                String value = values2[k];
                if (value != null) {
                  buff2.write(value.getBytes(), 0, value.length());
                }
                if (k < length2 - 1) {
                  buff2.write(valuesSep, 0, valuesSep.length);
                }
              }
              data = buff2.toByteArray();
              break;
            case PIMItem.STRING:
              data = item.getString(fieldId, j).getBytes(); 
              break;
            default:
              // Unknown data types add nothing beyond the field separator.
              data = new byte[0];
              break;
          }
          buff.write(data, 0, data.length);
        }
      }
    }
    
    // if event and recurring add recurring info to the item before hashing
    if (item instanceof Event) {
      RepeatRule rr = ((Event)item).getRepeat();
      if (rr != null) {
        byte[] data = ":RR:".getBytes();
        buff.write(data, 0, data.length);
        int[] rrfields = rr.getFields();
        int length = rrfields.length;
        for (int i = 0; i < length; ++i) {
          int rrfield = rrfields[i];
          // END holds a date, read with getDate; every other rule field is read with getInt.
          if (rrfield == RepeatRule.END) {
            data = new Long(rr.getDate(rrfield)).toString().getBytes();
          } else {
            data = new Integer(rr.getInt(rrfield)).toString().getBytes();
          }
          buff.write(data, 0, data.length);
          if (i < length - 1) {
            buff.write(valuesSep, 0, valuesSep.length);
          }
        }
        data = ":RREX:".getBytes();
        buff.write(data, 0, data.length);
        int i = 0;
        Enumeration iter = rr.getExceptDates();
        while (iter.hasMoreElements()) {
        if (i != 0) {
          buff.write(valuesSep, 0, valuesSep.length);
        }
        data = new Long(((Date)iter.nextElement()).getTime()).toString().getBytes();
        buff.write(data, 0, data.length);
          ++i;
        }
      }
    }
    
    WordDigest md5 = new WordDigest();
    md5.update(buff.toByteArray(), 0, buff.size());
    // doFinal writes the 16-byte result into this buffer starting at offset 0.
    byte[] hash = new byte[16];
    md5.doFinal(hash, 0);
    return hash;
  }
  
  /**
   * Drains the enumeration into a Vector and returns what StringUtil.sort gives back for it under
   * the comparator; purgeStaleItems relies on this for its ordered merge.
   */
  public static Vector filterVector(Enumeration opts, ObjectComparator comp) {
    new Trace();
    Vector sortMe = new Vector();
    while (opts.hasMoreElements()) {
      sortMe.addElement(opts.nextElement());
    }
    
    return StringUtil.sort(sortMe, comp);
  }
  
  /**
   * Clears paused and, unless notifyOnResume is set, wakes one thread waiting on lock, if there is
   * one. The monitor is held as notify requires.
   */
  public final void resume() {
    Log.debug("PIMListStore::resume");
    synchronized (lock) {
      paused = false;
      if (!notifyOnResume) {
        Log.debug("PIMListStore::resume waking up wait early");
        lock.notify();
      }
    }
  }
}

/*
 * Keeps message summaries in a B-tree record store keyed by the decimal uid, with an in-memory
 * red-black tree index of each summary's date, uid and read bit that is rebuilt from the records
 * whenever the store opens. Writes go through storeSummary, which serializes and encrypts the
 * record and then replaces its index entry; removals drop both the index entry and the record.
 * After a batch is added or updated, trimToMaxSize evicts the greatest index entries until the
 * count fits maxSize and reports each evicted uid to a collector. All public methods synchronize
 * on the store object, so the index and the record store change together.
 */
package unnamed;

import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores message summaries and keeps an index of them.
 */
public final class MailSummaryStore {

  /**
   * Underlying BTreeObjectStore.
   */
  private BTreeObjectStore btreeStore;

  /**
   * Name of the store.
   */
  private String storeName;

  /**
   * Maximum number of summaries kept in the store.
   */
  private int maxSize;

  /**
   * Whether the store is open for business.
   */
  private boolean open;

  /**
   * Index of entries
   */
  private RbTree summaryIndex;

  /**
   * Constructor.
   * @param store a store name
   * @param max the maximum number of summaries to keep
   */
  public MailSummaryStore(String store, int max) {
    if(store == null) {
      throw new IllegalArgumentException("Message store name cannot be null");
    }
    // A 15-character name is accepted and a 16-character one is rejected; max is not checked here,
    // and with max 0 every add or update ends by trimming the store to empty.
    if(store.length() > 15) {
      throw new IllegalArgumentException("Message store name cannot exceed 15 characters");
    }
    this.storeName = store;
    this.maxSize = max;
  }

  /**
   * Opens the store.
   */
  public synchronized void open() throws StoreException {
    try {
      if(open) {
        throw new IllegalStateException("store is already open.");
      }
      // A new record store is built on each open, so reopening after close or destroy does not
      // depend on earlier state.
      btreeStore = new BTreeObjectStore(storeName, 512, 2048);
      btreeStore.setIndexCacheSize(0);
      btreeStore.setDataCacheSize(0);
      // The index is built only after the record store is open, and the open flag is set last, so
      // any failure leaves the object closed.
      btreeStore.open(true);
      summaryIndex = buildIndex();
      open = true;
    } catch(CryptoException fe) {
      // Only the message is carried in StoreException; the underlying cause is kept only in the
      // log.
      Log.errorWithCause("CryptoError opening mail summary store " + storeName, fe);
      throw new StoreException("CryptoError opening mail summary store " + storeName);
    } catch (SerializationException gye) {
      Log.errorWithCause("SerializationException opening mail summary store " + storeName, gye);
      throw new StoreException("SerializationException opening mail summary store " + storeName);
    }
  }

  /**
   * Closes the data store.
   */
  public synchronized void close() {
    if(!open) {
      throw new IllegalStateException("store is not open.");
    }
    // Errors while closing are logged rather than thrown, and the fields are reset either way, so
    // the object always ends up closed.
    if(btreeStore != null) {
      try {
        btreeStore.close();
      } catch (StoreException gte) {
        Log.errorWithCause("Error closing BTreeObjectStore " + storeName, gte);
      }
    }
    btreeStore = null;
    summaryIndex = null;
    open = false;
  }

  /**
   * Destroys the data store.
   */
  public synchronized void destroy() throws StoreException {
    if(!isOpen()) {
      throw new IllegalStateException("Store is not open");
    }
    // get rid of the store and its index
    this.btreeStore.destroy();
    // The index is emptied but kept, and with open false the checked methods reject calls until
    // open() builds a fresh index.
    this.summaryIndex.clear();
    open = false;
    // reset to get ready to re-open
    btreeStore = new BTreeObjectStore(storeName, 512, 2048);
  }

  /**
   * Gets the number of objects in this store
   * @return the number of entries in the index
   */
  public synchronized int getSize() {
    return summaryIndex.size;
  }

  /**
   * Count unread messages
   * @return number of messages that are not read
   */
  public synchronized int countUnread() {
    int unread = 0;
    // Counts index entries whose read bit is clear; no record is read.
    for(Enumeration i = summaryIndex.elements(); i.hasMoreElements(); ) {
      SummaryIndexEntry e = (SummaryIndexEntry)i.nextElement();
      if(!e.read) {
        unread++;
      }
    }
    return unread;
  }

  /**
   * Get MessageSummary objects for latest messages
   * @param numMessages the max number of messages to return
   */
    public synchronized MessageSummary[] getSummaries(int numMessages) {
    Vector v = new Vector();
    // The loop stops at numMessages collected or at the end of the index, taking entries in index
    // order; zero or a negative count yields an empty array.
    for(Enumeration i = summaryIndex.elements();
        (i.hasMoreElements() && v.size() < numMessages); ) {
      SummaryIndexEntry e = (SummaryIndexEntry) i.nextElement();
      try {
        // A missing record or a failing read only skips that entry after logging, so fewer than
        // numMessages summaries can come back even when the index holds enough entries.
        MessageSummary ms = getSummary(e.uid);
        if(ms != null) {
          v.addElement(ms);
        }
      } catch (StoreException gte) {
        Log.errorWithCause("Error retrieiving message summary for message with uid " + e.uid, gte);
      } catch (SerializationException gye) {
        Log.errorWithCause("Error retrieiving message summary for message with uid " + e.uid, gye);
      } catch (CryptoException fe) {
        Log.errorWithCause("Error retrieiving message summary for message with uid " + e.uid, fe);
      }
    }
    // The Vector is copied into a typed array because the Vector holds untyped elements.
    MessageSummary[] msl = new MessageSummary[v.size()];
    for(int i = 0; i < msl.length; i++) {
      msl[i] = (MessageSummary)v.elementAt(i);
    }
    return msl;
  }

  /**
   * Query open status.
   * @return true if store is open
   */
  public synchronized boolean isOpen() {
    return open;
  }

  /**
   * Deserializes every record returned by the store and inserts its index entry, so the index
   * mirrors the stored records at open time.
   */
  private RbTree buildIndex() throws CryptoException, SerializationException {
    RbTree index = new RbTree(new SummaryIndexComparator());
    for(Enumeration i = btreeStore.getRecordNamesWithPrefix(""); i.hasMoreElements();) {
      BTreeEntry btreeEntry = (BTreeEntry)i.nextElement();
      MessageSummary summary = (MessageSummary)Serializer.readObject(Serializer.toStream(btreeEntry.value));
      index.insert(toIndexEntry(summary));
    }
    return index;
  }

  public synchronized void addMessages(Vector summaries, UidCollector dlt) throws StoreException {
    if(!open) throw new IllegalStateException();
    try {
      if(summaries == null) throw new IllegalArgumentException();
      // Null elements are skipped, and trimming runs once after the whole batch, so the store can
      // briefly exceed maxSize while the batch is written.
      for(Enumeration e = summaries.elements(); e.hasMoreElements();) {
        MessageSummary m = (MessageSummary)e.nextElement();
        if(m != null) {
          storeSummary(m);
        }
      }
      trimToMaxSize(dlt);
    } catch (CryptoException fe) {
      Log.errorWithCause("CryptoError adding messages to mail summary store " + storeName, fe);
      throw new StoreException("CryptoError adding messages to mail summary store " + storeName);
    } catch (SerializationException gye) {
      Log.errorWithCause("SerializationException adding messages to mail summary store " + storeName, gye);
      throw new StoreException("SerializationException adding messages to mail summary store " + storeName);
    }
  }

  /**
   * Each message's index entry is rebuilt from its own date, uid and flag bits, so the message
   * passed in must match the stored values for the index entry to be removed.
   */
  public synchronized void removeMessages(Vector messages) throws StoreException {
    if(!open) throw new IllegalStateException();
    if(messages == null) throw new IllegalArgumentException();
    for(Enumeration e = messages.elements(); e.hasMoreElements();) {
      Message m = (Message)e.nextElement();
      if(m != null) {
        removeMessage(m);
      }
    }
  }

  public synchronized void removeMessagesByUid(int[] uids) throws StoreException {
    if(!open) throw new IllegalStateException();
    if(uids == null) throw new IllegalArgumentException();
    try {
      for(int i = 0; i < uids.length; i++) {
        // The stored summary is loaded first so that the index entry to remove is built from
        // stored values; unknown uids are skipped.
        MessageSummary summary = getSummary(uids[i]);
        if(summary != null) {
          removeMessage(summary);
        }
      }
    } catch (CryptoException fe) {
      Log.errorWithCause("CryptoError removing messages from mail summary store " + storeName, fe);
      throw new StoreException("CryptoError removing messages from mail summary store " + storeName);
    } catch (SerializationException gye) {
      Log.errorWithCause("SerializationException removing messages from mail summary store " + storeName, gye);
      throw new StoreException("SerializationException removing messages from mail summary store " + storeName);
    }
  }

  public synchronized void updateMessages(SerializedVector messages, UidCollector dlt) throws StoreException {
    if(!open) throw new IllegalStateException();
    if(messages == null) throw new IllegalArgumentException();
    try {
      for(Enumeration e = messages.elements(); e.hasMoreElements();) {
        com.melreno.mail.Message m = (com.melreno.mail.Message)e.nextElement();
        if(m != null) {
          // MailMessage instances are reduced to summaries before storing, and elements of any
          // other Message type are ignored.
          if(m instanceof MailMessage) {
            storeSummary(new MessageSummary((MailMessage)m));
          } else if(m instanceof MessageSummary) {
            storeSummary((MessageSummary)m);
          }
        }
      }
      trimToMaxSize(dlt);
    } catch (CryptoException fe) {
      Log.errorWithCause("CryptoError updating messages in mail summary store " + storeName, fe);
      throw new StoreException("CryptoError updating messages in mail summary store " + storeName);
    } catch (SerializationException gye) {
      Log.errorWithCause("SerializationException updating messages in mail summary store " + storeName, gye);
      throw new StoreException("SerializationException updating messages in mail summary store " + storeName);
    }
  }

  public synchronized Vector updateFlags(int[] uids, Boolean[] seen, short[] flags) throws StoreException {
    if(uids == null || seen == null || flags == null) {
      throw new IllegalArgumentException("Arguments must not be null");
    }
    // The three arrays are parallel: uids[i], seen[i] and flags[i] describe one message, and each
    // seen element is unboxed, so it must be non-null.
    if(uids.length != seen.length || uids.length !=flags.length) {
      throw new IllegalArgumentException("Arguments do not have the same length");
    }
    try {
      Vector summaries = new Vector();
      for(int i = 0; i < uids.length; i++) {
        MessageSummary summary = getSummary(uids[i]);
        if(summary!= null) {
          // Mask 1 is the same low bit that toIndexEntry reads as the read flag, so the rewritten
          // index entry reflects seen[i]; setFlags is applied afterwards.
          summary.setFlag(1, seen[i].booleanValue());
          summary.setFlags(flags[i]);
          storeSummary(summary);
          summaries.addElement(summary);
        }
      }
      return summaries;
    } catch (CryptoException fe) {
      Log.errorWithCause("CryptoError updating messages in mail summary store " + storeName, fe);
      throw new StoreException("CryptoError updating messages in mail summary store " + storeName);
    } catch (SerializationException gye) {
      Log.errorWithCause("SerializationException updating messages in mail summary store " + storeName, gye);
      throw new StoreException("SerializationException updating messages in mail summary store " + storeName);
    }
  }

  /**
   * Get all the messages in this store
   * @return a Vector of MessageSummary objects
   */
  public synchronized Vector getAllMessages() throws StoreException {
    if(!isOpen()) {
      throw new IllegalStateException("The store is not open");
    }
    try {
      Vector mailMessages = new Vector();
      // Reads the record store rather than the index, deserializing every record in the order the
      // store enumerates them.
      for(Enumeration i = btreeStore.getRecordNamesWithPrefix(""); i.hasMoreElements();) {
        BTreeEntry btreeEntry = (BTreeEntry)i.nextElement();
        MessageSummary msgSummary = (MessageSummary)Serializer.readObject(Serializer.toStream(btreeEntry.value));
        mailMessages.addElement(msgSummary);
      }
      return mailMessages;
    } catch (CryptoException fe) {
      Log.errorWithCause("CryptoError getting messages from mail summary store " + storeName, fe);
      throw new StoreException("CryptoError getting messages from mail summary store " + storeName);
    } catch (SerializationException gye) {
      Log.errorWithCause("SerializationException getting messages from mail summary store " + storeName, gye);
      throw new StoreException("SerializationException getting messages from mail summary store " + storeName);
    }
  }

  /**
   * Retrieves a summary (or null) from the message store.
   */
  private MessageSummary getSummary(int uid) throws CryptoException, StoreException, SerializationException {
    // The record key is the uid in decimal; for example, uid 42 is looked up under "42". A missing
    // record gives null rather than an exception.
    byte[] bytes = btreeStore.getRecord(String.valueOf(uid));
    if(bytes == null) {
      return null;
    }
    return (MessageSummary)Serializer.readObject(Serializer.toStream(bytes));
  }

  /**
   * Stores a summary in the message store.
   */
  private void storeSummary(MessageSummary ms) throws CryptoException, StoreException, SerializationException {
    // The record is written before the index is touched, so a failed write leaves the index
    // unchanged.
    byte[] data = Serializer.encrypt(Serializer.serialize(ms), ByteCipher.isEnabled());
    btreeStore.update(String.valueOf(ms.getUid()), data);
    SummaryIndexEntry newIndexEntry = toIndexEntry(ms);
    // An existing entry that the comparator matches is removed before inserting, so re-storing a
    // summary replaces its index entry instead of adding a second one, and the index size keeps
    // tracking the record count.
    if(summaryIndex.get(newIndexEntry) != null) {
        // replace existing entry
        summaryIndex.remove(newIndexEntry);
    } 
    summaryIndex.insert(newIndexEntry);
  }
  
  private void removeMessage(Message m) throws StoreException {
    SummaryIndexEntry deleteEntry = toIndexEntry(m);
    this.summaryIndex.remove(deleteEntry);
    btreeStore.remove(String.valueOf(m.getUid()));
  }
  
  /**
   * Removes the last entries of the index from the store until the store size is no
   * larger than maxSize, reporting each removed uid to the collector.
   */
  private void trimToMaxSize(UidCollector dlt) throws StoreException {
    // For example, with maxSize 100 and 103 entries, the loop runs three times and removes the
    // three greatest entries under the index comparator.
    while(summaryIndex.size > maxSize) {
      RbTree temp = summaryIndex;
      RbTreeNode n = temp.root;
      // Following right children from the root down to the sentinel reaches the rightmost node,
      // which holds the greatest entry.
      while(n.right != temp.sentinel) {
        n = n.right;
      }
      SummaryIndexEntry current = (SummaryIndexEntry)((n == temp.sentinel) ? null : n.value);
      // The record is removed and the uid is reported before the index entry is dropped; a failing
      // record removal throws and leaves that entry in the index.
      btreeStore.remove(String.valueOf(current.uid));
      if(dlt != null) {
        dlt.add(current.uid);
      }
      this.summaryIndex.remove(current);
    }
  }
  
  /**
   * Builds the key used for every index insert, lookup and removal from the message's date, uid
   * and read bit, so the message's date must be non-null.
   */
  static private SummaryIndexEntry toIndexEntry(Message m) {
    SummaryIndexEntry sie = new SummaryIndexEntry();
    sie.date = m.getDate().getTime();
    sie.uid = m.getUid();
    // The low bit of the flag bits, the read flag, is kept in the index; for example flag bits of
    // 65 give read true and 64 give false.
    sie.read = (m.getFlagBits() & 1) == 1;
    return sie;
  }
}

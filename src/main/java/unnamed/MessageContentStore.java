package unnamed;

import java.io.IOException;

/**
 * Provides access for reading mail message content.
 */
public final class MessageContentStore {
  /**
   * The underlying store.
   */
  FileStore store;

  /**
   * Indicates whether this store is open.
   */
  boolean open = false;

  /**
   * Constructor.
   * @param name the name of this store
   * @param msgStoreID  the id of the store
   */
  public MessageContentStore(final String name, final int msgStoreID) {
      // The record key prefix is built from the store id, so stores with different ids keep their
      // records apart.
      store = new FileStore(name, "MCS_MSID" + msgStoreID, 512,
    		  512);
  }

  /**
   * Opens the store, setting up all facilities.
   * @throws StoreException if there is a problem opening the store
   */
  public final void open() throws StoreException {
    if(open) {
      throw new IllegalStateException("MessageContentStore is already open.");
    }
    store.open();
    open = true;
  }

  /**
   * Gets the number of records in this store
   * @return the number of records in this store or 0
   */
  public final long getSize() {
    if(!open) {
      throw new IllegalStateException("store is not open");
    }
    try {
      // A failure to count is logged and reported as 0 instead of being thrown.
      return store.store.getNumRecords();
    } catch(StoreException gte) {
        Log.errorWithCause("getNumRecords: ", gte);
      return 0;
    }
  }

  /**
   * Gets a message based on the given UID
   * @param uid  The UID of the message to be retrieved.
   * @return the message
   */
  public final MailMessage getMessage(int uid) throws StoreException {
    String searchString = Integer.toString(uid);
    // The uid is turned into its decimal string, the same key putMessage writes under.
    return (MailMessage)store.read(searchString);
  }

  /**
   * Put a message into the store - update message
   * @param message a MailMessage
   */
  public final void putMessage(MailMessage message) throws StoreException, SerializationException, CryptoException {
    try {
      String messageUid = String.valueOf(message.getUid());
      // The message is written under its uid as a string, encrypted when ByteCipher is enabled; a
      // write for an existing uid updates that message.
      store.writeMessage(messageUid,message,ByteCipher.isEnabled());
    } catch (IOException ioe) {
      throw new StoreException(ioe.getMessage());
    }
  }

  /**
   * Deletes a message in the store.
   * @param uid specifies the message to delete
   */
  public final void delete(int uid) throws StoreException {
	  String searchString = Integer.toString(uid);
    // Deleting a uid that is not stored does nothing.
    if(store.contains(searchString)) {
      store.remove(searchString);
    }
  }

    public final boolean containsKey(String key) throws StoreException {
    return store.contains(key);
  }

  /**
   * Prepares the store for bulk operations.
   */
  public final void beginUpdate() {
    try {
      // Errors are logged, not thrown, so callers carry on with the bulk update even if setup
      // failed.
      store.beginUpdate();
    } catch(StoreException ex) {
      Log.errorWithCause("beginUpdate", ex);
    }
  }

  /**
   * Finishes a bulk update of the store.
   */
  public final void endUpdate() {
    try {
      store.endUpdate();
    } catch(StoreException ex) {
      Log.errorWithCause("endUpdate", ex);
    }
  }

  public final boolean isOpen() {
    return open;
  }

  public final void close() {
    try {
      store.store.close();
    } catch(StoreException ex) {
      Log.errorWithCause("close", ex);
    }
    open = false;
  }

  /**
   * Removes every stored message and closes the store.
   */
  public final void destroy() throws StoreException {
    store.store.destroy();
    open = false;
  }

  /**
   * The flag, flags and priority setters rewrite a stored message; a uid not stored is skipped.
   */
  public final void setFlag(int uid, int mask, boolean set) throws StoreException, SerializationException, CryptoException {
    MailMessage message = getMessage(uid);
    if (message != null) {
      message.setFlag(mask, set);
      putMessage(message);
    }
  }

  public final void setFlags(int uid, short flags) throws StoreException, SerializationException, CryptoException {
    MailMessage message = getMessage(uid);
    if (message != null) {
      message.setFlags(flags);
      putMessage(message);
    }
  }

  public final void setPriority(int uid, int priority) throws StoreException, SerializationException, CryptoException {
    MailMessage message = getMessage(uid);
    if (message != null) {
      message.setPriority(priority);
      putMessage(message);
    }
  }
}

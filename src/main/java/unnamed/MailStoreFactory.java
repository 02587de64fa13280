package unnamed;

import com.melreno.mail.Folder;
import com.melreno.mail.MessageSummary;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This final class provides a common access mechanism for mail
 * stores.  It provides simple reference counting of borrowed stores.
 */

public final class MailStoreFactory
{
    // Access is synchronized on these objects.

    private static Object lock = new Object();
    /**
     * Guards only cleanupThread, so the cleanup thread is started at most once while running.
     */
    private static Object threadLock = new Object();


    // Factory methods.

    private static Thread cleanupThread = null;

    /**
     * Storage for stores. Maps folder codes to StoreEntry objects.
     * Stores that have been requested are still in the cache after they are
     * returned to this class. When the reference counts for the number of
     * requests and returns balance, the store will remain in this cache and
     * eventually be closed by a cleanup task. The cleanup task checks access
     * times and closes stores that have not been used for a minute.
     */

    private static Hashtable storeEntries = new Hashtable();

    private static int maxStores = 100;

    public static int getMaxStores ()
    {
        return maxStores;
    } // getMaxStores

    /**
     * Maps Folder objects to integer ids that are used for stores.
     */

    private static Hashtable folderIdMap = null;

    private static int nextFolderId = 0;

    /**
     * Loads the saved folder id map, then opens each store once to check it; usable ones are
     * cached closed.
     */
    static
    {

        NamedObjectStore os = null;

        try
        {
            os = new NamedObjectStore("MailStoreFolderIdMap");
            if (os.hasObject("FolderIdMap"))
            {
                folderIdMap = (Hashtable)os.getObject("FolderIdMap");
            } // if
        }
        catch(Exception ex)
        {
            // Ignore exception.
        }
        finally
        {
            // On any load failure the map starts empty instead of leaving it null.
            if (folderIdMap == null)
            {
                folderIdMap = new Hashtable();
            }

            if (os != null)
            {
                os.close();
            } // if
        } // try

        // Now loop through the stores of the loaded folder id map and see what
        // can be opened. Update the nextFolderId value to reflect what was loaded.

        unusedStore = null;
        Enumeration keys = folderIdMap.keys();
        while (keys.hasMoreElements())
        {
            Folder f = (Folder)keys.nextElement();
            int id = (Integer)folderIdMap.get(f);
            StoreEntry se = new StoreEntry();
            se.store = new FolderMessageStore(f, id, maxStores, null);
            try
            {
                se.store.open();
                se.store.getStateKey();
                // Only stores that opened and answered are cached; failed ones are dropped but
                // their id still raises nextFolderId.
                storeEntries.put(f.code, se);
            }
            catch(Exception ex)
            {
                // This store is unusable.
            }
            finally
            {
                if ((se.store != null) && se.store.isOpen())
                {
                    se.store.close();
                } // if
            } // try

            // Example: saved ids 0, 3 and 7 give nextFolderId 8 after the increment below.
            nextFolderId = Math.max(nextFolderId, id);
        } // while

        // The +1 ensures that the next id will be higher than any of the
        // previously saved ids.

        nextFolderId++;

    } // static initializer

    private static Serializer unusedStore = null;

    /**
     * Save the map of Folder objects to integers to persistent storage.
     */

    private static void saveFolderIdMap ()
    {
        NamedObjectStore os = null;

        try
        {
            os = new NamedObjectStore("MailStoreFolderIdMap");
            if (os.hasObject("FolderIdMap"))
            {
                os.setObject("FolderIdMap", folderIdMap);
            }
            else
            {
                os.putObject(folderIdMap, "FolderIdMap");
            } // if
        }
        catch(Exception ex)
        {
            // Ignore exception.
        }
        finally
        {
            if (os != null)
            {
                os.close();
            } // if
        } // try

    } // saveFolderIdMap

    /**
     * Obtain an int id for the given folder and return it to the caller for use
     * with direct access via FolderMessageStore.
     */

    public static int getFolderId (Folder f)
    {
        int result = 0;

        // Each new id is saved at once, so ids stay stable across restarts; save failures are
        // ignored.
        synchronized(MailStoreFactory.lock)
        {
            Integer i = (Integer)folderIdMap.get(f);
            if (i != null)
            {
                // This folder is known.
                result = (Integer)
                    folderIdMap.get(f);
            }
            else
            {
                // This folder is unknown (it hasn't been accessed yet).
                // Folders of type 2 always get id 0.
                if(f.type == 2)
                {
                    // Every type 2 folder shares id 0 and does not consume a new id.
                    result = 0;
                }
                else
                {
                    result = nextFolderId;
                    nextFolderId++;
                }
                folderIdMap.put(f, new Integer(result));

                // Save the mapping for future reference.
                saveFolderIdMap();

            } // if
        } // synchronized

        return result;
    } // getFolderId

    public static FolderMessageStore borrowStore (Folder f)
        throws MailException
    {

        if (f == null)
        {
            throw new NullPointerException(
                "folder may not be null in MailStoreFactory::borrowStore");
        } // if


        FolderMessageStore result = null;

        synchronized (lock)
        {
            // Stores are cached by folder code while ids are mapped by Folder object.
            StoreEntry se = (StoreEntry)storeEntries.get(f.code);
            if(se == null)
            {
                try
                {
                    se = new StoreEntry();
                    se.store = new FolderMessageStore(f,
                        getFolderId(f),
                        maxStores, null);

                    // Open the store if it is new.
                    se.store.open();
                    // A new store goes in the cache only after opening; on failure nothing is
                    // cached.
                    se.store.getStateKey();
    
                    storeEntries.put(f.code, se);
                }
                catch(StoreException e)
                {
                    throw new MailException(e.getMessage());
                }
            }
            else
            {
                // If the entry has no store, create a new one and use it.

                if(se.store == null)
                {
                    se.store = new FolderMessageStore(f, getFolderId(f), maxStores, null);
                } // if

                // If the store was simply closed then open it again and use it.

                if(!se.store.isOpen())
                {
                    try
                    {
                        se.store.open();
                    }
                    catch(StoreException e)
                    {
                        throw new MailException(e.getMessage());
                    }
                } // if

            } // if

            // Every successful borrow must be matched by exactly one returnStore.
            se.refCount++;
			result = se.store;
        } // synchronized (lock)

        return result;

    } // borrowStore

    public static void returnStore (FolderMessageStore s)
    {
        MailStoreFactory.returnStore(s, false);
    } // returnStore

    public static void returnStore (FolderMessageStore s, boolean closeOnReturn)
    {
        if (s == null)
        {
            throw new NullPointerException(
                "store may not be null in MailStoreFactory::returnStore");
        } // if

        synchronized (lock)
        {
            // The entry is found by the store's folder code, so the store must come from
            // borrowStore.
            String key = s.getFolder().code;

            StoreEntry se = (StoreEntry)storeEntries.get(key);
            if(se == null)
            {
                throw new IllegalStateException("store with key "+key+
                    " is not being reference counted in MailStoreFactory::returnStore");
            }
            se.refCount--;
            if(closeOnReturn)
            {
                // Once set, closeOnReturn stays set until the entry is removed, even if later
                // returns pass false.
                se.closeOnReturn = true;
            }
            se.lastUsed = System.currentTimeMillis();
            // The count is already decremented when this throws, so the entry stays at the
            // negative value.
            if(se.refCount < 0)
            {
                throw new IllegalStateException("store with key "+key+
                    " has unexpected reference count "+se.refCount+
                    " in MailStoreFactory::returnStore");
            }
            if(se.refCount == 0)
            {
                // At zero references the store stays open and cached; the cleanup thread closes it
                // after a minute idle.
                if(!se.closeOnReturn)
                {
                    se.store.getStateKey();

                    // Refresh the cached unseen count for folders of type 2.
                    if(se.store.isOpen() && (se.store.getFolder().type == 2))
                    {
                        try
                        {
                            se.unseenCount = se.store.getMessageCount();
                        }
                        catch(MailException e)
                        {
                            Log.errorWithCause("Error retrieving unseen " +
                                "count in MailStoreFactory", e);
                        } // try
                    } // if

                    synchronized(threadLock)
                    {
                        if(cleanupThread == null)
                        {
                            cleanupThread = new Thread(new CacheFlushTask());
                            cleanupThread.start();
                        } // if
                    } // synchronized (threadLock)

                }
                else
                {
                    // Remove this store from the folder id map.
                    folderIdMap.remove(s.getFolder());
                    // Destroying on the last return removes the folder's id, so the next borrow
                    // gets a fresh id and empty store.
                    saveFolderIdMap();
                
                    // Delete all the files that make up this store.
                    s.destroyStore();
    
                    // Remove this entry from the store entries.
                    storeEntries.remove(key);
                } // if
            }

        } // synchronized (lock)

    } // returnStore

    public static int getUnseenCount (Folder f)
    {
        int result = 0;

        // First check to see if this store is being maintained by this
        // class.
        synchronized (lock)
        {
            StoreEntry se = (StoreEntry)storeEntries.get(
                f.code);
            if(se == null)
            {
                // Folders never borrowed report 0 rather than opening a store.
                return 0;
            } // if

            if((se.store != null) && se.store.isOpen())
            {
                try
                {
                    // With a closed store the last cached count is returned.
                    se.unseenCount = se.store.getMessageCount();
                }
                catch(MailException e)
                {
                    Log.errorWithCause("Error retrieving unseen " +
                        "count in MailStoreFactory", e);
                } // try
            } // if

            result = se.unseenCount;
        } // synchronized

        return result;
    } // getUnseenCount

    public static MessageSummary[] getMessageSummaries (
        Folder f, int max)
    {
        MessageSummary[] result = null;

        // First check to see if this store is being maintained by this
        // class.
        synchronized (lock)
        {
            StoreEntry se = (StoreEntry)storeEntries.get(
                f.code);
            if(se == null)
            {
                return new MessageSummary[0];
            } // if

            if((se.store != null) && se.store.isOpen())
            {
                try
                {
                    // The max argument is passed through to the store.
                    se.summaries = se.store.getSummaries(max);
                }
                catch(MailException e)
                {
                    Log.errorWithCause("Error retrieving message " +
                        "summaries in MailStoreFactory", e);
                } // try
            } // if

            result = se.summaries;
        } // synchronized

        return result;
        
    } // getMessageSummaries

    /* Close any open data stores that have not been used within 1 minute,
    *  one at a time, then sleep until the next store may become idle.
    */

    static void closeIdleStores ()
    {
        try
        {

            // Sleep a minute before doing anything.

            try
            {
                // The first pass waits a full minute, since the store that started this thread was
                // just returned.
                Thread.sleep(60000);
            }
            catch(InterruptedException ex)
            {
                // Just stop.
                return;
            }

            while(true)
            {
                long currTime = System.currentTimeMillis();
                long nextWakeStartTime;

                // Close a store that hasn't been used in the last minute.
                synchronized (lock)
                {

                    // Keep track of the oldest last-used time of any store that
                    // has been used within the last minute. The next wake time
                    // will be 1 minute after this time.
                    nextWakeStartTime = System.currentTimeMillis();

                    StoreEntry se2 = null;

                    /* Find the first unused store that has a lastUsed time
                     * that is more than 1 minute ago.
                     */

                    Enumeration keys = storeEntries.keys();
                    while(keys.hasMoreElements())
                    {
                        String key = (String)keys.nextElement();
                        StoreEntry se = (StoreEntry)storeEntries.
                            get(key);
                        // Stores still borrowed or already closed are never closed here.
                        if((se.refCount > 0) || (!se.store.isOpen()))
                        {
                            // Don't mess with stores that have references
                            // or are already closed.
                            continue;
                        } // if

                        long inUseDelta = System.currentTimeMillis() - se.lastUsed;
                        if(inUseDelta < 60000)
                        {
                            // Update the next wake time based on the end
                            // of the time this store can be used without
                            // being closed.
                            nextWakeStartTime = Math.min(nextWakeStartTime,
                                se.lastUsed);
                            continue;
                        } // if

                        se2 = se;
                        break;
                    } // while

                    if(se2 != null)
                    {
                        try
                        {
                            // One store is closed per pass, then the scan restarts because the
                            // enumeration is not reused after a change.
                            se2.store.close();
                        }
                        catch(Exception ex)
                        {
                            // Don't get hung up on a bad store.
                            Log.error("Exception closing data store " +
                                se2.store.getFolderId()+"."+
                                ex.getMessage());
                        } // try

                        // Look again for further idle stores.
                        continue;
                    } // if

                } // synchronized


                // nextWakeStartTime is a current time or a lastUsed time, so this test is never
                // true and the thread does not stop here.
                if(nextWakeStartTime == Long.MAX_VALUE)
                {
                    // Stop here. The next returnStore call will restart
                    // the cleanupThread.
                    return;
                } // if


                /* Wait until 1 minute after the oldest recent use before closing
                 * any additional data stores that have not been used recently.
                 */
                try
                {
                    // Waits until one minute after the oldest recent use, at least 5 seconds;
                    // example: last use 20 s ago gives a 40 s sleep.
                    Thread.sleep(
                        Math.max(1000 * 5, nextWakeStartTime - currTime +
                        60000));
                }
                catch(InterruptedException ex)
                {
                    // Just stop.
                    return;
                }
            } // while (true)

        } // try
        finally
        {
            // This thread has shutdown.
            synchronized(threadLock)
            {
                // Clearing this lets the next zero-count returnStore start a new cleanup thread.
                cleanupThread = null;
            } // synchronized (threadLock)
        } // try

    } // closeIdleStores

}

package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * The e-mail address index of the phone's contacts, keyed by name and address prefixes; a
 * ContactAddressRebuilder refills it from the contact list on a schedule and after contact changes.
 */
public final class ContactAddressLookup
{
    /**
     * lock guards the rebuild flags and the schedule; indexLock is held around every use of the
     * index store shown here.
     */
    final Object lock = new Object();
    final Object indexLock = new Object();
    BTreeObjectStore index;
    ContactList contactList;
    ContactAddressRebuilder currentRebuild;
    TimerTask rebuildTask;
    boolean rebuildScheduled;
    boolean rebuildRunning;
    boolean suspended;
    Date lastRebuildDate = new Date(0L);
    long lastRebuildTime;
    long nextRebuildTime;

    /** Turns rebuilding on and runs the first rebuild now, or when the last one scheduled it. */
    public void scheduleRebuild()
    {
        synchronized (this.lock)
        {
            this.rebuildScheduled = true;
        }
        scheduleRebuildTask();
    }

    /** Runs rebuild(false) at nextRebuildTime unless the schedule is cancelled or replaced first. */
    void scheduleRebuildTask()
    {
        synchronized (this.lock)
        {
            this.rebuildTask = new TimerTask() {
                public void run()
                {
                    // A task that has been replaced finds rebuildTask pointing elsewhere and does
                    // nothing, so only the newest schedule fires.
                    if (rebuildTask == this)
                    {
                        rebuild(false);
                    }
                }
            };
            // The delay is clamped at 0, so an overdue nextRebuildTime (0 before any rebuild) runs
            // at once instead of Timer rejecting a negative delay.
            AppTimer.getScheduler().schedule(this.rebuildTask,
                Math.max(0L, this.nextRebuildTime - System.currentTimeMillis()));
        }
    }

    /**
     * Starts a rebuild on its own thread when rebuilding is on and none runs; unless forced (the
     * contacts changed), only once nextRebuildTime has come.
     */
    public void rebuild(boolean force)
    {
        synchronized (this.lock)
        {
            // A forced call skips only the time check; while a rebuild runs, the call is dropped,
            // not queued.
            if (!this.rebuildScheduled || this.rebuildRunning
                || (!force && System.currentTimeMillis() < this.nextRebuildTime))
            {
                return;
            }
            // The list is opened once and kept. If opening fails, it stays null, the error is
            // logged and the rebuilder is still started.
            if (this.contactList == null)
            {
                try
                {
                    this.contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                }
                catch (PIMException ex)
                {
                    Log.errorWithCause("Opening contact list for address lookup", ex);
                }
            }
            this.currentRebuild = new ContactAddressRebuilder(this, this);
            this.currentRebuild.start();
        }
    }

    /**
     * Up to max addresses whose first name, last name or e-mail starts with text, ignoring case;
     * none while the index is being rebuilt.
     */
    public Vector lookupAddresses(String text, int max)
    {
        Vector result = new Vector();
        synchronized (this.indexLock)
        {
            // rebuildRunning is read under indexLock here, not lock. An empty result also means
            // the index store has not been created yet.
            if (this.rebuildRunning || !BTreeObjectStore.storeExists("ContactAddressIndex"))
            {
                return result;
            }
            try
            {
                openIndex();
                // Only the text is lowered here, so the case-insensitive match relies on keys
                // having been added in lower case.
                Enumeration e = this.index.getRecordNamesWithPrefix(text.toLowerCase());
                // One contact can match under several keys (first name, last name, e-mail), so
                // duplicates are dropped and do not count toward max. A max of 0 or less gives an
                // empty result.
                while (e.hasMoreElements() && result.size() < max)
                {
                    Object address = Serializer.deserialize(((BTreeEntry) e.nextElement()).value);
                    if (!result.contains(address))
                    {
                        result.addElement(address);
                    }
                }
            }
            catch (Exception ex)
            {
                Log.errorWithCause("Looking up contact addresses", ex);
            }
            finally
            {
                // The store is closed after every lookup, also on failure; the next lookup opens a
                // new one.
                closeIndex();
            }
        }
        return result;
    }

    /**
     * Replaces index with a newly opened store; each open is paired with closeIndex.
     */
    void openIndex() throws StoreException
    {
        synchronized (this.indexLock)
        {
            this.index = new BTreeObjectStore("ContactAddressIndex");
            this.index.open(true);
        }
    }

    void closeIndex()
    {
        synchronized (this.indexLock)
        {
            try
            {
                if (this.index != null)
                {
                    this.index.close();
                }
            }
            catch (StoreException ex)
            {
                Log.errorWithCause("Closing contact address index", ex);
            }
        }
    }

    /** Adds each entry {data, firstNameKey, lastNameKey, emailKey} under each of its keys. */
    static void addToIndex(ContactAddressLookup owner, Vector additions) throws StoreException
    {
        // owner.index must already be open. A null key is skipped, so a contact with no names is
        // indexed only by e-mail.
        synchronized (owner.indexLock)
        {
            for (int i = 0; i < additions.size(); i++)
            {
                Object[] entry = (Object[]) additions.elementAt(i);
                // Index 0 holds the serialized data; every later element is a key.
                for (int k = 1; k < entry.length; k++)
                {
                    if (entry[k] != null)
                    {
                        owner.index.add((byte[]) entry[0], (String) entry[k]);
                    }
                }
            }
        }
    }
}

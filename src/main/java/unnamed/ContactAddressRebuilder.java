package unnamed;

import com.melreno.airsync.pim.ContactAddress;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

/**
* Iterates through the device contact address book and updates the lookup
* index.
*/
public final class ContactAddressRebuilder
extends Thread
{
    //--------------------------------------------------------------------------
    // FIELDS
    //--------------------------------------------------------------------------

    private ContactAddressLookup lookup;
    public boolean aborted;
    private final ContactAddressLookup owner;

    //--------------------------------------------------------------------------
    // CONSTRUCTORS
    //--------------------------------------------------------------------------

    public ContactAddressRebuilder(ContactAddressLookup owner,
        ContactAddressLookup lookup)
    {
        this.owner = owner;
        this.aborted = false;

        this.lookup = lookup;
    }

    //--------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------

    public final void run()
    {
        long updateStartTime_;

        // The start time is read from owner while the date is written to lookup, so the elapsed
        // time is measured from owner's last rebuild date; when owner and lookup are the same
        // object this is the moment just recorded.
        synchronized (this.lookup.lock)
        {
            this.lookup.lastRebuildDate = new Date();
            updateStartTime_ = this.owner.lastRebuildDate.getTime();
            // rebuildRunning is cleared in the finally block, so every return below, including the
            // early ones, leaves it false.
            this.lookup.rebuildRunning = true;
        }

        // Runs at lowest priority so the rebuild yields to the rest of the device.
        setPriority(MIN_PRIORITY);

        Log.info(Translations.getString(405));

        try
        {
            // Get contact list
            ContactList list = this.lookup.contactList;

            if (list == null)
            {
                Log.warn("ContactAddressLookup rebuild failed - PIMList is null");
                return;
            }

            // Nothing to do if the thread was aborted
            if (this.aborted)
            {
                return;
            }

            // Enumerate through all contacts and add them to the index
            int count = 0;

            try
            {
                count = enumerateContacts(list);
            }
            catch (DecodeException ex)
            {
                synchronized (this.lookup.lock)
                {
                    // Marking the run aborted under the lock stops the completion block from
                    // scheduling again, so the failure-based schedule below is the one that
                    // stands.
                    this.aborted = true;

                    // Schedule the next rebuild at 100x the time the last one
                    // took and no less than 1 hour
                    lookup.nextRebuildTime = System.currentTimeMillis()
                        + Math.max(lookup.lastRebuildTime * 100, 60 * 60 * 1000);

                    DeviceInfo.getInstance().notifyIndexFailure();

                    return;
                }
            }

            // Save time of completion and schedule next rebuild
            synchronized (this.lookup.lock)
            {
                // An abort set by another thread after enumeration ends skips timing and
                // scheduling; no next rebuild is set here.
                if (this.aborted)
                {
                    return;
                }

                if (!lookup.suspended)
                {
                    Log.info(Translations.getString(407));

                    // With a 3 second rebuild, 3000 * 100 is 300000 ms, below the 3600000 ms
                    // floor, so the next run is one hour out; a 60 second rebuild gives 6000000
                    // ms, about 100 minutes.
                    lookup.lastRebuildTime
                        = new Date().getTime() - updateStartTime_;

                    // Schedule the next rebuild, which will be 100x the time
                    // it took to do the last one and no less than 1 hour.
                    lookup.nextRebuildTime
                        = System.currentTimeMillis()
                        + Math.max(lookup.lastRebuildTime * 100, 60 * 60 * 1000);

                    Log.debug("Scheduling next contact address rebuild for: "
                        + lookup.nextRebuildTime);

                    // Only reached when not suspended, so a suspended lookup gets no follow-up
                    // task from this run.
                    this.owner.scheduleRebuildTask();
                }
            }

            // Emit an update message
            Log.info(Translations.getFormatted(40, String.valueOf(count)));
        }
        catch (PIMException ex)
        {
            Log.errorWithCause("Failed to update address lookup", ex);
        }
        finally
        {
            synchronized (this.lookup.lock)
            {
                this.lookup.rebuildRunning = false;
            }
        }
    }

    /**
     * Clears and refills owner's index from every contact and returns how many contacts were
     * visited, counting skipped ones. A StoreException is logged and the partial count returned;
     * the index is always closed and the PIM released only if acquired.
     */
    private int enumerateContacts(ContactList list)
        throws PIMException, DecodeException
    {
        boolean pimAcquired = false;
        int count = 0;

        try
        {
            Log.debug("Enumerating contacts");

            // Open the index and clear it
            pimAcquired = PimUtil.waitForLock(
                "ContactAddressLookup::enumerateContacts", null);

            // The index is opened before it is destroyed and reactivated, and the finally block
            // closes it even if opening or clearing fails.
            this.owner.openIndex();

            synchronized (this.owner.indexLock)
            {
                this.owner.index.destroy();
                this.owner.index.open(true);
            }

            // Iterate through all contacts and update the table
            Vector cachedAdditions = new Vector(10);
            Enumeration en = list.items();

            // Checked per contact so an abort stops the scan promptly; entries cached but not yet
            // written are still flushed below.
            while (en.hasMoreElements() && !this.aborted)
            {
                // Load the contact and create a new ContactAddress object
                Contact c = (Contact)en.nextElement();
                ContactAddress address = new ContactAddress(c, list, 0);

                // Skip entries with an empty email address or no use date
                if (StringUtil3.isWhitespaceOnly(address.getEmail())
                    || c.countValues(117) == 0)
                {
                    // Skipped contacts still count, so the returned total is contacts seen, not
                    // contacts indexed.
                    count++;
                    continue;
                }

                // Skip addresses without a use date
                String useDate = c.getString(117, 0);

                if (StringUtil3.isWhitespaceOnly(useDate))
                {
                    count++;
                    continue;
                }

                // Build keys from the name fields, converting them to lower case
                String firstNameKey = null;

                if (!StringUtil3.isWhitespaceOnly(address.getFirstName()))
                {
                    // Key by the first 8 letters of the first name
                    String firstName = address.getFirstName();
                    // For "Christopher" the key starts with "christop"; shorter names are used
                    // whole.
                    firstNameKey = firstName.substring(0,
                        Math.min(8, firstName.length()))
                        .toLowerCase() + "!F!"
                        + useDate;
                }

                String lastNameKey = null;

                if (!StringUtil3.isWhitespaceOnly(address.getLastName()))
                {
                    // Key by the first 8 characters of the last name combined
                    // with its suffix and the use date
                    String combined = address.getLastName()
                        + "!L!"
                        + useDate;
                    // The 8 characters are taken after the marker and date are appended, so a last
                    // name shorter than 8 carries part of "!L!" and the date into its prefix
                    // before they are appended again.
                    lastNameKey = combined.substring(0,
                            Math.min(8, combined.length()))
                            .toLowerCase()
                        + "!L!"
                        + useDate;
                }

                String email = address.getEmail();
                // The email is never blank here, as blank ones were skipped above.
                String emailKey = (email
                    .substring(0, Math.min(8, email.length())))
                    .toLowerCase() + "!E!"
                    + useDate;

                // Serialize and cache the address entry for the database
                byte[] data = null;

                try
                {
                    data = Serializer.serialize(address);
                }
                catch (SerializationException ex)
                {
                    // Skip records that fail serialization
                    count++;
                    continue;
                }

                // Each entry holds the encoded address and its three keys; the name keys may be
                // null.
                cachedAdditions.addElement(
                    new Object[] {data, firstNameKey, lastNameKey, emailKey});

                // Write additions to the database
                if (cachedAdditions.size() >= 10)
                {
                    // Writes in batches of 10 to limit the number of index calls.
                    ContactAddressLookup.addToIndex(this.owner, cachedAdditions);
                    cachedAdditions.removeAllElements();
                }

                count++;
            }

            // Add the remaining cached additions to the index
            ContactAddressLookup.addToIndex(this.owner, cachedAdditions);
        }
        catch (StoreException ex)
        {
            Log.errorWithCause("Failed to update contact indices", ex);
        }
        finally
        {
            // Close the index and release the PIM lock if we acquired it
            this.owner.closeIndex();

            if (pimAcquired)
            {
                PimUtil.release();
            }
        }

        return count;
    }
}

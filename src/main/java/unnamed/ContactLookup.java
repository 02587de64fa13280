package unnamed;

import com.melreno.mail.Address;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Functionality for one contact lookup.
 */
public final class ContactLookup
{

    public ScreenState request;

    /**
     * true if the lookup has been cancelled.
     */
    boolean cancelled = false;

    /**
     * callback for request completion.
     */
    LookupCallback callback;

    /**
     * Synchronisation lock object for cancelling the lookup.
     */
    Object lock;

    /**
     * Constructor.
     * @param request the request.
     * @param callback the callback.
     */
    public ContactLookup(final ScreenState request, final LookupCallback callback)
    {
        this.request = request;
        this.callback = callback;
        lock = new Object();
    }

    /**
     * Starts the lookup in a separate thread.
     * The callback specified in the constructor will be notified
     * if the lookup fails or succeeds.
     */
    public final void startLookup()
    {
        // The task is handed this request; it later reads results back through owner.request, the
        // same object unless the field is reassigned.
        final ScreenState finalRequest = this.request;

        final Thread lookupThread = new Thread(new LookupTask(this, finalRequest));
        // Minimum priority keeps the lookup from starving the UI thread.
        lookupThread.setPriority(Thread.MIN_PRIORITY);

        lookupThread.start();
    }

    /**
     * Records the result of this lookup.
     * @param success whether it was success or not.
     */
    static void reportResult(boolean success)
    {
        Hashtable context = new Hashtable();
        context.put("Result: ", String.valueOf(success));
        Log.debug("NAC CONTACTS_LOOKUP " + String.valueOf(success));

        Analytics.report("None", "CONTACTS_LOOKUP", EventType.DEFAULT, context);
    }

    /**
     * Cancels the lookup, preventing the callback from being notified.
     * @param cancelled true to cancel; false to allow the callback to be notified.
     */
    public final void setCancelled(final boolean cancelled)
    {
        synchronized (lock)
        {
            this.cancelled = cancelled;
        }
    }

    /**
     * Handles a failed lookup process.
     * @param manager the lookup to which the error applies.
     * @param e the error that occurred
     */
    static void handleFailure(ContactLookup manager, final Throwable e)
    {
        // Only the cancelled check is under the lock; the callback runs outside it, so a cancel
        // racing with it may not stop it.
        synchronized (manager.lock)
        {
            if (manager.cancelled) return;
        }

        reportResult(false);
        // The callback gets only the message text, which can be null for exceptions built without
        // one.
        manager.callback.onError(e.getMessage());
    }

    /**
     * Converts a list of directory entries to a List of SearchResultItem objects.
     * @param contacts the list of Contact objects to convert.
     * @return the contacts as a List of SearchResultItem objects.
     */
    static Vector convertContacts(ContactLookup lookup, Vector contacts)
    {
        // The label falls back from display name to folder to email, ending at an empty string so
        // it is never null.
        Vector resultItems = new Vector(contacts.size());

        for (Enumeration iter = contacts.elements(); iter.hasMoreElements(); )
        {
            AccountSettings contact = (AccountSettings)iter.nextElement();
            SearchResultItem result = new SearchResultItem();
            // The Address is built and discarded; its result is unused here.
            new Address(contact.email, contact.displayName);
            result.label = StringUtil3.firstNonBlank
                (contact.displayName, contact.folder, contact.email, "");
            String server = contact.server;
            String path = contact.path;
            String protocol = contact.protocol;

            result.contact = contact;
            resultItems.addElement(result);
        }

        return resultItems;
    }
}

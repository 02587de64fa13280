package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Static helpers for J2ME PIM lists plus a process-wide, non-reentrant flag lock guarding bulk
 * deletion.
 */
public final class PimUtil
{
	/**
	 * Lock to the mutext to become acquired.
	 */
	private static Object lock = new Object();

	/**
	 * A mutext if <code>true</code> than the lock is in use.
	 */
	private static boolean locked = false;

	private PimUtil()
	{
		super();
	}

	/**
	 * Acquire the lock on the mutex.
	 */
	public static boolean acquire()
	{
		synchronized (lock)
		{
			if (locked)
			{
				return false;
			}

			locked = true;
			return true;
		}
	}

	/**
	 * Releases the lock on the mutex.
	 */
	public static void release()
	{
		synchronized (lock)
		{
			locked = false;
		}
	}

	/**
	 * Determines if the lock has been acquired.
	 *
	 * @return <code>true</code> if locked,
	 *		   otherwise <code>false</code>.
	 */
	public static boolean isLocked()
	{
		boolean lockState;
		synchronized (lock)
		{
			lockState = locked;
		}
		return lockState;
	}

	/**
	 * Removes all the values of a specific PIMItem field.
	 *
	 * @param item  This is the item to perform the operation on.
	 * @param field This is the field that should have all its values removed.
	 */
	public static void clearValues(final PIMItem item, final int field)
	{
		try
		{
			// The count is read once; each pass removes index 0 because the remaining values shift
			// down after every removal.
			int cnt = item.countValues(field);

			for (int i = 0; i < cnt;)
			{
				item.removeValue(field, 0);

				++i;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// Do nothing.
		}
	}

	/**
	 * Delete the details of the supplied event and then remove the event from the list.
	 *
	 * @param event The event to delete.
	 * @param list The list to remove it from.
	 */
	public static void deleteEvent(final Event event, EventList list) throws PIMException
	{
		// 20000927 is a device specific event field
		if (list.isSupportedField(20000927) )
		{
			boolean isCommit = false;

			// Removes every value of the field before the list removal; commit runs only when
			// something was actually removed.
			while (event.countValues(20000927) > 0)
			{
				event.removeValue(20000927, 0);
				isCommit = true;
			}

			if (isCommit)
			{
				event.commit();
			}
		}

		list.removeEvent(event);
	}

	/*
	 * Deletes all items in list.
	 */
	public static int deleteItems(PIMList list, Describable describeable) throws PIMException
	{
		new Trace();

		boolean isLocked = false;

		int totalDeleted = 0;
		int failedDeletes = 0;
		try
		{
			new RuntimeException("Deletion was cancelled.");
			// Blocks until the flag lock is taken, so the finally block below always releases it.
			isLocked = waitForLock("PIMUtil::deleteItems", null);

			/* If the first execution of delete threw an error
			 * Attempt to deleted items again.
			 */
			int collectionType;
			if (list instanceof ContactList)
			{
				collectionType = PIM.CONTACT_LIST;
			}
			else
			{
				collectionType = PIM.EVENT_LIST;
			}

            int count = 0;
            do
            {
                try
                {
                    // The list is reopened on every pass, so the list passed in is only used to
                    // pick the collection type.
                    list = PIM.getInstance().openPIMList(collectionType, PIM.READ_WRITE);
                    // Reset at the start of each pass; a pass that throws is retried up to the
                    // limit below.
                    count = 0;
                    for (Enumeration e = list.items(); e.hasMoreElements(); )
                    {
                    	// Counted before the removal, so the returned total includes items whose
                    	// removal threw.
                    	totalDeleted++;
                        PIMItem item = (PIMItem) e.nextElement();

                        if (list instanceof ContactList)
                        {
                        	((ContactList)list).removeContact((Contact) item);
                        }
                        else if ( list instanceof EventList )
                        {
                        	deleteEvent((Event) item, (EventList) list);
                        }

                        count++;
                    }
                }
                catch (Throwable e)
                {
                	// Any failure counts toward the limit of three; the loop also ends once a pass
                	// finds no items.
                	failedDeletes++;
                	count++;
                    Log.warn("deleting items failed.  Beginning retry number " + failedDeletes + ".");
                }
                finally
                {
                    list.close();
                }
            }
            while (count > 0 && failedDeletes < 3);

            if ( failedDeletes >= 3 )
            {
                throw new PIMException("Failed to deleted collection "  + (collectionType == PIM.CONTACT_LIST ? "contacts" : "calendar") +
                        " from device.");
            }

		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException from a contact list is swallowed and the running total
			// is returned.
			if ( list instanceof EventList)
			{
				throw new PIMException("Failed to delete yearly relative recurring calendar event.\n" +
		  "Please see: http://forum.example/Default.aspx?g=posts&t=590 for details.");
			}
		}
		finally
		{
			if (isLocked)
			{
				release();
			}
		}

		return totalDeleted;
	}

	/**
	 * Polls every ten seconds until the lock is taken; an interrupt only shortens one wait, so
	 * this never returns false.
	 */
	static boolean waitForLock(String msg, Describable describeable)
	{
		boolean isLocked = PimUtil.acquire();

		while (!isLocked)
		{
		    try
		    {
		    	String s = Translations.getString(525);

		        Log.debug(s);
		        Thread.sleep(1000 * 10);
		    }
		    catch (InterruptedException e)
		    {
		        if (Log.isTraceEnabled())
		        {
		            Log.trace("PIMUtil getAccessToPimList: wait was interrupted");
		        }
		    }
		    isLocked = PimUtil.acquire();
		}

		if (isLocked )
		{
			Log.trace("PIM locked by: " + msg);
		}

		return isLocked;
	}
}

/*
 * Looks up contacts and relays contact-change notifications over a local message connection to the
 * device contacts service, encoding each request and decoding each reply with the Conv-BEB codec.
 * findContactId opens its own connection, negotiates the protocol version, then pages through
 * name-search results one contact at a time, comparing first name, last name and company. Adding
 * the first listener starts one worker thread running listen, which subscribes and calls every
 * listener's onSyncRequested for each notification. Removing the last listener raises
 * stopRequested and sends an unsubscribe over the worker's connection; both methods poll the
 * running and failed flags that the worker sets.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class ContactsSapiClient {

	/**
	 * Registered listeners; also the lock guarding start and stop decisions and the notification
	 * fan-out in listen.
	 */
	private Vector listeners = new Vector();
	private Thread worker = null;
	/**
	 * Opened by the worker in listen; removeListener also sends its unsubscribe through it.
	 */
	private LocalMessageProtocolConnection connection = null;
	/**
	 * Set by the worker once the subscribe reply is read and cleared when it exits; addListener
	 * waits for true, removeListener for false.
	 */
	private boolean running = false;
	/**
	 * Set by the worker when negotiation, the subscribe reply or the connection fails, so
	 * addListener's wait ends even without a running worker.
	 */
	private boolean failed = false;
	/**
	 * Read by the worker loop before each receive; set when the last listener is removed.
	 */
	private boolean stopRequested = false;
	
	/**
	 * Value-kind tags; readFieldValue compares them with ==, which holds because FIELD_TYPES
	 * stores these same instances.
	 */
	private static final Integer TYPE_LONG              = new Integer(0);
	private static final Integer TYPE_STRING            = new Integer(1);
	private static final Integer TYPE_STRING_LIST       = new Integer(2);
	private static final Integer TYPE_NUMBER_LIST       = new Integer(3);
	private static final Integer TYPE_ADDRESS_LIST      = new Integer(4);
	private static final Integer TYPE_DATE              = new Integer(5);
	private static final Integer TYPE_NUMBER_PAIR_LIST = new Integer(6);
	/**
	 * Maps each lowercase field name a contact record may carry to the value kind readFieldValue
	 * must consume for it.
	 */
	private static final Hashtable FIELD_TYPES;
	static
	{
		FIELD_TYPES = new Hashtable();
		FIELD_TYPES.put("contactid", TYPE_STRING);
		FIELD_TYPES.put("firstname", TYPE_STRING);
		FIELD_TYPES.put("lastname", TYPE_STRING);
		FIELD_TYPES.put("nickname", TYPE_STRING);
		FIELD_TYPES.put("displayname", TYPE_STRING);
		FIELD_TYPES.put("title", TYPE_STRING);
		FIELD_TYPES.put("company", TYPE_STRING);
		FIELD_TYPES.put("notes", TYPE_STRING);
		FIELD_TYPES.put("groupnames", TYPE_STRING_LIST);
		FIELD_TYPES.put("numbers", TYPE_NUMBER_LIST);
		FIELD_TYPES.put("defaultnumber", TYPE_NUMBER_PAIR_LIST);
		FIELD_TYPES.put("emails", TYPE_STRING_LIST);
		FIELD_TYPES.put("defaultemail", TYPE_STRING);
		FIELD_TYPES.put("imaddress", TYPE_STRING_LIST);
		FIELD_TYPES.put("defaultimaddress", TYPE_STRING);
		FIELD_TYPES.put("postaladdresses", TYPE_ADDRESS_LIST);
		FIELD_TYPES.put("otheraddresses", TYPE_ADDRESS_LIST);
		FIELD_TYPES.put("pictureurl", TYPE_STRING);
		FIELD_TYPES.put("weburl", TYPE_STRING);
		FIELD_TYPES.put("ringtoneurl", TYPE_STRING);
		FIELD_TYPES.put("animatedtoneurl", TYPE_STRING);
		FIELD_TYPES.put("birthday", TYPE_DATE);
		FIELD_TYPES.put("anniversary", TYPE_DATE);
		FIELD_TYPES.put("source", TYPE_LONG);
	}
	
	
	/**
	 * Uses SAPI to look up the ID of the contact matching the given first name,
	 * last name and company; null if none matches.
	 */
	public final String findContactId (String first, String last, String company)
	{
	    // Any IOException or other Throwable is logged and falls through to the null return, so
	    // callers see a failure the same way as no match.
	    try {
            LocalMessageProtocolConnection connection = openConnection();
            try {
                // Unless a 2.x version is agreed, no query is sent and null is returned.
                if (negotiateVersion(connection)) {
                    Log.trace("VERSION negotiated");
                    
                    // let's use the name to do the initial query
                    String name = (last != null ? last.trim() : "") + " " + (first != null ? first.trim() : "");
                    // The search string is last name, a space, then first name, trimmed: last
                    // "Smith" and first null give "Smith"; last "Smith" and first "Ann" give
                    // "Smith Ann".
                    DataEncoder encoder = new DataEncoder("Conv-BEB");
                    encoder.putStart(14, "event");
                    encoder.put(13, "name", "getFirst");
                    encoder.put(7, "trans_id", 1L);
                    encoder.putStart(16, "sources");
                    encoder.put(7, "source", 2L);
                    encoder.putEnd(16, "sources");
                    // One entry per reply, so each pass of the loop below checks a single contact.
                    encoder.put(7, "numEntries", 1L);
                    encoder.putStart(15, "filter");
                    encoder.put(11, "matchingValue", name.trim()); // the filter string
                    encoder.putStart(16, "fieldsToSearch");
                    encoder.put(7, "field", 4L);
                    encoder.putEnd(16, "fieldsToSearch");
                    encoder.putEnd(15, "filter");
                    encoder.putEnd(14, "event");
                    byte[] message = encoder.getData();

                    if (message != null) {
                        connection.send(message, 0, message.length);
                    }

                    // now we get contacts
                    Vector contacts = readFirstContacts(connection);
                    // readFirstContacts returns null when the reply status is not ok; a null or
                    // empty batch ends the search with a null result.
                    while (contacts != null && contacts.size() > 0) {
                        String cid = "";
                        for (Enumeration e = contacts.elements(); e.hasMoreElements(); ) {
                            ContactEntry contact = (ContactEntry) e.nextElement();
                            // cid keeps the ID of the last contact in the batch, which becomes the
                            // start entry of the getNext request.
                            cid = contact.contactId;
                            // A null criterion is not checked: with first "ann" and the others
                            // null, any contact whose first name equals ann ignoring case matches.
                            // A non-null criterion must equal the field ignoring case, so an empty
                            // string matches only an empty field.
                            boolean found = true;
                            if (first != null) {
                                if (!first.equalsIgnoreCase(contact.firstName)) {
                                    found = false;
                                }
                            }
                            if (last != null) {
                                if (!last.equalsIgnoreCase(contact.lastName)) {
                                    found = false;
                                }
                            }
                            if (company != null) {
                                if (!company.equalsIgnoreCase(contact.company)) {
                                    found = false;
                                }
                            }
                            if (found) {
                                return contact.contactId;
                            }
                        }

                        
                        // at this point we did not find the contact, let us try the next set
                        name = (last != null ? last.trim() : "") + " " + (first != null ? first.trim() : "");
                        // getNext asks for the one entry after cid, with includeStartEntry false
                        // keeping that contact out, under the same filter, so successive replies
                        // walk the matches in order.
                        encoder = new DataEncoder("Conv-BEB");
                        encoder.putStart(14, "event");
                        encoder.put(13, "name", "getNext");
                        encoder.put(7, "trans_id", 1L);
                        encoder.putStart(16, "sources");
                        encoder.put(7, "source", 2L);
                        encoder.putEnd(16, "sources");
                        encoder.putStart(15, "startEntry");
                        encoder.put(11, "contactID", cid);
                        encoder.putEnd(15, "startEntry");
                        encoder.putStart(15, "filter");
                        encoder.put(11, "matchingValue", name.trim());
                        encoder.putStart(16, "fieldsToSearch");
                        encoder.put(7, "field", 4L);
                        encoder.putEnd(16, "fieldsToSearch");
                        encoder.putEnd(15, "filter");
                        encoder.put(0, "includeStartEntry", false);
                        encoder.put(7, "numEntries", 1L);
                        encoder.putEnd(14, "event");
                        message = encoder.getData();
                        if (message != null) {
                            connection.send(message, 0, message.length);
                        }
                        contacts = readNextContacts(connection);
                    }
                }
            } finally {
                // Runs on every exit, including the early return of a matching ID; a close failure
                // is ignored.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException ioe) { /**/ }
                }
            }
        } catch (IOException e) {
            Log.errorWithCause("Couldn't get data over SAPI", e);
        } catch ( Throwable t ) {
	        Log.errorWithCause("Unexpected error using SAPI", t);
	    }
	    
	    return null;
	}
	
	private static LocalMessageProtocolConnection openConnection() throws IOException
	{
		// Each call opens a new connection; findContactId and listen each own and close theirs.
		return (LocalMessageProtocolConnection) Connector.open("localmsg://nokia.contacts");
	}
	
	private static boolean negotiateVersion(final LocalMessageProtocolConnection connection) throws IOException
	{
		// The reply is taken with a single receive into this buffer, and only the returned byte
		// count is decoded.
		byte[] buff = new byte[2048];
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		encoder.putStart(14, "event");
		encoder.put(13, "name", "Common");
		encoder.putStart(14, "message");
		encoder.put(13, "name", "ProtocolVersion");
		encoder.put(10, "versions", "2.[0-9]");
		encoder.putEnd(14, "message");
		encoder.putEnd(14, "event");
		byte[] message = encoder.getData();

		if (message != null) {
		    connection.send(message, 0, message.length);
		}

		// decodes a result
		int result = connection.receive(buff);
		DataDecoder decoder = new DataDecoder("Conv-BEB", buff, 0, result);

		// Reads must follow the reply's nesting in order: event start, its name, message start,
		// its name, the versions value, then both ends; the names are read only to move past them.
		decoder.getStart(14);
		decoder.getString(13);
		decoder.getStart(14);
		decoder.getString(13);
		String ver    = decoder.getString(10);
		decoder.getEnd(14);
		decoder.getEnd(14);
		
		// Any version starting with "2", such as "2.1", counts as success.
		return ver.startsWith("2");
	}
	
	/**
	 * Decodes a getFirst reply: event header, transaction ID, status string, then the contact
	 * list. The list is decoded even when the status is not ok, but null is returned unless it
	 * equals ok ignoring case.
	 */
	private Vector readFirstContacts (LocalMessageProtocolConnection connection) throws IOException
	{
		Vector vec = new Vector();
		boolean errors = false;
		byte[] buff = new byte[2048];
		int result = connection.receive(buff);
		DataDecoder decoder = new DataDecoder("Conv-BEB", buff, 0, result);
		
		decoder.getStart(14);
		decoder.getString(13);
		decoder.getInteger(7);
		String result_str = decoder.getString(10);
		if (!result_str.equalsIgnoreCase("ok")) {
			errors = true;
		}
		try{
			// The list carries no count: readContact is called until it throws at the list's end,
			// and the catch closes the list so the closing event read can follow.
			decoder.getStart(16); // list of contacts
			while (true) {
				ContactEntry entry = readContact(decoder);
				vec.addElement(entry);
			}
		} catch(Exception e) {
			decoder.getEnd(16);			
		}
		
		decoder.getEnd(14);
		return (!errors ? vec : null);
	}

	/**
	 * Same decoding as readFirstContacts, applied to a getNext reply; both must match the reply
	 * layout.
	 */
	private Vector readNextContacts (LocalMessageProtocolConnection connection) throws IOException
	{
		Vector vec = new Vector();
		boolean errors = false;
		byte[] buff = new byte[2048];
		int result = connection.receive(buff);
		DataDecoder decoder = new DataDecoder("Conv-BEB", buff, 0, result);

		decoder.getStart(14);
		decoder.getString(13);
		decoder.getInteger(7);
		String result_str = decoder.getString(10);
		if (!result_str.equalsIgnoreCase("ok")) {
			errors = true;
		}
		try{
			decoder.getStart(16); // list of contacts
			while (true) {
				ContactEntry entry = readContact(decoder);
				vec.addElement(entry);
			}
		} catch(Exception e) {
			decoder.getEnd(16);			
		}
		
		decoder.getEnd(14);
		return (!errors ? vec : null);
	}
	
	/**
	 * Reads every field of one contact structure so the decoder ends just past it; fields other
	 * than the four kept ones are consumed and dropped, and absent ones keep their empty-string
	 * defaults.
	 */
	private ContactEntry readContact (DataDecoder decoder) throws IOException
	{			
		ContactEntry entry = new ContactEntry(this);
		decoder.getStart(15);
		while (decoder.listHasMoreItems()) {
			String name = decoder.getName();			
			// The value is decoded before the name is checked so the decoder moves past every
			// field. The four kept names map to the string kind, so the casts below receive what
			// getString returned.
			Object value = readFieldValue(decoder, name);
			if (name.equalsIgnoreCase("contactID")) {
				entry.contactId = (String) value;
			} else if (name.equalsIgnoreCase("firstName")) {
				entry.firstName = (String) value;
			} else if (name.equalsIgnoreCase("lastName")) {
				entry.lastName = (String) value;
			} else if (name.equalsIgnoreCase("company")) {
				entry.company = (String) value;
			}
		} // while fields in one contact
		decoder.getEnd(15);
		
		
		return entry;
	}
	
	private static Object readFieldValue (DataDecoder decoder, String name) throws IOException
	{
		// field names are looked up in lowercase, so case does not matter
		Integer type = (Integer) FIELD_TYPES.get(name.toLowerCase());
		if (type == TYPE_LONG) {
			return new Long(decoder.getInteger(7));
			
		} else if (type == TYPE_STRING) {
			// Only this branch and the long branch return a value; every other kind is read just
			// to advance the decoder and yields null.
			return decoder.getString(11);
			
		} else if (type == TYPE_STRING_LIST) {
			// Strings are read and discarded until a read fails at the list's end; the catch then
			// closes the list.
			Object result = null;
			try {
				decoder.getStart(16); // list
				while (true) {
					decoder.getString(11);
				}
			} catch (Exception e) {
				decoder.getEnd(16);
			}
			return result;
			
		} else if (type == TYPE_NUMBER_PAIR_LIST) {
			// Reads integer and string pairs in one structure until it has no more items.
			decoder.getStart(15);
			while (decoder.listHasMoreItems()) {
				@SuppressWarnings("unused")
                long type_number = decoder.getInteger(7);
				@SuppressWarnings("unused")
                String number = decoder.getString(11);
			}
			decoder.getEnd(15);
			return null;
			
		} else if (type == TYPE_NUMBER_LIST) {
			// Each list item is a structure of integer and string pairs; items are read until a
			// read fails at the list's end, then the catch closes the list.
			try {
				decoder.getStart(16); // list
				while (true) {
					decoder.getStart(15);
					while (decoder.listHasMoreItems()) {
						@SuppressWarnings("unused")
                        long type_number = decoder.getInteger(7);
						@SuppressWarnings("unused")
                        String number = decoder.getString(11);
					}
					decoder.getEnd(15);
				}
			} catch (Exception e) {
				decoder.getEnd(16);
			}
			return null;
			
		} else if (type == TYPE_ADDRESS_LIST) {
			// Each address structure is walked by the reported type of its next item, reading
			// integer or string values; the list ends as in the number list.
			try {
				decoder.getStart(16); // list
				while (true) {
					decoder.getStart(15);
					while (decoder.listHasMoreItems()) {
						switch (decoder.getType()) {
							case 7: {
	                            decoder.getInteger(7);
	                            break;
							}
							case 11: {
	                            decoder.getString(11);
	                            break;
							}
						}
					}
					decoder.getEnd(15);
				}
			} catch (Exception e) {
				decoder.getEnd(16);
			}
			return null;
			
		} else if (type == TYPE_DATE) {
			// A date is one structure whose items are read by reported type and discarded.
			decoder.getStart(15);
			while (decoder.listHasMoreItems()) {
				switch (decoder.getType()) {
					case 2: {
                        decoder.getInteger(2);
                        break;
					}
					case 7: {
                        decoder.getInteger(7);
                        break;
					}
				}
			}
			decoder.getEnd(15);
		}
		
		return null;
	}
	
	public final void addListener (SubscriptionListener listener)
	{
	    if (listener == null) {
	        throw new IllegalArgumentException();
	    }
	    // Only the call that adds the first listener starts a worker and waits; later calls return
	    // at once, and a listener already present is not added twice.
	    boolean launched = false;
		synchronized (listeners) {
			// if there are already listeners, the worker is already running
			final boolean start = listeners.size() > 0;
			if (!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
			if (!start) {
				launched = true;
				// Reset under the lock before the new worker starts, so the wait below sees only
				// this worker's results.
				stopRequested = false;
				failed = false;
				running = false;
				worker = new Thread(new SubscriptionTask(this));
				worker.setPriority(Thread.MIN_PRIORITY);
				worker.start();
			}
		}
        // wait until the new worker has subscribed or failed
        while (launched && !running && !failed) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) { /**/ }
        } 
	}
	
	public final void removeListener (SubscriptionListener listener)
	{
		// Removing an unregistered listener changes nothing unless the list is then empty, which
		// still takes the stop path.
		if (listener == null) {
		    throw new IllegalArgumentException();
		}
		boolean stopping = false;
		synchronized(listeners) {
		    listeners.removeElement(listener);
		    if (listeners.size() == 0) {
                // The worker reads stopRequested only after a receive returns; the unsubscribe
                // goes over the worker's connection, and any exception while sending is swallowed.
                stopRequested = true;
                stopping = true;
                // also unsubscribe explicitly over the worker's connection
                try {
                    DataEncoder encoder = new DataEncoder("Conv-BEB");
                    encoder.putStart(14, "event");
                    encoder.put(13, "name", "NotifyUnsubscribe");
                    encoder.put(7, "trans_id", 1L);
                    encoder.putEnd(14, "event");
                    byte[] data = encoder.getData();
                    if (data != null) {
                        connection.send(data, 0, data.length);
                    }
                } catch (Exception e) { /**/ }
            }
        }
        // wait until the worker has finished
        while (stopping && running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) { /**/ }
        }
	}
	
	/**
	 * Runs on the worker thread: opens the connection, subscribes to contact
	 * notifications and informs the listeners of each one until stopped.
	 */
	static void listen (final ContactsSapiClient client)
	{
	        try {
            // Stored on the client so removeListener can send its unsubscribe over it.
            client.connection = openConnection();
            try {
                // A version mismatch sets failed, which lets addListener return; the subscription
                // below is still attempted.
                if (!negotiateVersion(client.connection)) {
                    client.failed = true;
                }
                
                // subscribe to notifications
                DataEncoder encoder = new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "NotifySubscribe");
                encoder.put(7, "trans_id", 1L);
                encoder.putEnd(14, "event");
                byte[] m = encoder.getData();
                if (m != null) {
                    client.connection.send(m, 0, m.length);
                }
                
                // read the status (confirmation of the subscription)
                byte[] buff = new byte[2048];
                // The subscribe reply holds an event name, transaction ID and status string; any
                // status other than ok sets failed.
                int result = client.connection.receive(buff);
                DataDecoder decoder = new DataDecoder("Conv-BEB", buff, 0, result);
                decoder.getStart(14);
                decoder.getString(13);
                decoder.getInteger(7);
                String result_str = decoder.getString(10);
                decoder.getEnd(14);
                if (!result_str.equalsIgnoreCase("ok")) {
                    client.failed = true;
                }
                // Set after the subscribe reply even when failed was set, releasing addListener's
                // wait either way.
                client.running = true;

                // wait for changes
                while (!client.stopRequested) {
                    buff = new byte[2048];
                    result = client.connection.receive(buff);
                    decoder = new DataDecoder("Conv-BEB", buff, 0, result);

                    // try to decode event name
                    byte eventType = -1;
                    String typeString = "";
                    decoder.getStart(14);
                    typeString = decoder.getString(13);
                    // A Notify event carries a transaction ID, an event type and one contact
                    // structure, decoded only to consume it; any other name leaves eventType at -1
                    // and ends the loop.
                    if (typeString.equalsIgnoreCase("Notify")) {
                        decoder.getInteger(7);
                        eventType = (byte) decoder.getInteger(2);
                        client.readContact(decoder); // dummy read to consume event's parameter
                        decoder.getEnd(14);
                    } else {
                        eventType = -1;
                    }

                    if (eventType == -1) {
                        break; // we are done
                    }

                    // if we got here, then there was a notification to send around
                    synchronized(client.listeners) {
                        for (Enumeration e = client.listeners.elements(); e.hasMoreElements(); ) {
                            SubscriptionListener listener = (SubscriptionListener) e.nextElement();
                            listener.onSyncRequested();
                        }
                    }
                }
            } finally {
                // cleanup
                if (client.connection != null) {
                    try { client.connection.close(); } catch (IOException ioe) { /**/ }
                }
                // Cleared on every exit path, releasing removeListener's wait.
                client.running = false;
            }
        } catch (IOException e) {
            // Setting failed on any error releases addListener's wait if the worker dies before
            // running is set.
            client.failed = true;
            Log.errorWithCause("Couldn't get data over SAPI", e);
        } catch ( Throwable t ) {
            client.failed = true;
            Log.errorWithCause("Unexpected error using SAPI", t);
        }
	}
	
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 
 * Class that make any saved sessions and their possible Custom Parameters,
 * Events and theirs Custom Parameters persistent on the device. Sessions are
 * also removed and their Events when they finalized. The same thing applies for
 * Custom Parameters for a session and its possible Events.
 * 
 */
class SessionCache {

	/**
	 * Store names are persistent keys on the device. Renaming any of these leaves existing records
	 * in the old store unread.
	 */
	final static String COACH = "NAC";
	final static String SESSION = COACH.concat("Session");
	final static String ONGOING_SESSION = COACH.concat("OngoingSession");
	final static String EVENT = COACH.concat("Event");
	final static String SESSION_CUSTOMP = COACH.concat("SessionCustomP");
	final static String EVENT_CUSTOMP = COACH.concat("EventCustomP");

	/**
	 * Opens with create set, so a missing store is created empty instead of failing. Any
	 * RecordStoreException becomes the unchecked SessionException.
	 */
	private static RecordStore openStore(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);

		} catch (RecordStoreException e) {
			throw new SessionException("Could not open RecordStore: " + name);
		}
		return store;
	}

	/**
	 * Every openStore in this class is paired with a closeStore in a finally block, because MIDP
	 * keeps a store open until it has been closed as many times as it was opened.
	 */
	private static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new SessionException("Could not close RecordStore", e);
		}
	}

	SessionCache() {

	}

	/**
	 * This function is used for fetching the ongoing session, if existing. The
	 * ongoing session is saved in its own record store and is simply a pointer
	 * to the sessionId in the Session record store. This means that this
	 * function get the sessionId from the record store holding the ongoing
	 * session and then calls deserializeSession to get the corresponding
	 * SessionRecord.
	 * 
	 * 
	 * 
	 * @return SessionRecord or null if no ongoing session exist
	 */
	final SessionRecord getOngoingSession() {

		// The ongoing store holds one record: a 4-byte int that is the record id of the current
		// session in the SESSION store. Only the first enumerated record is read.
		RecordStore ongoing = openStore(ONGOING_SESSION);
		RecordStore session = openStore(SESSION);
		SessionRecord sessionRecord = null;
		int id = 0;
		try {
			if (ongoing.getNumRecords() > 0) {
				RecordEnumeration enumeration = ongoing.enumerateRecords(null,
						null, false);
				byte[] b = enumeration.nextRecord();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(b));

				// Get the sessionId from the record
				id = dis.readInt();

				sessionRecord = deserializeSession(id, session.getRecord(id));
			}
		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(ongoing);
			closeStore(session);
		}
		return sessionRecord;
	}

	/**
	 * Used internally for updating the ongoingSession. If setEvents has been
	 * called on a session with storedEvents that have been added to persistent
	 * storage these should also be added to this session this method is here
	 * used to refresh the local sessionRecord.
	 * 
	 * @return a session with updated event and customParameter fields.
	 */
	private SessionRecord refreshOngoingSession() {

		// The loaded copy with the same label replaces the one from getOngoingSession, so the
		// result carries the events and custom parameters attached by loadSessions. Returns null
		// when there is no ongoing session.
		SessionRecord ongoing = getOngoingSession();

		if (ongoing != null) {
			Vector sessions = loadSessions();
			for (int i = 0; i < sessions.size(); i++) {
				if (ongoing.label.equals(((SessionRecord) sessions
						.elementAt(i)).label)) {
					ongoing = (SessionRecord) sessions.elementAt(i);
					ongoing.entries = ((SessionRecord) sessions.elementAt(i)).entries;
				}
			}
		}

		return ongoing;
	}

	/**
	 * Return the stored sessions from the SESSION record store.
	 * 
	 * - The actual contents of the sessions are "refreshed" by iterating
	 * through the events in the event record store, and add these to the
	 * sessionEvent vector of events, for the corresponding session.
	 * 
	 * - The custom parameters are retrieved by iterating over the customP
	 * records and adding these to the corresponding session or if they belong
	 * an event, they are first added to the event vector and later to the
	 * corresponding session (two level structure, hidden from the user)
	 * 
	 * - Event and corresponding session is connected by adding the event to the
	 * sessions event vector. The correct session is arrived from matching
	 * sessionId, which is set as a field in the event
	 * 
	 * - Event and corresponding customParameter is connected by setting the
	 * customParameter to category field in the event
	 * 
	 * 
	 * 
	 * @return Vector with SessionRecords
	 */
	final Vector loadSessions() {

		RecordStore session = openStore(SESSION);
		RecordStore event = openStore(EVENT);
		RecordStore eventParam = openStore(EVENT_CUSTOMP);
		RecordStore sessionParam = openStore(SESSION_CUSTOMP);

		Hashtable ht = new Hashtable();
		Hashtable eventsHT = new Hashtable();
		Vector sessions = new Vector();

		try {
			if (session.getNumRecords() > 0) {

				// build the sessions
				RecordEnumeration enumeration = session.enumerateRecords(null,
						null, false);
				while (enumeration.hasNextElement()) {

					int id = enumeration.nextRecordId();
					SessionRecord sr = deserializeSession(id,
							session.getRecord(id));
					// Sessions are matched to events and parameters by label. If two sessions
					// share a label, only the last one read gets them, though both end up in the
					// returned Vector.
					ht.put(sr.label, sr);
					sessions.addElement(sr);
				}

				// builds the events
				enumeration = event.enumerateRecords(null, null, false);
				while (enumeration.hasNextElement()) {
					int id = enumeration.nextRecordId();
					StoredEvent pe = deserializeEvent(id, event.getRecord(id));

					// Keyed by the event's record id as a string, the same form
					// saveCustomParameters writes into category.
					eventsHT.put(String.valueOf(pe.getKind()), pe);

					// getExtra holds the session label written by saveEvent. Events whose session
					// is not found are not attached anywhere.
					SessionRecord temp = (SessionRecord) ht.get(pe
							.getExtra());
					if (temp != null) {
						temp.entries.addElement(pe);
					}

				}

				// build the custom parameters
				enumeration = eventParam.enumerateRecords(null, null, false);
				while (enumeration.hasNextElement()) {
					int id = enumeration.nextRecordId();
					Parameter ap = deserializeCustomParameter(id,
							eventParam.getRecord(id));

					// the first level of custom parameter
					// must string match with the event record id
					StoredEvent temp2 = (StoredEvent) eventsHT.get(ap.category);
					if (temp2 != null) {
						temp2.addAttribute(ap);
					}

				}

			}

			// Runs even when no sessions exist, but then ht is empty and nothing is attached.
			RecordEnumeration enumeration = sessionParam.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				Parameter ap = deserializeCustomParameter(id,
						sessionParam.getRecord(id));

				// the first level of custom parameter
				// must string match with the session field
				SessionRecord temp2 = (SessionRecord) ht.get(ap.category);
				if (temp2 != null) {
					temp2.params.addElement(ap);
				}

			}
		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage(), e);
		} finally {
			closeStore(event);
			closeStore(session);
			closeStore(eventParam);
			closeStore(sessionParam);

		}

		return sessions;

	}

	/**
	 * Returns every stored event regardless of session, each with its custom parameters attached
	 * by matching category against the event record id.
	 */
	private Vector loadEvents() {

		Vector events = new Vector();
		RecordStore event = openStore(EVENT);
		RecordStore eventParam = openStore(EVENT_CUSTOMP);

		Hashtable ht = new Hashtable();
		try {

			// build the events
			RecordEnumeration enumeration = event.enumerateRecords(null, null,
					false);
			while (enumeration.hasNextElement()) {

				int id = enumeration.nextRecordId();
				StoredEvent sr = deserializeEvent(id, event.getRecord(id));
				ht.put(String.valueOf(id), sr);
				events.addElement(sr);
			}

			// build the custom parameters
			enumeration = eventParam.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				Parameter ap = deserializeCustomParameter(id,
						eventParam.getRecord(id));

				Event4 temp = (Event4) ht.get(ap.category);
				if (temp != null) {
					temp.addAttribute(ap);
				}

			}

		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(event);
			closeStore(eventParam);

		}
		return events;
	}

	static int countEvents() {

		RecordStore event = openStore(EVENT);
		int count = 0;
		try {
			count = event.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());

		} finally {
			closeStore(event);
		}

		return count;
	}

	/**
	 * Record layout, in this order: locale, appId, appVersion, label, the three info strings,
	 * timestamp. deserializeSession reads the same order, so both must change together.
	 */
	int saveSession(SessionRecord session) {

		RecordStore ses = openStore(SESSION);
		RecordStore ongoing = openStore(ONGOING_SESSION);

		int id = 0;
		int ongingId = 0;

		try {

			// Create the byteArray
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(session.locale);
			dos.writeUTF(session.appId);
			dos.writeUTF(session.appVersion);
			dos.writeUTF(session.label);
			dos.writeUTF(session.info.first);
			dos.writeUTF(session.info.second);
			dos.writeUTF(session.info.third);
			dos.writeLong(session.timestamp);

			byte[] b = baos.toByteArray();
			id = ses.addRecord(b, 0, b.length);

			// The pointer record is overwritten when one exists, so the ongoing store never holds
			// more than one record after this call.
			ByteArrayOutputStream b_baos = new ByteArrayOutputStream();
			DataOutputStream b_dos = new DataOutputStream(b_baos);
			b_dos.writeInt(id);
			Logger2.logDebug("Amount records in session:" + ongoing.getNumRecords());
			byte[] b_b = b_baos.toByteArray();
			if (ongoing.getNumRecords() > 0) {
				RecordEnumeration ongtemp = ongoing.enumerateRecords(null,
						null, false);
				ongingId = ongtemp.nextRecordId();
				ongoing.setRecord(ongingId, b_b, 0, b_b.length);
			} else {
				id = ongoing.addRecord(b_b, 0, b_b.length);
				ongingId = id;
			}

		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(ongoing);
			closeStore(ses);

		}

		// This is the record id in the ongoing store, not the session's record id.
		return ongingId;

	}

	int saveEvent(Event4 event, String sessionId) {

		int id = 0;
		RecordStore ev = openStore(EVENT);

		try {

			// Set before serializing so the session label is persisted as the last field and
			// loadSessions can match it.
			event.setExtra(sessionId);

			// Create the byteArray
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Layout: type, name, value, timestamp, timezone offset, session label.
			// deserializeEvent reads the same order.
			dos.writeInt(event.getType());
			dos.writeUTF(event.getName());
			dos.writeUTF(event.getValue());
			dos.writeLong(event.getTimestamp());
			dos.writeInt(event.getTimezoneOffset());
			dos.writeUTF(event.getExtra());

			byte[] b = baos.toByteArray();
			id = ev.addRecord(b, 0, b.length);

			if (event.getAttributes().size() > 0) {
				Logger2.logInfo("Number of Custom Parameters: "
						+ event.getAttributes().size());
				// Parameters are written after the event because they need its new record id as
				// their category.
				saveCustomParameters(event.getAttributes(), id);

			}

		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(ev);

		}

		return id;

	}

	/**
	 * Used for saving a custom parameter persistent. sessid is used for getting
	 * back to the session for which the custom param should be set. it is saved
	 * into the category field of the cparam so that it can be retrieve later on
	 * when the persitent sessions are retrieved.
	 * 
	 * @param param
	 * @param sessid
	 */
	final int saveCustomParameter(Parameter param, String sessid) {

		RecordStore cParam = openStore(SESSION_CUSTOMP);

		try {

			// Overwrites the caller's category. loadSessions matches it against session labels, so
			// sessid must be the session label.
			param.category = sessid;

			Logger2.logInfo("Adding custom parameter: " + param.name + ":"
					+ param.value + " to session: " + sessid);

			byte[] b = serializeCustomParameter(param);
			int recordId = cParam.addRecord(b, 0, b.length);

			return recordId;

		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(cParam);

		}

	}

	/**
	 * Save event customParameter persistent. The eventId used as a category
	 * field to know how to match the cparams to an event stored persistent.
	 * 
	 * @param params
	 * @param eventId
	 */
	private void saveCustomParameters(Vector params, int eventId) {

		RecordStore cParam = openStore(EVENT_CUSTOMP);

		try {

			for (int i = 0; i < params.size(); i++) {

				Parameter temp = (Parameter) params.elementAt(i);

				// Mutates each passed Parameter. The category becomes the event record id as a
				// string, e.g. "12".
				temp.category = String.valueOf(eventId);

				Logger2.logInfo("Adding custom parameter: " + temp.name + ":"
						+ temp.value + " to event: " + eventId);

				byte[] b = serializeCustomParameter(temp);
				cParam.addRecord(b, 0, b.length);

			}

		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(cParam);

		}

	}

	void clearOngoingSession() {

		RecordStore ongoing = openStore(ONGOING_SESSION);

		try {
			RecordEnumeration enume = ongoing
					.enumerateRecords(null, null, false);
			// On an empty store nextRecordId throws, which surfaces as SessionException.
			int id = enume.nextRecordId();

			ongoing.deleteRecord(id);

		} catch (Exception e) {
			Logger2.logError(e.getMessage(), e);
			throw new SessionException(e.getMessage());
		} finally {
			closeStore(ongoing);

		}
	}

	private static SessionRecord deserializeSession(int recordId, byte[] data)
			throws IOException {

		ByteArrayInputStream bins = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bins);

		SessionRecord session = new SessionRecord();
		session.locale = dis.readUTF();
		session.appId = dis.readUTF();
		session.appVersion = dis.readUTF();
		session.label = dis.readUTF();
		String deviceId = dis.readUTF();
		String deviceType = dis.readUTF();
		String userAgent = dis.readUTF();
		session.timestamp = dis.readLong();
		session.info = new ClientInfo(deviceId, deviceType, userAgent);

		// Wrapping in StoredSession keeps the record id. removeSession and deleteSession only
		// accept StoredSession instances.
		return new StoredSession(session, recordId);
	}

	/**
	 * Layout: name, valueType, value (1 = int, 2 = UTF string), category. Any other valueType
	 * throws IOException.
	 */
	private static byte[] serializeCustomParameter(Parameter param)
			throws IOException {

		// write the CustomParameter into the DOS
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(param.name);
		int valueType = param.valueType;
		Object value = param.value;
		dos.writeInt(valueType);

		switch (valueType) {
		case 1: // int value
			dos.writeInt(((Integer) value).intValue());
			break;
		case 2: // string value
			dos.writeUTF((String) value);
			break;
		default:
			throw new IOException("Invalid valueType " + valueType
					+ " when serializing CustomParameter " + param.value);
		}
		dos.writeUTF(param.category);

		return baos.toByteArray();
	}

	private static StoredEvent deserializeEvent(int recordId, byte[] data)
			throws IOException {

		ByteArrayInputStream bins = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bins);

		// Java evaluates constructor arguments left to right, so the reads follow the write order
		// in saveEvent: int, UTF, UTF, long, int. recordId is not read from the stream.
		StoredEvent se = new StoredEvent(dis.readInt(), dis.readUTF(),
				dis.readUTF(), recordId, dis.readLong(), dis.readInt(), null);

		se.setExtra(dis.readUTF());

		return se;
	}

	private static Parameter deserializeCustomParameter(int recordId,
			byte[] data) throws IOException {

		ByteArrayInputStream bins = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bins);

		String name = dis.readUTF();
		int valueType = dis.readInt();
		Object value;
		switch (valueType) {
		case 1: // int value
			value = new Integer(dis.readInt());
			break;
		case 2: // string value
			value = dis.readUTF();
			break;
		default:
			throw new IOException("Invalid valueType " + valueType
					+ " when deserializing CustomParameter");
		}
		String category = dis.readUTF();

		return new StoredCustomParameter(name, value, category, recordId);
	}

	/**
	 * The ongoing session is silently kept. A session that was never loaded from storage throws.
	 */
	final void removeSession(SessionRecord sess) throws SessionException {

		if (sess instanceof StoredSession) {

			SessionRecord onGoing = getOngoingSession();

			if (onGoing != null) {

				// only the ongoing session should not be removed
				if (sess.label.equals(getOngoingSession().label)) {
					return;
				}
			}

			deleteSession(sess);

		} else {
			throw new SessionException("Cannot remove session.");
		}

	}

	/**
	 * Deletes the session record and its parameters only; events are not touched. freeStoreSpace
	 * removes them before calling removeSession.
	 */
	private void deleteSession(SessionRecord sess) {

		if (sess instanceof StoredSession) {
			RecordStore rs = openStore(SESSION);

			try {
				StoredSession ss = (StoredSession) sess;
				rs.deleteRecord(ss.index);

				for (int i = 0; i < sess.params.size(); i++) {

					Logger2.logDebug("  -- Removing Custom Param:"
							+ ((Parameter) sess.params.elementAt(i)).name);

					deleteCustomParameter(
							(Parameter) sess.params.elementAt(i),
							SESSION_CUSTOMP);

				}
			} catch (Exception e) {
				Logger2.logError(e.getMessage(), e);
				throw new SessionException(e.getMessage());
			} finally {
				closeStore(rs);

			}
		} else {
			throw new SessionException("Cannot remove session.");
		}
	}

	final void removeEvent(Event4 evnt) {

		if (evnt instanceof StoredEvent) {
			RecordStore event = openStore(EVENT);

			try {
				StoredEvent se = (StoredEvent) evnt;

				// getKind holds the EVENT store record id here, the same value saveEvent returned.
				event.deleteRecord(se.getKind());

				// Need to get the customEventParam

				for (int i = 0; i < evnt.getAttributes().size(); i++) {

					Logger2.logDebug("  -- Removing Custom Param:"
							+ ((Parameter) evnt.getAttributes()
									.elementAt(i)).name);

					deleteCustomParameter(
							(Parameter) evnt.getAttributes()
									.elementAt(i), EVENT_CUSTOMP);

				}
			} catch (Exception e) {
				Logger2.logError(e.getMessage(), e);
				throw new SessionException(e.getMessage());
			} finally {
				closeStore(event);

			}
		} else {
			throw new SessionException("Cannot remove event.");
		}
	}

	/**
	 * Parameters that were never loaded from storage have no record and are ignored.
	 */
	private static void deleteCustomParameter(Parameter param, String storeName) {

		if (param instanceof StoredCustomParameter) {
			RecordStore rs = openStore(storeName);

			try {
				StoredCustomParameter se = (StoredCustomParameter) param;

				rs.deleteRecord(se.tag);

			} catch (Exception e) {
				Logger2.logError(e.getMessage(), e);
				throw new SessionException(e.getMessage());
			} finally {
				closeStore(rs);

			}
		}
	}

	void clearCurrentSession() throws SessionException {

		SessionRecord onGoing = getOngoingSession();
		// loadEvents attaches the parameters, so removeEvent also deletes them.
		Vector sessions = loadEvents();

		// remove events in current session
		for (int i = 0; i < sessions.size(); i++) {
			Event4 event = (Event4) sessions.elementAt(i);
			if (onGoing != null && event.getExtra().equals(onGoing.label)) {

				// Do not delete SESSION_START & SESSION_END events
				if (event.getType() != EventType.TYPE_EIGHT.getType()
						&& event.getType() != EventType.TYPE_NINE.getType())
					removeEvent(event);
			}
		}

		try {
			// Runs only after the events are removed. A failure here surfaces as SessionException
			// with the events already gone.
			Settings.setOptOutState(true);
		} catch (ProtocolException e) {
			throw new SessionException(e.getMessage());
		}

	}

	/**
	 * Frees space in this order of preference. First, strip the events of the oldest non-ongoing
	 * session that has more than 2 entries and at least 2 events other than types eight and nine.
	 * Otherwise, delete the oldest non-ongoing session with its events. Otherwise, remove up to
	 * amount oldest events from the ongoing session.
	 */
	void freeStoreSpace() throws SessionException {

		int amount = 5;
		boolean hasRemEvents = false;
		boolean hasOldSession = false;

		Vector sessions = loadSessions();
		Logger2.logDebug("clearRecordStoreSpace: amount: " + sessions.size());

		if (sessions.size() > 0) {

			SessionRecord rem = null;
			SessionRecord oldest = null;
			// "-1" stands for no ongoing session, so every session is a candidate.
			String onGoingId = "-1";
			SessionRecord onGoing = refreshOngoingSession();

			if (onGoing != null)
				onGoingId = onGoing.label;

			for (int i = 0; i < sessions.size(); i++) {

				SessionRecord session = (SessionRecord) sessions.elementAt(i);

				// Skip the ongoing session
				if (!onGoingId.equals(session.label)) {

					if (session.entries.size() > 2
							&& countSessionEvents(session) >= 2) {

						if (rem != null) {

							if (rem.timestamp > session.timestamp) {
								rem = session;
								hasRemEvents = true;
							}
						} else {
							rem = session;
							hasRemEvents = true;
						}

					}

					// Always store the oldest session

					if (oldest != null) {

						if (oldest.timestamp > session.timestamp) {
							oldest = session;
							hasOldSession = true;
						}
					} else {
						oldest = session;
						hasOldSession = true;
					}

				}
			}

			// hasRemEvents is true exactly when rem is set, and hasOldSession exactly when oldest
			// is set.
			if (hasRemEvents) {
				Logger2.logDebug("Removing events from oldest session with events: "+rem.label);
				removeSessionEvents(rem);
			} else if (hasOldSession) {
				Logger2.logDebug("Removing oldest session: "+oldest.label);

				// Events go first because deleteSession does not remove them.
				for (int i = 0; i < oldest.entries.size(); i++) {
					Logger2.logDebug("  -- Removing:" + ((StoredEvent) oldest.entries.elementAt(i)).getKind());
					removeEvent((Event4) oldest.entries.elementAt(i)); // Does not clean the
														// list
				}
				removeSession(oldest);
			} else {
				// Reached only when every session was skipped as the ongoing one.
				Logger2.logDebug("Removing events from onGoingSession:"+ onGoing.entries.size());

				int count = 0;

				SessionRecord ser = onGoing;
				int currentEvents = ser.entries.size();

				// currentEvents is the entry count before the removal minus one. With 4 entries, 3
				// events are removed and one remains. With 10 entries, the loop stops after
				// amount, 5.
				while (currentEvents > 1 && count < amount) {

					// Reloaded each pass because removeEvent does not update the entries Vector.
					ser = refreshOngoingSession();
					StoredEvent stored = findOldestEvent(ser);
					removeEvent(stored);

					count++;
					currentEvents = ser.entries.size() - 1;

				}
			}
		}

	}

	/**
	 * Returns the oldest event that is not a SESSION_START or SESSION_END
	 * event; the event at index 0 is the starting point of the comparison.
	 */
	private static StoredEvent findOldestEvent(SessionRecord sess) {
		
		// With no entries, elementAt(0) throws. If all entries are type eight or nine, index 0 is
		// returned.
		StoredEvent oldest = ((StoredEvent) sess.entries.elementAt(0));

		for (int i = 1; i < sess.entries.size(); i++) {
			
			StoredEvent cur = (StoredEvent) sess.entries.elementAt(i);
			if(cur.getType()!= EventType.TYPE_EIGHT.getType() && cur.getType()!= EventType.TYPE_NINE.getType()){
				if(oldest.getType() == EventType.TYPE_EIGHT.getType() || oldest.getType() == EventType.TYPE_NINE.getType() || cur.getTimestamp() < oldest.getTimestamp()){
					oldest = cur;
				}
			}
		}
		
		return oldest;
	}

	private void removeSessionEvents(SessionRecord sess) {

		// removeEvent does not shrink entries, so indexing over it stays valid.
		for (int i = 0; i < sess.entries.size(); i++) {
			// Check if its a SESSION_START or SESSION_END event
			if (((Event4)sess.entries.elementAt(i)).getType() != EventType.TYPE_EIGHT.getType()) {
				if (((Event4)sess.entries.elementAt(i)).getType() != EventType.TYPE_NINE.getType()) {
					Logger2.logDebug("  -- Removing:" + ((StoredEvent) sess.entries.elementAt(i)).getKind());
					removeEvent((Event4) sess.entries.elementAt(i));
				}
			}
		}

		// Leaves a TYPE_TEN marker event under the same session label after its events are
		// stripped.
		Event4 hr = new Event4(EventType.TYPE_TEN.getType(), Event4.pendingSessionKey, Event4.pendingFlagKey, null);
		saveEvent(hr, sess.label);

	}

	/**
	 * Counts entries that are not type eight or nine.
	 */
	private static int countSessionEvents(SessionRecord sess) {

		int count = 0;
		for (int i = 0; i < sess.entries.size(); i++) {
			// Check if its a SESSION_START or SESSION_END event
			if (((Event4)sess.entries.elementAt(i)).getType() != EventType.TYPE_EIGHT.getType()){
				if(((Event4)sess.entries.elementAt(i)).getType() != EventType.TYPE_NINE.getType()){
					count++;
				}
			}
		}
		
		Logger2.logDebug("Session:"+sess.label+" has "+sess.entries.size()+" all events");
		Logger2.logDebug("Session:"+sess.label+" has "+count+" events");

		return count;
	}

	
	/**
	 * Create all storage spaces
	 */
	static void initializeStores() {
		
		long t = System.currentTimeMillis();
		
		Logger2.logInfo("Initializing record stores");
		
		// Each store is opened with create set and closed at once, only to make it exist.
		RecordStore one = openStore("-1");
		RecordStore two = openStore(SESSION_CUSTOMP);
		RecordStore three = openStore(EVENT);
		RecordStore four = openStore(EVENT_CUSTOMP);
		RecordStore five = openStore(ONGOING_SESSION);
		RecordStore six = openStore(SESSION);
				
		closeStore(one);
		closeStore(two);
		closeStore(three);
		closeStore(four);
		closeStore(five);
		closeStore(six);

		
		// init settings
		try {
			// Failure here is logged and not thrown, so initialization continues.
			Settings.createRecordStores();
		} catch (ProtocolException e) {
			Logger2.logError(e.getMessage(), e);
		}

		Logger2.logDebug("Done creating SessionCache Recordstores in :"+ (System.currentTimeMillis()-t)+" millis");

	}

	static boolean storesExist() {

		// Only EVENT_CUSTOMP is checked, since initializeStores creates all stores in one pass.
		// listRecordStores returns null when the suite owns no stores.
		String[] recordStores = RecordStore.listRecordStores();

		if (recordStores != null) {
			for (int i = 0; i < recordStores.length; i++) {
				if (recordStores[i].equals(EVENT_CUSTOMP)) {
					return true;
				}
			}
		}

		return false;
	}

}

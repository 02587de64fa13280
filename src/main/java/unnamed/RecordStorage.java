package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** an object capable to save and read objects from the RMS.
  @see ObjectSerializer
  */
public final class RecordStorage {

	/** the shared record store, or null to use a separate store per key */
	private RecordStore recordStore = null;

	/** holds a table which keeps key names cached */
	private final ObjectTable nameToId = null;

	/** the ID to name mapping table as well */
	private final ObjectTable idToName = null;

	/** the record id used for the key mapping record */
	private final int defaultId = -1;

	/** creates a new RecordStorage */
	public RecordStorage() {}

	/** a list created on class load */
	private static ObjectList classLoader = new ObjectList();

	/** the text form of the most recently loaded record */
	private String lastDecoded;

	/** loads a known index to key, depending on the current recordStore instance.
	 Returns -1 if the specified key is not known. */
	private int indexOfKey(String key) {
		// Record ids are kept boxed in the table. An unknown key yields -1.
		Integer obj;
		return (
			(
				obj = (Integer)nameToId.get(key)
			) != null ?
				(int)obj :
	 		-1
	 	);
	}

	/** saves the key mapping by its index a key
	  @param index the index the key name is associated with
	  @param key the key name to save to the mapping table
	  */
	private void saveKeyMapping(int index, String key) throws IOException, RecordStoreException {

		// adding the index mapping
		Integer idx = new Integer(index);
		// Both directions are updated before the whole mapping record is rewritten.
		nameToId.put(key, idx);
		idToName.put(idx, key);

		// saving the mappings
		Object[] keys = idToName.keys();
		// The mapping record holds an int count, then a UTF name and an int id for each key.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);

		// writing the amount of mappings
		dout.writeInt(idToName.count);

		// iterating and writing
		String curKey;
		Integer curIndex;
		for (int i = 0; i < keys.length; i++) {
			curKey = (String)keys[i];
			curIndex = (Integer)nameToId.get(curKey);

			// writing key name and index
			dout.writeUTF(curKey);
			dout.writeInt(curIndex);
		}

		/** getting the mapping data */
		byte[] data = bout.toByteArray();

		// saving it
		recordStore.setRecord(defaultId, data, 0, data.length);

		// housekeeping
		dout.close();
		bout.close();
	}

	/** saves the specified object to the store.
	  @param key the name of the key to use
	  @param object the object to save
	  @throws IOException on i/o errors during the handling of the key
	         or object already exists
	  */
	public final void saveObject(Object object, String key) throws IOException {

		// creating a memory based stream
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		// writing
		DataOutputStream dos = new DataOutputStream(bo);
		// The object is fully serialized in memory before any store is touched, so a serialization
		// failure writes nothing.
		ObjectSerializer.write(object, dos);

		// getting the bytes
		byte[] bytes = bo.toByteArray();

		// closing everything
		dos.close();
		bo.close();

		// passing the data into the record store
		writeRecord(key, null, bytes);
	}

	/** writes the specified data into the record store denoted by key.
	  Note that we use an already open record store here if available, in which case
	  the keys must be unique, otherwise this method will fail with an exception.
	  Without it, every key gets a store of its own.
	  @param key the key to write
	  @param prefix unused
	  @param data the data to write to the key
	  @throws IOException wrapper for dreaded i/o and RMS exceptions
	  */
	private void writeRecord(String key, String prefix, byte[] data) throws IOException {

		// checking for a valid store
		RecordEnumeration recordEnum = null;
		RecordStore tmpStore = null;
		// With a shared store, each key must be new and gets its own record. Without one, each key
		// has a store holding a single record.
		try {

			// we're using the shared record store
			if (recordStore != null) {
				// checking for an existing record
				if (indexOfKey(key) != -1) throw new IOException("key already used");

				// simply adding the record
				int idx = recordStore.addRecord(data, 0, data.length);

				// storing the mapping
				saveKeyMapping(idx, key);
			} else {

				// creating a separate store for every key
				tmpStore = RecordStore.openRecordStore(key, true);

				// checking for an enumeration result, so that we know where to insert our new/update values
				int index = -1;
				// If the store already has a record, the first one found is overwritten. Otherwise
				// a record is added.
				if ((recordEnum = tmpStore.enumerateRecords(null, null, false)).hasNextElement()) {
					index = recordEnum.nextRecordId();
				}

				// The field is cleared after destroy so that the finally block does not destroy it
				// a second time.
				recordEnum.destroy();
				recordEnum = null;

				// if it's empty, we simply save the record
				if (index == -1) tmpStore.addRecord(data, 0, data.length);
				else tmpStore.setRecord(index, data, 0, data.length);
			}
		} catch (RecordStoreException ex) {
			// RMS failures reach the caller as IOException, keeping only the message text.
			throw new IOException(ex.toString());
		} finally {

			// avoiding memory leaks, we handle some exceptions from this store here
			try {
				// Cleanup errors are swallowed so they cannot replace the exception already being
				// thrown.
				if (recordEnum != null) recordEnum.destroy();
			} catch (Exception ex) {}

			// avoiding memory leaks, we handle some exceptions from this store here
			try {
				if (tmpStore != null) tmpStore.closeRecordStore();
			} catch (Exception ex) {}
		}
	}

	/** loads an object from the rms
	  @param key the key of the object to load
	  @return the loaded object
	  */
	public final Object loadObject(String key) {
		try {
			// checking for a valid store
			RecordStore tmpStore = null;
			RecordEnumeration recordEnum = null;
			byte[] objData = null;
			try {
				// for the shared record store this is pretty easy
				if (recordStore != null) {

					// attempting to find the index of this store
					int index;
					// An unknown key raises IOException, which leaves this method unchecked
					// through rethrowUnchecked.
					if ((index = indexOfKey(key)) == -1) throw new IOException(key + " is unknown");

					// we can load the record contents directly by using the retrieved index
					objData = recordStore.getRecord(index);
				} else {
					// otherwise we need to open the record store of the key
					tmpStore = RecordStore.openRecordStore(key, false);
					// Opening with false fails if no store exists for the key.
					recordEnum = tmpStore.enumerateRecords(null, null, false);

					// reading the first record
					objData = recordEnum.nextRecord();
					recordEnum.destroy();
					recordEnum = null;
				}
			} catch (RecordStoreException ex) {
				throw new IOException(ex.toString());
			} finally {

				// avoiding memory leaks, we handle some exceptions from this store here
				try {
					if (recordEnum != null) recordEnum.destroy();
				} catch (Exception ex) {}

				// avoiding memory leaks, we handle some exceptions from this store here
				try {
					if (tmpStore != null) tmpStore.closeRecordStore();
				} catch (Exception ex) {}
			}

			// keeping a text form of the record data
			lastDecoded = Base64.encode(objData);

			// return stuff
			return ObjectSerializer.read(new DataInputStream(new ByteArrayInputStream(objData)));
		} catch (Throwable ex) {
			// Any throwable, including a checked IOException, propagates unchanged and is not
			// declared.
			throw rethrowUnchecked(ex);
		}
	}

	/** returns a String describing the most recently loaded record.
	  @return a String describing the most recent byte array decoded or null if none
	  */
	public final String getLastDecoded() {
		/** return the buffer */
		return lastDecoded;
	}

	/** rethrows the given throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown as is. The return type only
		// lets callers write "throw".
		throw (T) thrown;
	}
}

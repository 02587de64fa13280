package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Simple Vector Class Clone.
 *
 */
public final class SerializedVector {

	/** Backing store; entries are Strings or TempFile objects */
	public Vector items = new Vector(30);

	public SerializedVector() {}

	/**
	 * Serializes the object into a temp file and adds it to the vector.
	 */
	public final void addObject(BinaryStreamable o) {
		if(o == null) {
			throw new IllegalArgumentException();
		}
		TempFile tmp = null;
		try {
			// If writing fails, the finally block destroys the file and nothing is added. The
			// failure is only logged.
			tmp = new TempFile();
			// Serialize the object to the temp file
			Serializer.writeObject(o,tmp.openDataOutputStream());
			// Mode 1 tells deserialize to read the file with Serializer.
			tmp.setMode((byte) 1);
			items.addElement(tmp);
			tmp.close();
			// the vector now owns the file
			tmp = null;
		} catch(IOException ex) {
			Log.errorWithCause("Failed to serialize object to FileBuffer",ex);
		} catch(SerializationException ex) {
			Log.errorWithCause("Failed to serialize object to FileBuffer",ex);
		} finally {
			if(tmp!=null) {
				tmp.destroy();
			}
		}
	}

	/**
	 * Returns the nth index
	 */
	public final Object elementAt(int n) {
		Object item = items.elementAt(n);
		// Every call reads the file again. Changes to the returned object are not written back.
		item = deserialize(item);
		return item;
	}

	/**
	 * Remove all items from the vector.
	 */
	public final void removeAllElements() {
		// Temp files are destroyed before the vector is cleared, so none are left behind.
		for(Enumeration e = items.elements(); e.hasMoreElements(); ) {
			Object o = e.nextElement();
			if(o!=null) {
				if(o instanceof TempFile) {
					((TempFile)o).destroy();
				}
			}
		}
		items.removeAllElements();
	}

	/**
	 * Gets an enumeration of the data. If the items are
	 * TempFile objects then they are correctly deserialized
	 * automatically.
	 */
	public final Enumeration elements() {
		return new DeserializingEnumeration(this, items.elements());
	}

	/**
	 * Deserialize an object retrieved from the vector.
	 * Used by various functions.
	 */
	static Object deserialize(Object o) {
		// Strings are returned as they are. Mode 1 is read with Serializer and mode 2 with
		// ObjectSerializer. Other modes, other types and read errors give null. The file is closed
		// in every TempFile case.
		if(o==null) {
			return null;
		} else if(o instanceof java.lang.String) {
			return (java.lang.String)o;
		} else if(o instanceof TempFile) {
			TempFile file = (TempFile)o;
			try {
				if(file.getMode() == 1) {
					return Serializer.readObject(file.openDataInputStream());
				} else if(file.getMode() == 2) {
					return ObjectSerializer.read(file.openDataInputStream());
				} else {
					return null;
				}
			} catch(SerializationException e) {
				Log.error("Serialization exception "+e);
			} catch(IOException e) {
				Log.errorWithCause("IO Exception ",e);
			} finally {
				file.close();
			}
			return null;
		} else {
			return null;
		}
	}
}

package unnamed;

import java.util.Enumeration;

/**
 * Enumeration for the SerializedVector class. It will automatically deserialize
 * any data translating it from the temp file back into the original object.
 *
 */
final class DeserializingEnumeration implements Enumeration {

	/** The enumeration this one will use as the basis for what it is to do */
	private Enumeration delegate = null;

	/**
	 * The owner argument is not kept; only the delegate enumeration is used.
	 */
	public DeserializingEnumeration(SerializedVector owner, Enumeration delegate) {
		this.delegate = delegate;
	}

	/**
	 * This function is the main guts of this enumeration. What it does is
	 * do some conversion from the file format back into the object that was
	 * originally serialized
	 */
	public final Object nextElement() {
		Object o = delegate.nextElement();
		// Strings pass through unchanged and temp files are read back. Unknown entries or read
		// errors come back as null, which is logged here.
		o = SerializedVector.deserialize(o);
		if(o==null) Log.error("Unexpected null deserialization from nextElement");
		return o;
	}

	/**
	 * Pass through
	 */
	public final boolean hasMoreElements() {
		return delegate.hasMoreElements();
	}
}

package unnamed;

import java.util.Hashtable;

public final class SettingsMap {

	/** Hashtable to hold the values */
	private Hashtable values = new Hashtable();

	public final boolean hasKey(String key) {
		// Hashtable throws NullPointerException on a null key.
		return values.containsKey(key);
	}

	public final SettingsMap putObject(String key, Object value) {
		// Hashtable rejects null keys and values with NullPointerException.
		values.put(key, value);
		return this;
	}

	/**
	 * Returns the object stored under the given key, or null if absent
	 * @param defaultValue unused
	 */
	public final Object getObject(String key, Object defaultValue) {
		// defaultValue is ignored, and a missing key returns null.
		Object o = values.get(key);
		if(o==null) {
			return null;
		}
		return o;
	}

	/**
	 * Sets the given key to the given value
	 * @param value The value to set
	 * @return A reference to itself
	 */
	public final SettingsMap putString(String key, String value) {
		values.put(key, value);
		return this;
	}

	/**
	 * Returns the given string, or defaultValue if it is absent or not a string
	 */
	public final String getString(String key, String defaultValue) {
		Object o = values.get(key);
		if(o==null) {
			return defaultValue;
		}
		try {
			// A stored value that is not a String gives defaultValue instead of throwing.
			return (String)o;
		} catch(ClassCastException e) {
			return defaultValue;
		}
	}

	/**
	 * Sets the given key to the given boolean value, these are stored as
	 * Boolean objects internally
	 * @param value The value to set
	 * @return A reference to itself
	 */
	public final SettingsMap putBoolean(String key, boolean value) {
		values.put(key, new Boolean(value));
		return this;
	}

	/**
	 * Returns the given value as a boolean, this will return false if it
	 * is absent or if the item is not a Boolean
	 * @param defaultValue unused
	 */
	public final boolean getBoolean(String key, boolean defaultValue) {
		Object o = values.get(key);
		if(o==null) {
			// Returns false when the key is missing or the value is not a Boolean, whatever
			// defaultValue is.
			return false;
		}
		try {
			return (Boolean)o;
		} catch(ClassCastException ex) {
			return false;
		}
	}
}

package unnamed;

import java.util.Vector;

/** Form parameters as name/value pairs kept in the order they were added. */
public final class ParamList {
	private final Vector names;
	private final Vector values;

	public ParamList(int capacity) {
		names = new Vector(capacity);
		values = new Vector(capacity);
	}

	/**
	 * Names may repeat; each call appends one more pair. The two vectors stay the same length, so
	 * index i pairs a name with its value.
	 */
	public final void add(String name, Object value) {
		names.addElement(name);
		values.addElement(value);
	}

	public final int size() {
		return names.size();
	}

	/**
	 * i must be below size(); Vector throws otherwise.
	 */
	public final Object getName(int i) {
		return names.elementAt(i);
	}

	public final Object getValue(int i) {
		return values.elementAt(i);
	}
}

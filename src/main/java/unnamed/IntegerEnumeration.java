package unnamed;

import java.util.Enumeration;

/**
 * Wraps an Enumeration of Integer objects and returns its elements as ints.
 *
 */
public final class IntegerEnumeration {
	private Enumeration source = null;

	public IntegerEnumeration(Enumeration source) {
		this.source = source;
	}

	public final boolean hasMoreElements() {
		return source.hasMoreElements();
	}

	public final int nextInt() {
		// Throws ClassCastException if the source yields anything other than an Integer, and
		// NullPointerException on a null element.
		int x = ((Integer)source.nextElement()).intValue();
		return x;
	}
}

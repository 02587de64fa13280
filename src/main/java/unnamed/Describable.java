package unnamed;

/** Something that has a name to show. */
public interface Describable {
	/**
	 * The name shown to the user for this object.
	 */
	String getDisplayName();
}

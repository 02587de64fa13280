package unnamed;

public final class TypedEntry extends NamedEntry {
/**
 * Enumeration that indicates the type of the item
 */
static int TYPE_NONE = 0;
	public static int TYPE_FIRST = 1;
	public static int TYPE_SECOND = 2;
	public static int TYPE_THIRD = 3;

private int type;

/**
 * Constructor
 * 
 * @param id id of the entry
 * @param entry content of the entry
 * @param type type of the entry
 */
public TypedEntry(String id, String entry,final int type) {
	super(id, entry);
	this.type = type;

	
}

/**
 * Get the type of the entry
 * @return int type of the entry
 */
	public final int getType() {
		return type;
	}
}

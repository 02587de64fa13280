/*
 * Pairs an integer tag with an arbitrary value.
 */
package unnamed;

final class TaggedValue {
	
	int tag;
	Object value;
	
	TaggedValue(int tag, Object value) {
		this.tag = tag;
		this.value = value;
	}
}

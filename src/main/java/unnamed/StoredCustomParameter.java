/*
 * A Parameter with an added int tag; name, value and extra are passed to the superclass
 * constructor.
 */
package unnamed;

final class StoredCustomParameter extends Parameter {
    int tag;

    StoredCustomParameter(final String name, final Object value,
            final String extra, final int tag) {
        super(name, value, extra);
        this.tag = tag;
    }
}

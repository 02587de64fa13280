/*
 * Plain pair of a name and an arbitrary value, with no checks on either.
 */
package unnamed;

class NamedEntry {

    String name;
    Object value;

    NamedEntry(final String name, final Object value) {
        this.name = name;
        this.value = value;
    }

}

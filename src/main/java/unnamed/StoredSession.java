/*
 * A SessionRecord copy paired with an int index; the copy starts with an empty entries Vector.
 */
package unnamed;

final class StoredSession extends SessionRecord {

    int index;

    StoredSession(final SessionRecord record, final int index) {
        super(record);
        this.index = index;
    }

}

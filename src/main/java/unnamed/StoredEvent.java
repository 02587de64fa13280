/*
 * An Event4 rebuilt with a given timestamp and timezone offset, which are assigned after the
 * superclass constructor runs, plus an int kind exposed by getKind.
 */
package unnamed;

import java.util.Hashtable;

final class StoredEvent extends Event4 {

    private int kind;

    StoredEvent(int type, String name, String value, int kind, long timestamp,
            int timezoneOffset, Hashtable tags) {
        super(type, name, value, tags);
        this.timestamp = timestamp;
        this.timezoneOffset = timezoneOffset;
        this.kind = kind;
    }

    final int getKind() {
        return kind;
    }
}

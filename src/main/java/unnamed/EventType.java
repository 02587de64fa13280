/*
 * Typesafe set of event type codes from 0 to 13, and getType yields the int code. The private
 * constructor means only the constants declared here can exist, so instances can be compared by
 * identity. Codes 8, 9 and 10 are visible only inside the package.
 */
package unnamed;

public final class EventType
{
    private int type;
    
    public static final EventType TYPE_TWO = new EventType(2);
    public static final EventType TYPE_THREE = new EventType(3);

    public static final EventType DEFAULT = new EventType(0);
    public static final EventType ACTIVATION = new EventType(1);
    public static final EventType INFO = new EventType(4);
    public static final EventType USAGE = new EventType(5);
    public static final EventType SETTINGS_CHANGED = new EventType(6);
    public static final EventType SETTINGS_SAVED = new EventType(7);
    public static final EventType CRASH_REPORT = new EventType(11);
    public static final EventType POST_SYNC = new EventType(12);
    public static final EventType certificateUntrusted = new EventType(13);

    static final EventType TYPE_EIGHT = new EventType(8);
    static final EventType TYPE_NINE = new EventType(9);
    static final EventType TYPE_TEN = new EventType(10);
    
    private EventType(final int type) {
        this.type = type;
    }
    
    final int getType() {
        return type;
    }
}

package unnamed;

/**
 * The private constructor means only these instances exist, so identity comparison is enough.
 */
public final class EventType
{
    private int type;
    
    public static final EventType TYPE_TWO = new EventType(2);
    public static final EventType TYPE_THREE = new EventType(3);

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

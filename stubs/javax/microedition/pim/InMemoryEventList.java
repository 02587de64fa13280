// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

final class InMemoryEventList extends InMemoryList implements EventList {
    // JSR-75 event fields ALARM, CLASS, END, LOCATION, NOTE, REVISION, START, SUMMARY, UID.
    private static final int[] FIELDS = { 100, 101, 102, 103, 104, 105, Event.START, 107, Event.UID };
    private static final int[] TYPES = {
        PIMItem.INT, PIMItem.INT, PIMItem.DATE, PIMItem.STRING, PIMItem.STRING,
        PIMItem.DATE, PIMItem.DATE, PIMItem.STRING, PIMItem.STRING };

    InMemoryEventList(InMemoryPIM.Store store) { super(store, FIELDS, TYPES, Event.UID); }

    InMemoryItem newItem() { return new InMemoryEvent(this); }
    public Event createEvent() { return new InMemoryEvent(this); }
    public void removeEvent(Event event) throws PIMException { remove(event); }
}

// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

public interface EventList extends PIMList {
    Event createEvent();
    void removeEvent(Event event) throws PIMException;
}

/*
 * Holds an event together with the key of the session it belongs to.
 */
package unnamed;

final class PendingEvent {
	
	Event4 event;
	String sessionKey;
	
	PendingEvent(Event4 event, String sessionKey) {
		this.event = event;
		this.sessionKey = sessionKey;
	}
}

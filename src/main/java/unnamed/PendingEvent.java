package unnamed;

/**
 * Pairs an event with the key of the session it belongs to.
 */
final class PendingEvent {
	
	Event event;
	String sessionKey;
	
	PendingEvent(Event event, String sessionKey) {
		this.event = event;
		this.sessionKey = sessionKey;
	}
}

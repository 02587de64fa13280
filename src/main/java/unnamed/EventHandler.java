package unnamed;

/**
 * Receives events pushed through a ListenerRegistry.
 */
public interface EventHandler {
	/**
	 * Called to handle an event
	 * 
	 * @param event
	 *            The event object associated with this event
	 */
	void handle(Event3 event);
}

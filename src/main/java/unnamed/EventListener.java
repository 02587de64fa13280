package unnamed;

/** Receives the events dispatched through the EventBus. */
public interface EventListener {
	/**
	 * Called once per dispatched event with its name, its source and its payload.
	 */
	void onEvent(String name, Object source, Object data);
}

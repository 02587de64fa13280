package unnamed;

/** A registry that event handlers can be set on and removed from
 * 
 * @see EventHandler
 * @see Event3 */
public interface ListenerRegistry {
	/** Set a listener for the registry
	 * 
	 * @param handler the event handler to set */
	public void setListener(EventHandler handler);
	/** Unsets a listener for the registry
	 * 
	 * @param handler the event handler to remove */
	public void removeListener(EventHandler handler);
}

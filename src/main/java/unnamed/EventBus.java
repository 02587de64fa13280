package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** a simple event bus. */
public final class EventBus {

	/** singleton instance of the EventBus */
	private static EventBus instance = new EventBus();

	/** the registered listeners by name.  Only holds named events */
	private final Hashtable listenersByName = new Hashtable();

	/** the global listeners */
	private final ObjectList globalListeners = new ObjectList();

	/** disabling the default constructor */
	private EventBus() {}

	/** gets the EventBus singleton instance */
	public static EventBus getInstance() {
		// The single instance is created eagerly when the class loads, so every caller shares the
		// same listener tables.
		return instance;
	}

	/** dispatches an event to the global listeners and to all listeners matching the name.
	  Exceptions thrown by listeners are ignored.
	  @param name the name of the event
	  @param source the source that sparked the event or null
	  @param data the event data or null
	  */
	public static void dispatch(String name, Object source, Object data) {

		// gather the global listeners for the event
		Object[] gl = instance.globalListeners.toArray();
		// Global listeners are dispatched from a snapshot array, so listeners added or removed
		// during dispatch only count from the next event. A null entry ends the loop.
		EventListener l;

		// dispatch to globals
		for (int i = 0; i < gl.length; i++)
			if ((l = (EventListener)gl[i]) == null) break;
			else try {
				l.onEvent(name, source, data);
			} catch (Exception ex) {}

		// dispatch to by-event
		EventListener[] nl = (EventListener[])instance.listenersByName.get(name);
		// Named listener arrays are never changed in place, because add and remove always store a
		// new array. This reference therefore stays stable while it is iterated.
		if ((nl) != null) {
			for (int i = 0; i < nl.length; i++)
				try {
					nl[i].onEvent(name, source, data);
				} catch (Exception ex) {}
		}
	}

	/** adds a listener for a specified event or globally if the name is null.
	  @param eventName the event name or null if the listener is a global one
	  @param listener the event listener
	  */
	public final void addListener(String eventName, EventListener listener) {
		/** a global listener */
		if (eventName == null) {
			globalListeners.add(listener);
			return;
		}

		/** named listener */
		EventListener[] listeners = (EventListener[])listenersByName.get(eventName);
		// The first listener for a name gets a one-element array.
		if (listeners == null) {
			listenersByName.put(eventName, new EventListener[]{listener});
			return;
		}

		/** adding and setting the new listeners array */
		EventListener[] nl = new EventListener[listeners.length + 1];
		// For example, two listeners are copied into a three-element array with the new one last.
		// Duplicates are not checked, so a listener added twice is called twice.
		System.arraycopy(listeners, 0, nl, 0, listeners.length);
		nl[listeners.length] = listener;

		/** replacing the listeners array */
		listenersByName.put(eventName, nl);
	}

	/** remove a registered listener for an event or a global listener
	  @param eventName the name of the event to unregister or null for a global listener
	  @param listener the listener to remove
	  */
	public final void removeListener(String eventName, EventListener listener) {
		/** remove a global listener if the name is null */
		if (eventName == null) {
			globalListeners.remove(listener);
			return;
		}

		/** removing a by-name listener */
		EventListener[] listeners = (EventListener[])listenersByName.get(eventName);
		if (listeners == null) return;

		// building up the new one
		Vector v = new Vector();
		// Entries are compared by identity, and every occurrence of the listener is dropped.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] != listener) v.addElement(listeners[i]);
		}

		// we need an arraycopy if we removed something
		if (v.size() != listeners.length) {
			// The table is rewritten only when something was removed. A name whose last listener
			// is removed stays mapped to an empty array.
			listeners = new EventListener[v.size()];
			v.copyInto(listeners);
			listenersByName.put(eventName, listeners);
		}
	}
}

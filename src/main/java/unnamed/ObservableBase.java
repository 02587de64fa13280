package unnamed;

import java.util.Vector;

/**
 * Base class for objects that can provide change notifications
 * to multiple registered observers.
 */
public abstract class ObservableBase
{

    /**
     * the clock to use for notifications.
     */
    public Clock context;

    /**
     * all the objects watching this model for changes.
     */
    public Vector observers;

    /**
     * Default constructor.
     * @param clock context for change notifications.
     */
    public ObservableBase(final Clock clock)
    {
        // Observers start empty; callers add to the public vector directly.
        context = clock;
        observers = new Vector();
    }
}

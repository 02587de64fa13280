package unnamed;

/**
 * A listener that is notified when data on a model it was watching
 * has changed.
 */
public interface ChangeListener
{

    /**
     * Called when the model that this object is watching has changed.
     */
    void onChange();

}

package unnamed;

/**
 * A view the presenter shows: it takes its data, hands back its value and sends its commands to
 * the listener.
 */
public interface DataBindable extends ContentListener
{
    void setDisplay(ApplicationController controller);

    void setValue(Object value);

    Object getValue();

    void setDefaultValue(Object value);

    /**
     * Undoes setValue; implementations release the observers and buttons they made there.
     */
    void clearValue();

    boolean isValid();

    void removeListener(ActionHandler handler);
}

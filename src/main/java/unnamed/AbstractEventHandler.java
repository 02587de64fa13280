package unnamed;

/**
 * An abstract base for event handlers.
 */
public abstract class AbstractEventHandler implements EventHandler {

}

package unnamed;

/**
 * Receives the soft-key commands of a screen.
 */
public interface ActionHandler
{
    /**
     * Gets the command together with the source it came from.
     */
    void dispatchCommand(Command4 command, ContentListener source);
}

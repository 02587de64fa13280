package unnamed;

/**
 * Receives the commands fired on an item.
 */
public interface CommandTarget
{
    /**
     * Called with the fired command and the item it was fired on.
     */
    void onCommand(Command4 command, BaseItem item);
}

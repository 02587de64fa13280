/*
 * A PageScreen that shows its title as body text and, once timeout milliseconds have passed after
 * it was shown, switches back to the screen that was current before it. Adding a second command
 * turns the timeout off. The default command returns when the count of added commands drops back
 * to zero.
 */
package unnamed;

public final class TimeoutScreen extends PageScreen
    implements ActionHandler
{
    private static Command4 defaultCommand;
    /**
     * Milliseconds after showing before dismissal; -2 disables it.
     */
    private int timeout;
    private long lastShown;
    private ImageField textItem;
    protected ContentListener previous;
    /**
     * Counts commands added through onItemAdded, not the default command.
     */
    private int commandCount;

    static 
    {
        defaultCommand = Theme.okCommand;
    }

    public TimeoutScreen(String title, int timeout)
    {
        super(title, null, true);
        this.timeout = timeout;
    }


    public final void onItemAdded(Command4 command)
    {
        super.onItemRemoved(defaultCommand);
        super.onItemAdded(command);
        commandCount++;
        if (commandCount > 1)
            timeout = -2;
    }

    public final void onItemRemoved(Command4 command)
    {
        super.onItemRemoved(command);
        commandCount--;
        if (commandCount == 0)
            super.onItemAdded(defaultCommand);
    }

    /**
     * A null handler makes this screen its own ActionHandler, so its commands run dispatchCommand
     * below.
     */
    public final void setListener(ActionHandler handler)
    {
        if (handler == null)
        {
            super.setListener(this);
            return;
        } else
        {
            super.setListener(handler);
            return;
        }
    }

    public final void onTick(long time, DragState dragState)
    {
        super.onTick(time, dragState);
        if (textItem != null)
            textItem.onTick(time, dragState);
        // Example: timeout 3000 and lastShown 10000 dismiss the screen at the first tick after
        // time 13000.
        if (timeout != -2 && time - lastShown > (long)timeout)
            dispatchCommand(defaultCommand, this);
    }

    /**
     * Ignores which command came in; previous is cleared before switching so later ticks find it
     * null and do nothing.
     */
    public final void dispatchCommand(Command4 command, ContentListener src)
    {
        if (previous == null)
            return;
        ContentListener displayable = previous;
        previous = null;
        Theme.clock.setScreen(displayable);
    }

    public final void showNotify()
    {
        lastShown = System.currentTimeMillis();
        // On first show the title moves into an ImageField child and the title is cleared;
        // textItem stays set, so this happens once.
        if (textItem == null && title != null)
        {
            String text = title;
            if (textItem == null)
            {
                PropertyMap style = null;
                if (style == null)
                    textItem = new ImageField(text, null);
                else
                    textItem = new ImageField(text, null, style);
                textItem.traversal = 0;
                itemList.addChild(textItem);
            }
            textItem.setText(text);
            setTitle(null);
        }
        // Remembers the current screen as the return target unless it is this screen or one is
        // already held.
        if (previous == null)
        {
            ContentListener displayable = Theme.clock.getCurrentScreen();
            if (displayable != this && displayable != null)
                previous = displayable;
        }
        super.showNotify();
    }

    public final void setStyle(PropertyMap properties)
    {
        super.setStyle(properties);
    }
}

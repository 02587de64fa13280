package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft-key or item command of the toolkit.
 */
public class Command4 extends Command
{
    /**
     * Own copy of the label so setLabel can change it; the label of an lcdui Command is fixed at
     * construction.
     */
    private String label;

    public Command4(String label, int commandType, int priority)
    {
        super(label, commandType, priority);
        this.label = label;
    }

    public Command4(String label, int commandType, int priority, PropertyMap style)
    {
        super(label, commandType, priority);
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Runs the command's own action on the item; false lets the listeners handle it.
     */
    public boolean execute(BaseItem item, PageScreen screen)
    {
        // The base runs nothing and returns false, so listeners always receive the command.
        return false;
    }
}

package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft-key or item command of the toolkit. Its style, when given, is the one its item uses.
 */
public class Command4 extends Command
{
    public PropertyMap style;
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
        this.style = style;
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
        return false;
    }
}
